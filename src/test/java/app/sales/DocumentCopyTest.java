package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** Documents and lines: a packing list's bultos, the pending notes' list reloaded, a purchase note's lines and its copy. */
class DocumentCopyTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static AppContext context;
	static ManagementParams params;

	@BeforeAll
	static void open() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		UserRights rights = UserRights.load(db, "DBA");
		context = (AppContext) Proxy.newProxyInstance(DocumentCopyTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db : m.getReturnType() == UserRights.class ? rights : null);
		params = new ManagementParams(db);
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAC,PESO,PSTOCKN) VALUES ('A1','Martillo',1,5,0,4,0.5,FALSE),('A2','Destornillador',1,3,0,4,0.2,FALSE)");
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A1',1,0,0),('A2',1,0,0)");
			s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',1,1)");
		}
		db.commit();
	}

	@AfterAll
	static void close() throws Exception
	{
		db.close();
	}

	static String row(String sql) throws Exception
	{
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
		}
	}

	/**
	 * Ventas > Transportes > Packing list: Nuevo, the note's key, Guardar keeps the note's bultos and
	 * weight and shows the note (its bultos' lines are read from it); each bulto then adds to them.
	 */
	@Test
	void aPackingListMadeFromNuevoCountsItsTwoBultos() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,BULTOS,PESO,TOTALBARAN) VALUES (2026,'V',1,1,DATE '2026-12-13',1,0,0,49)");
			s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,CLIENTE,FECHA,ARTICULO,UNIDADES,PRECIO) VALUES (2026,'V',1,1,1,DATE '2026-12-13','A1',3,12),(2026,'V',1,2,1,DATE '2026-12-13','A2',2,6.5)");
		}
		db.commit();
		PackingListForm window = new PackingListForm(context, params);
		PackingListPanel header = window.listPanel;
		DocumentWindowsTest.click(window.recordBar, "Nuevo");
		header.getFieldMap().put("ANYO", (Object) 2026);
		header.getFieldMap().put("SERIE", (Object) "V");
		header.getFieldMap().put("NUMERO", (Object) 1);
		header.save();
		assertEquals("0|0.00", row("SELECT BULTOS,PESO FROM VENALBARANES WHERE SERIE='V' AND NUMERO=1"));
		assertEquals(1, header.getSavedRecord().get("NUMERO"));
		// The two bultos as their dialog sends them (BultoLinesDialog.save): line 1 and line 2.
		for (Object[] line : new Object[][] { { 1, "A1", new BigDecimal(3) }, { 2, "A2", new BigDecimal(2) } })
			try (PreparedStatement ps = db.prepareStatement("CALL VENALBPACK_REGISTRAR (?,?)"))
			{
				ps.setObject(1, "INSERT");
				ps.setObject(2, new XArray(java.util.Arrays.asList(2026, "V", 1, null, 1, new XArray(List.of(new XArray(List.of(line)))))));
				ps.executeQuery().close();
			}
		assertEquals("2|1.90", row("SELECT BULTOS,PESO FROM VENALBARANES WHERE SERIE='V' AND NUMERO=1"));
	}

	/** Ventas > Albaranes > Envío pdtes. e-mail: the list reloaded at the selected row (its client's name joined) keeps its notes. */
	@Test
	void thePendingNotesListReloadsAtItsSelectedRow() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN) VALUES (2026,'W',1,1,DATE '2026-12-13',1,10),(2026,'W',2,1,DATE '2026-12-13',1,20)");
		}
		db.commit();
		BaseGrid notes = new BaseGrid(9, db, "VENALBARANES", "ANYO,SERIE,NUMERO", 3, true);
		notes.addNumberColumn("NUMERO", "Nº", 6);
		notes.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
		notes.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		notes.addLabelColumn("X.NOMBREF", "Cliente", 30);
		notes.build();
		notes.setFilter("SERIE='W'");
		ParamSet keys = new ParamSet("FACANYO", "FACSERIE", "FACNUMERO", "ANYO", "SERIE", "NUMERO");
		notes.reloadAt(keys, true);
		notes.grid.setRowSelectionInterval(1, 1);
		// As DeliveryNoteMailPane.refreshTable hands it: the key, then the whole selected row.
		keys.putAll(notes.getSelectedRow());
		notes.reloadAt(keys, true);
		assertEquals(2, notes.getRowCount());
		assertEquals(2, notes.getSelectedRow().get("NUMERO"));
	}

	/**
	 * Compras > Albaranes: a note's lines show their article's name; the note duplicated (Menú >
	 * Duplicar el albarán) gets the same total, and its lines enter their stock again.
	 */
	@Test
	void aPurchaseNoteDuplicatedKeepsItsTotalAndEntersItsStock() throws Exception
	{
		PurchaseDeliveryNotesWindow window = new PurchaseDeliveryNotesWindow(context, params);
		window.showInitialValues();
		BaseForm note = window.getForms().get(0), lines = window.getForms().get(1);
		DocumentWindowsTest.click(window.recordBar, "Nuevo");
		note.getFieldMap().put("PROVEEDOR", (Object) 1);
		note.getFieldMap().put("NUMERO", (Object) "A-2");
		note.getFieldMap().put("FORMAPAGO", (Object) 1);
		DocumentWindowsTest.click(window.recordBar, "Guardar");
		XDate date = (XDate) note.getSavedRecord().get("FECHA");
		// Each line at its article's cost: 7 x 5 + 3 x 3.
		for (Object[] line : new Object[][] { { "A1", "7" }, { "A2", "3" } })
		{
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Líneas");
			lines.getFieldMap().put("ARTICULO", line[0]);
			lines.getFieldMap().put("UNIDADES", (Object) new BigDecimal((String) line[1]));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
		}
		assertEquals("Martillo|Destornillador", lines.formSupport.grid.model.getValueAt(0, 2) + "|" + lines.formSupport.grid.model.getValueAt(1, 2));
		assertEquals("44.00|7.00", row("SELECT TOTALBARAN,STOCKUNI FROM COMALBARANES,ARTICALM WHERE NUMERO='A-2' AND ARTICULO='A1'"));
		try (PreparedStatement ps = db.prepareStatement("CALL FRM_COMALBARANES ('DUPLICAR',?)"))
		{
			ps.setObject(1, new XArray(java.util.Arrays.asList(1, date, "A-2", 1, date, "A-2D", false)));
			ps.executeUpdate();
		}
		assertEquals("44.00|14.00", row("SELECT TOTALBARAN,STOCKUNI FROM COMALBARANES,ARTICALM WHERE NUMERO='A-2D' AND ARTICULO='A1'"));
		assertEquals("6.00|2", row("SELECT STOCKUNI,(SELECT COUNT(*) FROM COMALBLIN WHERE NUMERO='A-2D') FROM ARTICALM WHERE ARTICULO='A2'"));
	}

	/**
	 * Ventas > Albaranes > Mantenimiento > Menú > Duplicar el albarán into a series that doesn't exist: its
	 * first line fails, and the CALL leaves neither the copy nor its pending amount.
	 */
	@Test
	void aSalesNoteDuplicatedIntoNoSeriesLeavesNothing() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN) VALUES (2026,'D',1,1,DATE '2026-12-13',1,75)");
			s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,CLIENTE,FECHA,ARTICULO,UNIDADES,PRECIO) VALUES (2026,'D',1,1,1,DATE '2026-12-13','A1',3,25)");
		}
		String before = row("SELECT PDTFACT,(SELECT COUNT(*) FROM VENALBARANES) FROM CLIENTES WHERE CODIGO=1");
		// As DuplicateDeliveryNoteDialog2.execute sends it: Serie Z, no number, no credit note.
		try (PreparedStatement ps = db.prepareStatement("CALL FRM_VENALBARANES ('DUPLICAR',?)"))
		{
			ps.setObject(1, new XArray(java.util.Arrays.asList(2026, "D", 1, "Z", new XDate(20261213), null, false)));
			assertEquals("El albarán 2026.Z.1 no existe.", assertThrows(SQLException.class, ps::executeQuery).getMessage());
		}
		assertEquals(before, row("SELECT PDTFACT,(SELECT COUNT(*) FROM VENALBARANES) FROM CLIENTES WHERE CODIGO=1"));
	}

	/** Ventas > Pedidos > Mantenimiento > Menú > Generar presupuesto a partir del pedido: the quote made from an order of two lines carries their total. */
	@Test
	void aQuoteGeneratedFromAnOrderCarriesItsTotal() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO PRESUPSERIES (CODIGO,NOMBRE) VALUES ('Q1','Presupuestos')");
		}
		db.commit();
		SalesOrderWindow window = new SalesOrderWindow(context, params);
		window.showInitialValues();
		BaseForm order = window.getForms().get(0), lines = window.getForms().get(1);
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			order.getFieldMap().put("SERIE", (Object) "P");
			order.getFieldMap().put("CLIENTE", (Object) 1);
			order.getFieldMap().put("FORMAPAGO", (Object) 1);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			for (Object[] line : new Object[][] { { "A1", "30", "20" }, { "A2", "1", "6.5" } })
			{
				DocumentWindowsTest.click(window.recordBar, "Nuevo: Líneas");
				lines.getFieldMap().put("ARTICULO", line[0]);
				lines.getFieldMap().put("UNIDADES", (Object) new BigDecimal((String) line[1]));
				lines.getFieldMap().put("PRECIO", (Object) new BigDecimal((String) line[2]));
				DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
			}
			// The dialog's job at Aceptar: Serie Q1, with the year and date it starts with.
			GenerateBudgetDialog dialog = new GenerateBudgetDialog(window);
			dialog.reset();
			dialog.getFieldMap().put("SERIE", (Object) "Q1");
			dialog.execute();
		}));
		assertEquals("606.50|2", row("SELECT P.TOTAL,COUNT(*) FROM PRESUPUESTOS P,PRESUPLIN L WHERE L.SERIE=P.SERIE AND L.NUMERO=P.NUMERO GROUP BY P.TOTAL"));
	}

	/** Ventas > Presupuestos > Mantenimiento, Guardar: Líneas of an article with a unit canon: the line, its canon line and the quote's total of both. */
	@Test
	void aQuoteLineOfACanonArticleKeepsTheTotal() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO PRESUPSERIES (CODIGO,NOMBRE) VALUES ('Q2','Presupuestos')");
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAC,PVENTA1) VALUES ('A3','Taladro',1,0,0,4,0),('EC','Ecotasa',1,0,0,4,2)");
			s.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,FACTOR,TIPO,COMPRA,VENTA,INVISIBLE,VALVENTA) VALUES ('A3','EC',1,'U',TRUE,TRUE,FALSE,TRUE)");
		}
		db.commit();
		QuoteBasePanel window = new QuoteBasePanel(context, params);
		window.showInitialValues();
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			window.budgetForm.getFieldMap().put("SERIE", (Object) "Q2");
			window.budgetForm.getFieldMap().put("CLIENTE", (Object) 1);
			window.budgetForm.getFieldMap().put("FORMAPAGO", (Object) 1);
			window.budgetForm.getFieldMap().put("MONEDA", (Object) 1);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Líneas");
			window.linesForm.getFieldMap().put("ARTICULO", (Object) "A3");
			window.linesForm.getFieldMap().put("UNIDADES", (Object) new BigDecimal(2));
			window.linesForm.getFieldMap().put("PRECIO", (Object) new BigDecimal(12));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
		}));
		// 2 x 12 and the canon line of 2 x 2.
		assertEquals("28.00|2", row("SELECT P.TOTAL,COUNT(*) FROM PRESUPUESTOS P,PRESUPLIN L WHERE P.SERIE='Q2' AND L.SERIE=P.SERIE AND L.NUMERO=P.NUMERO GROUP BY P.TOTAL"));
	}

	/**
	 * Ventas > Albaranes > Mantenimiento: a line of an article with two canons, a line after its canon lines, the article's
	 * line changed twice and then deleted: the note's total counts each canon line once, and the lines stay numbered in order.
	 */
	@Test
	void aCanonArticlesLineChangedTwiceAndDeletedKeepsTheTotal() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAC,PVENTA1) VALUES ('T4','Taladro',1,0,0,4,30),('C1','Ecotasa',1,0,0,4,1.5),('C2','Canon',1,0,0,4,0.5),('M4','Martillo',1,0,0,4,12)");
			s.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,FACTOR,TIPO,COMPRA,VENTA,INVISIBLE,VALVENTA) VALUES ('T4','C1',1,'U',TRUE,TRUE,FALSE,TRUE),('T4','C2',1,'U',TRUE,TRUE,FALSE,TRUE)");
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('T4',1,0,0),('C1',1,0,0),('C2',1,0,0),('M4',1,0,0)");
		}
		db.commit();
		DeliveryNoteMaster window = new DeliveryNoteMaster(context, params);
		window.showInitialValues();
		List<String> seen = new java.util.ArrayList<>();
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			window.model.getFieldMap().put("CLIENTE", (Object) 1);
			window.model.getFieldMap().put("FORMAPAGO", (Object) 1);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			Object number = window.model.getFieldMap().get("NUMERO");
			String lines = "SELECT LINEA||' '||ARTICULO||' '||UNIDADES FROM VENALBLIN WHERE SERIE='V' AND NUMERO=" + number + " ORDER BY LINEA";
			for (Object[] line : new Object[][] { { "T4", "2", "30" }, { "M4", "1", "12" } })
			{
				DocumentWindowsTest.click(window.recordBar, "Nuevo: Líneas");
				window.detailModel.getFieldMap().put("ARTICULO", line[0]);
				window.detailModel.getFieldMap().put("UNIDADES", (Object) new BigDecimal((String) line[1]));
				window.detailModel.getFieldMap().put("PRECIO", (Object) new BigDecimal((String) line[2]));
				DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
			}
			// Taladro's line, the first, to 3 and 4 units, then deleted.
			for (String units : new String[] { "3", "4", null })
			{
				window.detailModel.formSupport.grid.grid.setRowSelectionInterval(0, 0);
				window.detailModel.setConfirmDelete(false);
				if (units != null)
					window.detailModel.getFieldMap().put("UNIDADES", (Object) new BigDecimal(units));
				DocumentWindowsTest.click(window.recordBar, units != null ? "Guardar: Líneas" : "Borrar: Líneas");
				seen.add(window.model.getFieldMap().get("TOTALBARAN") + " " + row("SELECT TOTALBARAN,(SELECT LISTAGG(L,', ') FROM (" + lines + ") X(L)) FROM VENALBARANES WHERE SERIE='V' AND NUMERO=" + number));
			}
		}));
		// 3 x 30 + 3 x 1,50 + 3 x 0,50 + 12, then 4 units, then Martillo's 12 alone.
		assertEquals(List.of("108.00 108.00|1 T4 3.00, 2 C1 3.00, 3 C2 3.00, 4 M4 1.00", "140.00 140.00|1 T4 4.00, 2 C1 4.00, 3 C2 4.00, 4 M4 1.00",
			"12.00 12.00|1 M4 1.00"), seen);
	}

	/** Ventas > Presupuestos > Menú > Generar pedido de venta: the dialog opens with the year it offers, its number left to the order's procedure. */
	@Test
	void theGenerateOrderDialogKeepsTheYearOffered() throws Exception
	{
		QuoteBasePanel window = new QuoteBasePanel(context, params);
		window.showInitialValues();
		SalesOrderDialog dialog = new SalesOrderDialog(window);
		// As showDialog opens it: the defaults, then the links read.
		dialog.reset();
		dialog.formSupport.refreshAll();
		assertEquals(String.valueOf(new XDate().getAnyo()), StartTest.find(dialog, TextField.class).get(0).getText());
	}
}
