package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** A delivery note signed (and a signature that is not saved), the states a form tells its rules (a tariff line's new supplier); a record as read or saved (a warehouse's stock, a job's totals and status); a new record shows nothing of the last one. */
@Timeout(120)
class FormStatesTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static AppContext context;
	static ManagementParams params;
	/** The signature pad that Firmar el albarán opens: signed with a stroke and a NIF, without a window. */
	static SignatureDialog pad;

	@BeforeAll
	static void open() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		UserRights rights = UserRights.load(db, "DBA");
		// The main frame's context, reduced to the connection, the rights and the signature pad.
		context = (AppContext) Proxy.newProxyInstance(FormStatesTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db
				: m.getReturnType() == UserRights.class ? rights : m.getName().equals("getForm") ? pad : m.getReturnType() == boolean.class ? false : null);
		params = new ManagementParams(db);
		pad = new SignatureDialog(context)
		{
			@Override
			public void onOpen()
			{
				window = new SignatureWindow(this);
				window.nifField.setValue("B12345678");
				points = new ArrayList<>(List.of(-10, 20, 30, 40));
				signed = true;
			}
		};
	}

	@AfterAll
	static void close() throws Exception
	{
		if (db != null)
			db.close();
	}

	static void sql(String... statements) throws SQLException
	{
		try (Statement s = db.createStatement())
		{
			for (String q : statements)
				s.executeUpdate(q);
		}
	}

	/** Runs the job on the event thread: the dialogs shown meanwhile (closed) and what it throws, as their texts. */
	static List<String> shown(RecordFormFaultsTest.Job job) throws Exception
	{
		List<String> shown = new ArrayList<>();
		// The dialogs that other tests left open are not this job's.
		Set<Window> closed = new HashSet<>(List.of(Window.getWindows()));
		Thread closer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
			{
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && DialogHookJoinsTest.first(w, JOptionPane.class) != null && closed.add(w))
					{
						shown.add(((JDialog) w).getTitle() + ": " + DialogHookJoinsTest.first(w, JOptionPane.class).getMessage());
						SwingUtilities.invokeLater(w::dispose);
					}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		closer.start();
		try
		{
			RecordFormFaultsTest.onEdt(job);
		}
		catch (Exception e)
		{
			shown.add("thrown: " + e.getMessage());
		}
		finally
		{
			closer.interrupt();
			closer.join();
		}
		return shown;
	}

	/** Ventas > Albaranes > Menú > Firmar el albarán: the note keeps the signature text and shows it signed when read back; one that can't be saved shows no success. */
	@Test
	void aSignedNoteKeepsItsSignature() throws Exception
	{
		sql("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN) VALUES (2026,'V',1,1,DATE '2026-12-13',1,0)");
		DeliveryNoteMaster window = new DeliveryNoteMaster(context, params);
		window.addNotify();
		DocumentWindowsTest.click(window.recordBar, "Primero");
		// The note shown is gone from the table (renumbered meanwhile): the UPDATE finds no row.
		sql("UPDATE VENALBARANES SET NUMERO=2");
		assertEquals(List.of("thrown: No se ha actualizado la firma."), shown(() -> window.model.runAction("Firmar el albarán")));
		DocumentWindowsTest.click(window.recordBar, "Primero");
		assertEquals(List.of("Firma del documento: Se ha guardado la firma correctamente."), shown(() -> window.model.runAction("Firmar el albarán")));
		String stored;
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT FIRMA FROM VENALBARANES WHERE NUMERO=2"))
		{
			stored = rs.next() ? rs.getString(1) : null;
		}
		assertTrue(stored != null && stored.matches("\\d{12};B12345678;[0-9a-z]{8}"), stored);
		// Read back, the note shows Firmado ticked and holds the signature that its next Guardar writes.
		DocumentWindowsTest.click(window.recordBar, "Primero");
		SignatureBox box = DialogHookJoinsTest.first(window, SignatureBox.class);
		assertTrue(box.isSelected() && stored.equals(box.getObject()));
	}

	/** Almacén > Artículos > Tarifas de proveedores: another supplier typed on a line sets Precio to the article's cost and the discounts to 0; the same one left keeps them. */
	@Test
	void aNewSupplierResetsTheTariffLinesPrice() throws Exception
	{
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO) VALUES ('A5','Tenaza',6.5)",
			"INSERT INTO PROVEEDORES (CODIGO,TIPO) VALUES (21,'P')",
			"INSERT INTO PROVEEDORES (CODIGO,TIPO) VALUES (22,'P')",
			"INSERT INTO TARIFASPRO (ARTICULO,PROVEEDOR,PRECIO,NETO,DESCUENTO,DTO1,DTO2,DTO3) VALUES ('A5',21,8,TRUE,16.21,10,5,2)");
		SupplierRefForm window = new SupplierRefForm(context, params);
		window.addNotify();
		window.listPanel.find("A5");
		TariffsAndDocumentsTest.first(window.getContentPane(), JTable.class, t -> t.getRowCount() == 1).setRowSelectionInterval(0, 0);
		FieldMap line = window.editPanel.getFieldMap();
		TextField supplier = (TextField) line.getField("PROVEEDOR");
		supplier.checkValue(true);
		assertEquals("8|10|5|2", prices(line));
		supplier.setText("22");
		supplier.checkValue(true);
		assertEquals("6.5|0|0|0", prices(line));
	}

	/** Personal > Proveedores > Mantenimiento: a Teléfono typed on a stored supplier (its CONTACTOS row) keeps the Menú away until it is saved. */
	@Test
	void aSuppliersContactChangeIsEditing() throws Exception
	{
		sql("INSERT INTO PROVEEDORES (CODIGO,TIPO,TIPOG) VALUES (3,'P',1)", "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',3,'Suministros Norte')");
		SupplierForm window = new SupplierForm(context, params.getEnvironment());
		window.addNotify();
		SupplierEditor editor = DialogHookJoinsTest.first(window, SupplierEditor.class);
		RecordFormFaultsTest.onEdt(() -> {
			DocumentWindowsTest.click(window, "Primero");
			assertTrue(!editor.isEditing() && "3".equals(String.valueOf(editor.getFieldMap().get("CODIGO"))));
			editor.phone.setText("910000002");
			assertTrue(editor.isEditing());
			editor.update();
			assertTrue(!editor.isEditing());
		});
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT TELEFONO1 FROM CONTACTOS WHERE TIPO='P' AND CODIGO=3"))
		{
			assertTrue(rs.next() && "910000002".equals(rs.getString(1)));
		}
	}

	/** Ventas > Pedidos: a line saved brings the order's totals into the header without making it a change of the user's, so the order's actions (Generar presupuesto) stay open. */
	@Test
	void aSavedLineLeavesTheOrderUnchanged() throws Exception
	{
		SalesOrderWindow window = new SalesOrderWindow(context, params);
		window.showInitialValues();
		BaseForm order = window.getForms().get(0), lines = window.getForms().get(1);
		assertEquals(List.of(), shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			order.getFieldMap().put("SERIE", (Object) "Q");
			order.getFieldMap().put("CLIENTE", (Object) 1);
			order.getFieldMap().put("FORMAPAGO", (Object) 1);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			lines.getFieldMap().put("ARTICULO", (Object) "1");
			lines.getFieldMap().put("UNIDADES", (Object) new BigDecimal("3"));
			lines.getFieldMap().put("PRECIO", (Object) new BigDecimal("10"));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
			assertEquals("30.00", String.valueOf(order.getFieldMap().get("TOTPEDIDO")));
			assertTrue(!order.isEditing());
		}));
	}

	/** Ventas > Pedidos > Mantenimiento, order P/2 of client 5 deleted: nothing of it shows beside the emptied codes, and a new order P/1 typed with client 5 takes his Forma de pago. */
	@Test
	void aNewOrderAfterADeletedOneReadsItsClient() throws Exception
	{
		sql("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Transferencia')", "INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,FORMAPAGO) VALUES (5,'C',1,2)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',5,'Talleres Gomez SA','ES')",
			"INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,FORMAPAGO,TOTPEDIDO) VALUES (2026,'P',2,5,2,0)");
		SalesOrderWindow window = new SalesOrderWindow(context, params);
		window.showInitialValues();
		OrderFormBase order = (OrderFormBase) window.getForms().get(0);
		order.setConfirmDelete(false);
		List<String> seen = new ArrayList<>();
		assertEquals(List.of(), shown(() -> {
			assertTrue(order.find(2026, "P", 2));
			seen.add(order.addressField.getText() + "|" + order.paymentFormName.getText());
			DocumentWindowsTest.click(window.recordBar, "Borrar");
			seen.add(order.addressField.getText() + "|" + order.paymentFormName.getText());
			RecordFormFaultsTest.type(order.series, "P");
			RecordFormFaultsTest.type(order.number, 1);
			RecordFormFaultsTest.type(order.customerField, 5);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
		}));
		assertEquals(List.of("Talleres Gomez SA|Transferencia", "|"), seen);
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT NUMERO,CLIENTE,FORMAPAGO FROM VENPEDIDOS WHERE SERIE='P'"))
		{
			assertTrue(rs.next());
			assertEquals("1 5 2", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
		}
	}

	/**
	 * Ventas > Contratos > Mantenimiento, contract 1 billed to 31-12-2026 (line 1's billed note): it refuses a Fecha de baja before
	 * that date; Nuevo shows no billed-until date and its line's Albaranes no note, and takes contract 2 with that Fecha de baja.
	 */
	@Test
	void aNewContractAfterABilledOneKeepsNoneOfItsBilling() throws Exception
	{
		sql("INSERT INTO CONTRATOS (CODIGO,CLIENTE,FECHAINI,PERIODO,ANTICIPADO,VENSERIE,FORMAPAGO,FINALIZADO) VALUES (1,1,DATE '2026-01-01',1,TRUE,'V',1,FALSE)",
			"INSERT INTO CTOSLIN (CONTRATO,LINEA,FECHAINI,ARTICULO,UNIDADES,PRECIO,DESCUENTO) VALUES (1,1,DATE '2026-01-01','1',1,24,0)",
			"INSERT INTO CTOSLINALB (CONTRATO,LINEA,FECHAINI,FECHAFIN) VALUES (1,1,DATE '2026-12-01',DATE '2026-12-31')");
		ContractForm window = new ContractForm(context, params);
		window.addNotify();
		ColumnSet notes = window.startDate.formSupport.grid;
		List<String> seen = new ArrayList<>();
		assertEquals(List.of("Error: La fecha de baja no puede ser menor que la fecha de facturado hasta: 31-12-2026"), shown(() -> {
			assertTrue(window.contracts.find(1));
			window.lines.formSupport.grid.grid.setRowSelectionInterval(0, 0);
			seen.add(window.contracts.billedUntil.getObject() + " " + notes.model.getRowCount());
			window.contracts.endDate.setObject(new XDate(20261215));
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			seen.add(window.contracts.billedUntil.getObject() + " " + notes.model.getRowCount());
			window.contracts.getFieldMap().put("CODIGO", (Object) 2).put("CLIENTE", (Object) 1).put("VENSERIE", (Object) "V").put("PERIODO", (Object) 1).put("FECHAINI", (Object) new XDate(20261201)).put("FECHABAJ", (Object) new XDate(20261215));
			DocumentWindowsTest.click(window.recordBar, "Guardar");
		}));
		assertEquals(List.of(new XDate(20261231) + " 1", "null 0"), seen);
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT CODIGO,FECHABAJ FROM CONTRATOS ORDER BY CODIGO"))
		{
			assertTrue(rs.next() && rs.getObject(2) == null && rs.next());
			assertEquals("2 15-12-2026", rs.getInt(1) + " " + rs.getDate(2));
		}
	}

	/**
	 * Ventas > Contratos > Mantenimiento, contract 4 billed to 31-12-2026: its Fecha de baja saved goes to the line that carried the
	 * contract's (none), not to the line with its own (Contract.propagateDates); a new contract ending before its start is refused.
	 */
	@Test
	void aContractSavedGoesThroughItsRules() throws Exception
	{
		sql("INSERT INTO CONTRATOS (CODIGO,CLIENTE,FECHAINI,PERIODO,ANTICIPADO,VENSERIE,FORMAPAGO,FINALIZADO) VALUES (4,1,DATE '2026-01-01',1,TRUE,'V',1,FALSE)",
			"INSERT INTO CTOSLIN (CONTRATO,LINEA,FECHAINI,FECHABAJ,ARTICULO,UNIDADES,PRECIO,DESCUENTO) VALUES (4,1,DATE '2026-01-01',NULL,'1',1,24,0),(4,2,DATE '2026-06-01',DATE '2026-09-30','1',1,12,0)",
			"INSERT INTO CTOSLINALB (CONTRATO,LINEA,FECHAINI,FECHAFIN) VALUES (4,1,DATE '2026-12-01',DATE '2026-12-31')");
		ContractForm window = new ContractForm(context, params);
		window.addNotify();
		assertEquals(List.of("Error: Contrato: 5. La fecha de baja debe ser mayor que la fecha de inicio."), shown(() -> {
			assertTrue(window.contracts.find(4));
			window.contracts.endDate.setObject(new XDate(20270131));
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			window.contracts.getFieldMap().put("CODIGO", (Object) 5).put("CLIENTE", (Object) 1).put("VENSERIE", (Object) "V").put("PERIODO", (Object) 1)
				.put("FECHAINI", (Object) new XDate(20270101)).put("FECHABAJ", (Object) new XDate(20261215));
			DocumentWindowsTest.click(window.recordBar, "Guardar");
		}));
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT LINEA,FECHABAJ,(SELECT COUNT(*) FROM CONTRATOS WHERE CODIGO=5) FROM CTOSLIN WHERE CONTRATO=4 ORDER BY LINEA"))
		{
			assertTrue(rs.next());
			assertEquals("1 31-01-2027 0", rs.getInt(1) + " " + rs.getDate(2) + " " + rs.getInt(3));
			assertTrue(rs.next());
			assertEquals("2 30-09-2026", rs.getInt(1) + " " + rs.getDate(2));
		}
	}

	/** Ventas > Contratos > Mantenimiento, tab Líneas: the grid's Facturado column shows a billed line's date (CONTRATOS_FACHASTA), none for a line not billed. */
	@Test
	void aBilledContractLineShowsItsDateInTheLinesGrid() throws Exception
	{
		sql("INSERT INTO CONTRATOS (CODIGO,CLIENTE,FECHAINI,PERIODO,ANTICIPADO,VENSERIE,FORMAPAGO,FINALIZADO) VALUES (3,1,DATE '2026-12-01',1,TRUE,'V',1,FALSE)",
			"INSERT INTO CTOSLIN (CONTRATO,LINEA,FECHAINI,ARTICULO,UNIDADES,PRECIO,DESCUENTO) VALUES (3,1,DATE '2026-12-01','1',2,12,0),(3,2,DATE '2026-12-01','1',1,12,0)",
			"INSERT INTO CTOSLINALB (CONTRATO,LINEA,FECHAINI,FECHAFIN) VALUES (3,1,DATE '2026-12-01',DATE '2026-12-31')");
		ContractForm window = new ContractForm(context, params);
		window.addNotify();
		JTable lines = window.lines.formSupport.grid.grid;
		List<String> seen = new ArrayList<>();
		assertEquals(List.of(), shown(() -> {
			assertTrue(window.contracts.find(3));
			for (int row = 0; row < lines.getRowCount(); row++)
				seen.add(lines.getColumnName(lines.getColumnCount() - 1) + " " + lines.getValueAt(row, lines.getColumnCount() - 1));
		}));
		assertEquals(List.of("Facturado " + new XDate(20261231), "Facturado null"), seen);
	}

	/**
	 * Ventas > Contratos > Facturación (CONTRATOS_FACTURAR, as ContractBillingTask calls it) to 31-03-2027, twice: contract 6's line
	 * with a Fecha de baja and never billed (its CONTRATOS_FACHASTA NULL) is billed from its start to its end, once.
	 */
	@Test
	void aContractLineWithAnEndNeverBilledIsBilledToIt() throws Exception
	{
		sql("INSERT INTO CONTRATOS (CODIGO,CLIENTE,FECHAINI,FECHABAJ,PERIODO,ANTICIPADO,VENSERIE,FORMAPAGO,FINALIZADO,NOFACTURAR) VALUES (6,1,DATE '2026-12-01',DATE '2027-01-31',1,TRUE,'V',1,FALSE,FALSE)",
			"INSERT INTO CTOSLIN (CONTRATO,LINEA,FECHAINI,FECHABAJ,ARTICULO,UNIDADES,PRECIO,DESCUENTO) VALUES (6,1,DATE '2026-12-01',DATE '2027-01-31','1',5,20,0)");
		for (int run = 0; run < 2; run++)
			try (PreparedStatement st = db.prepareStatement("CALL CONTRATOS_FACTURAR (?,?,?,?,?,TRUE)"))
			{
				st.setObject(1, 6);
				st.setObject(2, null);
				st.setObject(3, null);
				st.setObject(4, new XDate(20270331));
				st.setObject(5, new XDate(20270331));
				ResultSet rs = st.executeQuery();
				while (rs.next());
			}
		List<String> billed = new ArrayList<>();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT FECHAINI,FECHAFIN FROM CTOSLINALB WHERE CONTRATO=6 ORDER BY FECHAINI"))
		{
			while (rs.next())
				billed.add(rs.getDate(1) + " " + rs.getDate(2));
		}
		assertEquals(List.of("01-12-2026 31-12-2026", "01-01-2027 31-01-2027"), billed);
		// The notes written go, as the other tests read the notes of the database.
		sql("DELETE FROM VENALBLIN WHERE ANYO=2027", "DELETE FROM VENALBARANES WHERE ANYO=2027");
	}

	/**
	 * Ventas > Contratos > Actualización de precios (CONTRATOS_ACTUALIZAR, as ContractPriceUpdateTask calls it), Cliente 9,
	 * Incremento 10 %, Actualizar, over 3000 contracts: a run longer than a second hands back the contract reached, and every
	 * contract is raised.
	 */
	@Test
	void aLongContractPriceUpdateReportsItsProgress() throws Exception
	{
		sql("INSERT INTO CONTRATOS (CODIGO,CLIENTE,FECHAINI,FINALIZADO) SELECT X,9,DATE '2026-01-01',FALSE FROM SYSTEM_RANGE(1001,4000)",
			"INSERT INTO CTOSLIN (CONTRATO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO) SELECT X,1,'1',1,20,0 FROM SYSTEM_RANGE(1001,4000)");
		List<Object> reached = new ArrayList<>();
		try (PreparedStatement st = db.prepareStatement("CALL CONTRATOS_ACTUALIZAR (?,?,?,?,?,?)"))
		{
			Object[] args = { null, 9, null, new XDate(), new BigDecimal(10), true };
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				reached.add(rs.getObject(1));
		}
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM CTOSLIN WHERE CONTRATO>1000 AND PRECIO=22"))
		{
			rs.next();
			assertEquals(3000, rs.getInt(1));
		}
		assertTrue(reached.stream().allMatch(c -> c instanceof Integer && (Integer) c > 1000), reached.toString());
		sql("DELETE FROM CTOSLINANT WHERE CONTRATO>1000", "DELETE FROM CTOSLIN WHERE CONTRATO>1000", "DELETE FROM CONTRATOS WHERE CODIGO>1000");
	}

	/**
	 * TPV > Configuración > Config. TPV táctil, layout 1 with family ROPA (A101, A102) shown: Nuevo lists no articles, nor does
	 * Borrar of the layout.
	 */
	@Test
	void aTouchLayoutsArticlesGoWithItsFamily() throws Exception
	{
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A101','Camiseta'),('A102','Gorra')",
			"INSERT INTO PVTACTIL (CODIGO,NOMBRE,ARTANCHURA,ARTALTURA) VALUES (1,'TIENDA',125,100)",
			"INSERT INTO PVFAMILIAS (TACTIL,FAMILIA,NOMBRE) VALUES (1,'1','ROPA')",
			"INSERT INTO PVARTICULOS (TACTIL,FAMILIA,LINEA,ARTICULO) VALUES (1,'1',1,'A101'),(1,'1',2,'A102')");
		TouchPosConfigForm window = new TouchPosConfigForm(context);
		window.addNotify();
		window.terminalPanel.setConfirmDelete(false);
		ColumnSet articles = window.articlesPanel.formSupport.grid;
		List<Integer> seen = new ArrayList<>();
		assertEquals(List.of(), shown(() -> {
			for (String button : new String[] { "Nuevo", "Borrar" })
			{
				assertTrue(window.terminalPanel.find(1));
				window.familiesPanel.formSupport.grid.grid.setRowSelectionInterval(0, 0);
				seen.add(articles.model.getRowCount());
				DocumentWindowsTest.click(window.recordBar, button);
				seen.add(articles.model.getRowCount());
			}
		}));
		assertEquals(List.of(2, 0, 2, 0), seen);
	}

	/** Almacén > Artículos > Mantenimiento, tab Almacenes: a stock adjusted (24 -> 30) keeps it through the next save of the row, and an adjustment without its date is refused. */
	@Test
	void anAdjustedWarehouseRowKeepsItsStock() throws Exception
	{
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES ('A100','Tornillo',0,0,FALSE)");
		// A stock of 24 in warehouse 1, as an adjustment makes it.
		try (PreparedStatement s = db.prepareStatement("CALL STOCK_ACTUALIZAR (?,?,?,?,?)"))
		{
			Object[] v = { "A100", 1, new XDate(20261201), new BigDecimal("24"), 0 };
			for (int i = 0; i < v.length; i++)
				s.setObject(i + 1, v[i]);
			s.executeUpdate();
		}
		ArticleEditor window = new ArticleEditor(context, params);
		window.addNotify();
		WarehouseStockPage page = window.warehousePage;
		assertEquals(List.of("Error: Es necesario introducir la fecha del ajuste de almac\u00e9n."), shown(() -> {
			assertTrue(window.mainPage.find("A100") && page.find("A100", 1));
			typeIn(page.stockUnits, "30");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Almacenes");
			typeIn((TextField) page.fields().getField("UBICACION"), "P5");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Almacenes");
			typeIn(page.stockUnits, "35");
			DialogHookJoinsTest.first(page, DateField.class).setObject(null);
			DocumentWindowsTest.click(window.recordBar, "Guardar: Almacenes");
		}));
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT STOCKUNI,UBICACION FROM ARTICALM WHERE ARTICULO='A100'"))
		{
			assertTrue(rs.next());
			assertEquals("30.00 P5", rs.getString(1) + " " + rs.getString(2));
		}
	}

	/** Almacén > Artículos > Mantenimiento, tab Almacenes: a save that fails (the row removed meanwhile) keeps the Stock unidades typed (24 -> 30), so that Guardar again still adjusts it. */
	@Test
	void aFailedWarehouseSaveKeepsTheTypedStock() throws Exception
	{
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES ('A110','Clavo',0,0,FALSE)",
			"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A110',1,24,0)");
		ArticleEditor window = new ArticleEditor(context, params);
		window.addNotify();
		WarehouseStockPage page = window.warehousePage;
		assertEquals(List.of("Error: El registro ya no existe."), shown(() -> {
			assertTrue(window.mainPage.find("A110") && page.find("A110", 1));
			typeIn(page.stockUnits, "30");
			sql("DELETE FROM ARTICALM WHERE ARTICULO='A110'");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Almacenes");
		}));
		assertEquals("30.00", page.stockUnits.getValue().setScale(2).toPlainString());
	}

	/** Almacén > Artículos > Mantenimiento, tab Almacén > Series / almacén: a lot row of an article without series control, refused by its stock adjustment, leaves no row. */
	@Test
	void aRefusedLotRowLeavesNothingWritten() throws Exception
	{
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES ('A200','Tuerca',0,0,FALSE)");
		ArticleEditor window = new ArticleEditor(context, params);
		window.addNotify();
		FieldMap lot = window.tradePage.fields();
		assertEquals(List.of("Error: El art\u00edculo 'A200' no tiene control por series, por tanto, no se puede indicar una serie."), shown(() -> {
			assertTrue(window.mainPage.find("A200"));
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Series en almac\u00e9n");
			typeIn((TextField) lot.getField("SERIE"), "W4");
			typeIn((TextField) lot.getField("ALMACEN"), "1");
			typeIn((TextField) lot.getField("STOCKUNI"), "4");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Series en almac\u00e9n");
		}));
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM ARTSERALM WHERE ARTICULO='A200'"))
		{
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		}
	}

	/** Almacén > Artículos > Mantenimiento, Series / almacén: a refused row keeps the Unidades typed, so its next Guardar is refused again, not written with none. */
	@Test
	void aRefusedLotRowKeepsItsUnits() throws Exception
	{
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES ('A201','Arandela',0,0,FALSE)");
		ArticleEditor window = new ArticleEditor(context, params);
		window.addNotify();
		FieldMap lot = window.tradePage.fields();
		String refused = "Error: El art\u00edculo 'A201' no tiene control por series, por tanto, no se puede indicar una serie.";
		assertEquals(List.of(refused, refused), shown(() -> {
			assertTrue(window.mainPage.find("A201"));
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Series en almac\u00e9n");
			typeIn((TextField) lot.getField("SERIE"), "W5");
			typeIn((TextField) lot.getField("ALMACEN"), "1");
			typeIn((TextField) lot.getField("STOCKUNI"), "4");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Series en almac\u00e9n");
			assertEquals(0, new BigDecimal("4").compareTo(lot.getDecimal("STOCKUNI")));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Series en almac\u00e9n");
		}));
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM ARTSERALM WHERE ARTICULO='A201'"))
		{
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		}
	}

	/** Almacén > Desgloses > Mantenimiento: an article put in its own breakdown is refused with ARTICDESGL_CALCULAR's message, and the line is not written. */
	@Test
	void anArticleInItsOwnBreakdownIsNotWritten() throws Exception
	{
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES ('A202','Bisagra',0,0,FALSE)");
		ArticleCostList window = new ArticleCostList(context, params);
		window.addNotify();
		assertEquals(List.of("Error: El art\u00edculo 'A202' aparece en su propio desglose o en el de alguna de sus materias primas."), shown(() -> {
			assertTrue(window.dataPanel.find("A202"));
			DocumentWindowsTest.click(window.recordBar, "Nuevo: L\u00edneas");
			typeIn(window.linesPanel.articleField, "A202");
			window.linesPanel.getFieldMap().put("UNIDADES", (Object) new BigDecimal("2"));
			DocumentWindowsTest.click(window.recordBar, "Guardar: L\u00edneas");
		}));
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM ARTICDESGL WHERE ARTICULO='A202'"))
		{
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		}
	}

	/** Ventas > Pedidos > Mantenimiento: a new order refused 'Falta S.' keeps its Nº empty, and is numbered in its series once S is typed. */
	@Test
	void aNewOrderRefusedForItsSeriesIsNumberedInIt() throws Exception
	{
		sql("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,FORMAPAGO,TOTPEDIDO) VALUES (2026,'R',1,1,1,0)");
		SalesOrderWindow window = new SalesOrderWindow(context, params);
		window.showInitialValues();
		OrderFormBase order = (OrderFormBase) window.getForms().get(0);
		assertEquals(List.of("Error: Falta S."), shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			RecordFormFaultsTest.type(order.customerField, 1);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			assertEquals(null, order.number.getObject());
			RecordFormFaultsTest.type(order.series, "R");
			DocumentWindowsTest.click(window.recordBar, "Guardar");
		}));
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT MAX(NUMERO) FROM VENPEDIDOS WHERE SERIE='R'"))
		{
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}

	/** Trabajos > Mantenimiento: jobs T/1 finished (without an invoice description) and T/2 in progress, in a job window. */
	static JobWindow jobs() throws Exception
	{
		if (!jobsMade)
			sql("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('T','TALLER',1,'V')",
				"INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,FECHAFIN,SITUACION,FORMAPAGO,CAMBIO,TOTALMAT,TOTALMOB) VALUES (2026,'T',1,1,DATE '2026-12-13',DATE '2026-12-13','2',1,1,0,0)",
				"INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION,FORMAPAGO,CAMBIO,TOTALMAT,TOTALMOB) VALUES (2026,'T',2,1,DATE '2026-12-13','1',1,1,0,0)");
		jobsMade = true;
		JobWindow window = new JobWindow(context, params);
		window.addNotify();
		return window;
	}

	static boolean jobsMade;

	/** Trabajos > Mantenimiento: a material line saved leaves the job unchanged (its totals come from the line's procedure), so its Menú opens. */
	@Test
	void aSavedMaterialLineLeavesTheJobUnchanged() throws Exception
	{
		JobWindow window = jobs();
		assertEquals(List.of(), shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "\u00daltimo");
			window.materials.getFieldMap().put("ARTICULO", (Object) "1");
			window.materials.getFieldMap().put("UNIDADES", (Object) new BigDecimal("2"));
			window.materials.getFieldMap().put("PRECIO", (Object) new BigDecimal("10"));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Materiales");
			assertEquals("20.00", String.valueOf(window.form.getFieldMap().get("TOTALMAT")));
			assertTrue(!window.form.isEditing());
		}));
	}

	/** Trabajos > Mantenimiento: a new job (Pendiente) turns En curso with its first material line, another with its first labour line, and its Menú opens at once. */
	@Test
	void aJobsMenuOpensAfterItsFirstLine() throws Exception
	{
		JobWindow window = jobs();
		sql("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('A','AVERIAS',1,'V')", "INSERT INTO OPERARIOS (CODIGO,TIPO,ACTIVO) VALUES (1,'O',TRUE)");
		List<String> menus = new ArrayList<>();
		assertEquals(List.of(), shown(() -> {
			for (BaseForm lines : new BaseForm[] { window.materials, window.labor })
			{
				DocumentWindowsTest.click(window.recordBar, "Nuevo");
				RecordFormFaultsTest.type(window.form.department, "A");
				RecordFormFaultsTest.type(window.form.client, 1);
				DocumentWindowsTest.click(window.recordBar, "Guardar");
				lines.getFieldMap().put(lines == window.labor ? "OPERARIO" : "ARTICULO", (Object) (lines == window.labor ? 1 : "1"));
				lines.getFieldMap().put(lines == window.labor ? "HORAS" : "UNIDADES", (Object) new BigDecimal("2")).put("PRECIO", (Object) new BigDecimal("10"));
				DocumentWindowsTest.click(window.recordBar, lines == window.labor ? "Guardar: Mano de obra" : "Guardar: Materiales");
				// The Menú is a modal dialog: it is closed once open.
				SwingUtilities.invokeLater(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getTitle().equals("Trabajos - Men\u00fa"))
						{
							menus.add(window.form.number.getObject() + " " + window.form.status.getObject());
							w.setVisible(false);
						}
				});
				DocumentWindowsTest.click(window.recordBar, "Men\u00fa");
			}
		}));
		assertEquals(List.of("1 1", "2 1"), menus);
	}

	/** Trabajos > Mantenimiento: moving onto a finished job without an invoice description warns of nothing; Finalizado clicked on one warns once. */
	@Test
	void aFinishedJobIsReadWithoutWarning() throws Exception
	{
		JobWindow window = jobs();
		assertEquals(List.of("Trabajos: No se ha indicado la descripci\u00f3n de la factura."), shown(() -> {
			for (String move : new String[] { "\u00daltimo", "Anterior", "Siguiente", "Primero", "\u00daltimo" })
				DocumentWindowsTest.click(window.recordBar, move);
			DocumentWindowsTest.click(window.form.status, "Finalizado");
		}));
	}

	/** Types a text into a field and leaves it, as its change handlers see it. */
	static void typeIn(TextField field, String text)
	{
		field.setText(text);
		field.checkValue(true);
	}

	static String prices(FieldMap line)
	{
		StringBuilder b = new StringBuilder();
		for (String c : new String[] { "PRECIO", "DTO1", "DTO2", "DTO3" })
			b.append(b.length() == 0 ? "" : "|").append(((BigDecimal) line.get(c)).stripTrailingZeros().toPlainString());
		return b.toString();
	}
}
