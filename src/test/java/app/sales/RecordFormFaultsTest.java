package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Record forms, from Fact's main window: lists that follow their record, a second Nuevo, names shown, defaults and checks of a save. */
class RecordFormFaultsTest
{
	@TempDir
	static Path dir;
	static MainFrame2 frame;
	static Connection db;

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = db.createStatement())
		{
			for (String sql : new String[] {
				"INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Transferencia 30 días')",
				"CREATE TABLE TCLI AS SELECT * FROM CLIENTES WHERE CODIGO=1",
				"UPDATE TCLI SET CODIGO=2,FORMAPAGO=2,DTOCOM=5",
				"INSERT INTO CLIENTES SELECT * FROM TCLI",
				"DROP TABLE TCLI",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Ferretería Ruiz SL','ES')",
				"INSERT INTO WCATEGORIAS (CODIGO,NOMBRE) VALUES ('1','OFERTAS')",
				"INSERT INTO WCATEGORIAS (CODIGO,NOMBRE,PADRE) VALUES ('2','NOVEDADES','1')",
				"INSERT INTO WCATEGORIAS (CODIGO,NOMBRE,PADRE) VALUES ('3','REBAJAS','1')",
				"INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN) VALUES (2026,'V',9,1,CURRENT_DATE,0)",
				"INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,TIPOLIN) VALUES (2026,'V',9,1,'1',3,12,'N')",
				"INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,FECHA,CLIENTE) VALUES (2026,'V',1,CURRENT_DATE,2)" })
				s.executeUpdate(sql);
		}
		if (!db.getAutoCommit())
			db.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (frame != null)
			EventQueue.invokeAndWait(frame::dispose);
		if (db != null)
			db.close();
	}

	interface Job
	{
		void run() throws Exception;
	}

	static void onEdt(Job job) throws Exception
	{
		Exception[] failed = { null };
		EventQueue.invokeAndWait(() -> {
			try
			{
				job.run();
			}
			catch (Exception e)
			{
				failed[0] = e;
			}
		});
		if (failed[0] != null)
			throw failed[0];
	}

	/** A value typed into a field and the field left, as Tab does. */
	static void type(TextField field, Object value)
	{
		field.setObject(value);
		for (FocusListener l : field.getFocusListeners())
			l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
	}

	static String row(String sql) throws SQLException
	{
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			StringBuilder b = new StringBuilder();
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(b.length() == 0 ? "" : "|").append(rs.getString(i));
			return b.toString();
		}
	}

	static Object cell(TableModel m, int row, String title)
	{
		for (int c = 0; c < m.getColumnCount(); c++)
			if (title.equals(m.getColumnName(c)))
				return m.getValueAt(row, c);
		throw new AssertionError("no column " + title);
	}

	/** Web > Categorías: the Hijas list, on the category's own table, lists the children of the category shown; a child's row clicked is shown in the form below. */
	@Test
	void aFollowerListOnItsMastersTableShowsTheChildren() throws Exception
	{
		onEdt(() -> {
			WebCategoryForm w = (WebCategoryForm) frame.openModule("WCATEGORIAS");
			assertTrue(w.categoryPanel.find("1"));
			ColumnSet children = w.childrenPanel.formSupport.grid;
			assertEquals(2, children.getRowCount());
			for (int i = 0; i < 2; i++)
				if ("3".equals(cell(children.grid.getModel(), i, "Categoría")))
					children.grid.setRowSelectionInterval(i, i);
			assertEquals("3", w.childrenPanel.fields().get("CODIGO"));
			assertEquals("REBAJAS", w.childrenPanel.fields().get("NOMBRE"));
		});
	}

	/** Web > Categorías: a new category given its Categoría padre is saved under it (WebCategoryForm2 compares the record's PADRE with the original row's). */
	@Test
	void aNewCategoryIsSavedUnderItsParent() throws Exception
	{
		onEdt(() -> {
			CategoryPanel p = ((WebCategoryForm) frame.openModule("WCATEGORIAS")).categoryPanel;
			p.newRecord();
			p.fields().put("CODIGO", (Object) "4").put("NOMBRE", (Object) "TORNILLERIA").put("PADRE", (Object) "2");
			p.save();
		});
		assertEquals("2", row("SELECT PADRE FROM WCATEGORIAS WHERE CODIGO=4"));
	}

	/** Ventas > Albaranes: two notes in a row for one client both take its payment form. */
	@Test
	void theSameClientTypedAfterNuevoIsReadAgain() throws Exception
	{
		onEdt(() -> {
			DeliveryNoteMaster w = (DeliveryNoteMaster) frame.openModule("VENALBARANES");
			for (int i = 0; i < 2; i++)
			{
				w.model.newRecord();
				type(w.model.partyCodeField, 2);
				w.model.save();
			}
		});
		assertEquals("2", row("SELECT COUNT(*) FROM VENALBARANES WHERE CLIENTE=2 AND FORMAPAGO=2"));
	}

	/** A note's line of an article (no NOMBRE of its own) shows the article's name in the grid and in the line form; an invoice its client's name. */
	@Test
	void linesAndInvoicesShowTheNamesTheyRead() throws Exception
	{
		onEdt(() -> {
			DeliveryNoteMaster w = (DeliveryNoteMaster) frame.openModule("VENALBARANES");
			assertTrue(w.model.find(2026, "V", 9));
			assertEquals("Artículo", cell(w.detailModel.formSupport.grid.model, 0, "Descripción"));
			assertTrue(w.detailModel.find(2026, "V", 9, 1));
			assertEquals("Artículo", w.detailModel.description.getText());
			InvoiceWindow invoices = (InvoiceWindow) frame.openModule("VENFACTURAS");
			assertTrue(invoices.invoice.find(2026, "V", 1));
			assertEquals("Ferretería Ruiz SL", invoices.invoice.clientName.getText());
		});
	}

	/** Acreedores and Proveedores > Consulta: a new contact with País empty is saved with what Mantenimiento gives it. */
	@Test
	void aContactOfTheContactEditorGetsTheDefaults() throws Exception
	{
		onEdt(() -> {
			for (String module : new String[] { "AcreedoresConsulta", "ProveedoresConsulta" })
			{
				ContactEditor e = ((CreditorsWindow) frame.openModule(module)).list;
				e.newRecord();
				type(e.codigo, 303);
				e.getFieldMap().put("NOMBREF", (Object) "CONTACTO TRES SL");
				e.save();
			}
		});
		assertEquals("A|ES|P|ES", row("SELECT TIPO,CODPAIS FROM CONTACTOS WHERE CODIGO=303 ORDER BY TIPO"));
		assertEquals("TRUE|1|1", row("SELECT IVA,FORMAPAGO,TIPOG FROM ACREEDORES WHERE CODIGO=303"));
		assertEquals("TRUE|1|1|1", row("SELECT IVA,FORMAPAGO,TIPOG,MONEDA FROM PROVEEDORES WHERE CODIGO=303"));
	}

	/** Proveedores > Consulta, tab Pagos: Pagos pendientes lists the supplier's pending payment (SITUACION '0') alone, Todos los pagos both. */
	@Test
	void pendingPaymentsLeaveOutTheIssuedOnes() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (5,'P',1,1)");
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',5,'Hierros Sur SL','ES')");
			s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,SITUACION,IMPORTE,FORMAPAGO) VALUES (51,'P',5,DATE '2027-01-12','F-101','0',75.40,1)");
			s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,SITUACION,IMPORTE,FORMAPAGO) VALUES (52,'P',5,DATE '2026-11-30','F-90','1',20.00,1)");
		}
		if (!db.getAutoCommit())
			db.commit();
		onEdt(() -> {
			CreditorsWindow w = (CreditorsWindow) frame.openModule("ProveedoresConsulta");
			assertTrue(w.list.find("P", 5));
			assertEquals(1, w.notesPage.formSupport.grid.getRowCount());
			assertEquals("F-101", cell(w.notesPage.formSupport.grid.model, 0, "Documento"));
			assertEquals(2, w.historyPage.formSupport.grid.getRowCount());
		});
	}

	/** Tablas > Cobros y pagos varios: an amount of 0 is refused by the save's checks, not only on leaving the field. */
	@Test
	void anAmountOfZeroIsRefusedOnSave() throws Exception
	{
		onEdt(() -> {
			BaseForm e = null;
			for (BaseForm f : frame.openModule("CAJASCPV").getForms())
				if (f instanceof MiscCashEditor)
					e = f;
			e.newRecord();
			e.getFieldMap().put("OBSERV", (Object) "Cobro vario");
			e.getFieldMap().put("IMPORTE", (Object) BigDecimal.ZERO);
			SQLException refused = assertThrows(SQLException.class, e.formSupport::validate);
			assertEquals("El importe debe ser distinto de 0.", refused.getMessage());
		});
	}

	/** Almacén > Importación de stock: a typed path keeps its case and the file is imported. */
	@Test
	void stockIsImportedFromATypedPath() throws Exception
	{
		Path file = Files.writeString(dir.resolve("Stock.csv"), "1;;0;40\n");
		StockImportWindow[] opened = { null };
		onEdt(() -> opened[0] = (StockImportWindow) frame.openProcess("StockImportar"));
		// Typed once the window shows its initial values, as a user does.
		for (int i = 0; i < 50 && !opened[0].owner.initialValuesShown; i++)
			Thread.sleep(100);
		onEdt(() -> {
			StockImportWindow w = opened[0];
			w.owner.fileField.setText(file.toString());
			w.owner.userField.setText("1");
			assertEquals(file.toString(), w.owner.fileField.getString());
			w.owner.execute();
		});
		for (int i = 0; i < 100 && !"40.00".equals(row("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='1' AND ALMACEN=1")); i++)
			Thread.sleep(100);
		assertEquals("40.00", row("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='1' AND ALMACEN=1"));
	}

	/** Trabajos > Mantenimiento: Nuevo after reading a finished job (Finalizado) starts the new one Pendiente, as a new window does, not closed. */
	@Test
	void aNewJobAfterAFinishedOneIsSavedPending() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('T','TALLER',1,'V')");
			s.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION,CAMBIO) VALUES (2026,'T',1,1,CURRENT_DATE,'2',1)");
		}
		onEdt(() -> {
			JobForm job = ((JobWindow) frame.openModule("TRABAJOS")).form;
			assertTrue(job.find(2026, "T", 1));
			job.newRecord();
			job.getFieldMap().put("DEPARTAMENTO", (Object) "T");
			type(job.client, 1);
			job.getFieldMap().put("FORMAPAGO", (Object) 1);
			job.save();
		});
		assertEquals("0", row("SELECT SITUACION FROM TRABAJOS WHERE NUMERO<>1"));
	}

	/** Trabajos > Mantenimiento: a job under way set to Finalizado, its end date left empty, takes today as its end date. */
	@Test
	void aJobSetFinishedTakesTodayAsItsEndDate() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('E','EXTERIOR',1,'V')");
			s.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION,CAMBIO,FORMAPAGO,DESCRIP) VALUES (2026,'E',1,1,CURRENT_DATE,'1',1,1,'Reparación')");
		}
		Object[] end = { null };
		onEdt(() -> {
			JobForm job = ((JobWindow) frame.openModule("TRABAJOS")).form;
			assertTrue(job.find(2026, "E", 1));
			job.status.select("Finalizado");
			end[0] = job.getFieldMap().get("FECHAFIN");
		});
		assertEquals(String.valueOf(new lib.util.XDate()), String.valueOf(end[0]));
	}

	/** Compras > Ofertas > Mantenimiento: a line saved brings the offer's total into the header without making it a change, so Menú > Ficha de la oferta opens. */
	@Test
	void anOffersSheetOpensAfterASavedLine() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',1,1)");
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',1,'Suministros Norte SL','ES')");
		}
		onEdt(() -> {
			PurchaseOfferWindow w = (PurchaseOfferWindow) frame.openModule("COMOFERTAS");
			DocumentWindowsTest.click(w.recordBar, "Nuevo");
			w.header.getFieldMap().put("PROVEEDOR", (Object) 1);
			DocumentWindowsTest.click(w.recordBar, "Guardar");
			w.linesPanel.getFieldMap().put("ARTICULO", (Object) "1");
			w.linesPanel.getFieldMap().put("UNIDADES", (Object) new BigDecimal("7"));
			w.linesPanel.getFieldMap().put("PRECIO", (Object) new BigDecimal("2"));
			DocumentWindowsTest.click(w.recordBar, "Guardar: Líneas");
			assertEquals("14.00", String.valueOf(w.header.total.getObject()));
			assertTrue(!w.header.isEditing());
		});
	}

	/** Personal > Clientes > Mantenimiento: Nuevo after a client with its own send address (2) leaves it unspecified, so the Nombre fiscal typed is the send address's too. */
	@Test
	void aNewClientAfterOneWithItsOwnSendAddressTakesItsName() throws Exception
	{
		onEdt(() -> {
			CustomerForm c = ((ClientForm) frame.openModule("CLIENTES")).grid;
			assertTrue(c.find(2));
			c.newRecord();
			type(c.fiscalName, "CLIENTE CUATRO SL");
			assertEquals("CLIENTE CUATRO SL", c.getFieldMap().get("ENOMBREF"));
		});
	}

	/** Personal > Clientes > Mantenimiento: Guardar of a changed client asks as Representantes' does; No leaves it unsaved, Sí saves it. */
	@Test
	void aChangedClientsGuardarAsksFirst() throws Exception
	{
		CustomerForm[] c = { null };
		onEdt(() -> {
			c[0] = ((ClientForm) frame.openModule("CLIENTES")).grid;
			assertTrue(c[0].find(2));
			type(c[0].city, "TOLEDO");
		});
		for (String answer : new String[] { "No", "Sí" })
		{
			EventQueue.invokeLater(() -> c[0].formSupport.guard(c[0]::save));
			DialogHookJoinsTest.when("Clientes", d -> DialogHookJoinsTest.button(d, answer).doClick());
			onEdt(() -> {});
			assertEquals(answer.equals("No") ? "null" : "TOLEDO", row("SELECT POBLACION FROM CONTACTOS WHERE TIPO='C' AND CODIGO=2"));
		}
	}
	/** Personal > Clientes > Mantenimiento > Menú > Tarifa especial on a client with Población and Teléfono typed: the client is saved as typed, its send and transport addresses with it. */
	@Test
	void aChangedClientsSpecialRateSavesItAsTyped() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("CREATE TABLE TCLI AS SELECT * FROM CLIENTES WHERE CODIGO=1");
			s.executeUpdate("UPDATE TCLI SET CODIGO=3,TARIFACLI=NULL,ENOMBREF='Cliente Tres SL',TNOMBREF='Cliente Tres SL',EPOBLACION='MADRID',TPOBLACION='MADRID',ETELEFONO='911111111',TTELEFONO='911111111'");
			s.executeUpdate("INSERT INTO CLIENTES SELECT * FROM TCLI");
			s.executeUpdate("DROP TABLE TCLI");
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,POBLACION,TELEFONO1,CODPAIS) VALUES ('C',3,'Cliente Tres SL','MADRID','911111111','ES')");
		}
		if (!db.getAutoCommit())
			db.commit();
		CustomerForm[] c = { null };
		onEdt(() -> {
			c[0] = ((ClientForm) frame.openModule("CLIENTES")).grid;
			assertTrue(c[0].find(3));
			type(c[0].city, "TERUEL");
			type(c[0].phone, "978111222");
		});
		EventQueue.invokeLater(() -> c[0].formSupport.guard(c[0]::openSpecialRate));
		DialogHookJoinsTest.when(c[0].window.getTitle(), d -> DialogHookJoinsTest.button(d, "Sí").doClick());
		for (int i = 0; i < 100 && row("SELECT TARIFACLI FROM CLIENTES WHERE CODIGO=3").equals("null"); i++)
			Thread.sleep(100);
		onEdt(() -> {});
		assertEquals("TERUEL|978111222", row("SELECT POBLACION,TELEFONO1 FROM CONTACTOS WHERE TIPO='C' AND CODIGO=3"));
		assertEquals("3|TERUEL|978111222|TERUEL|978111222", row("SELECT TARIFACLI,EPOBLACION,ETELEFONO,TPOBLACION,TTELEFONO FROM CLIENTES WHERE CODIGO=3"));
		onEdt(() -> assertEquals("TERUEL|978111222", c[0].city.getObject() + "|" + c[0].phone.getObject()));
	}

	/** Personal > Clientes > Mantenimiento > Menú > Tarifa especial on a client whose code names a tariff already: the code's message, and nothing linked. */
	@Test
	void aSpecialRateOfACodeTakenLinksNothing() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("CREATE TABLE TCLI AS SELECT * FROM CLIENTES WHERE CODIGO=1");
			s.executeUpdate("UPDATE TCLI SET CODIGO=4,TARIFACLI=NULL");
			s.executeUpdate("INSERT INTO CLIENTES SELECT * FROM TCLI");
			s.executeUpdate("DROP TABLE TCLI");
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',4,'Cliente Cuatro SL','ES')");
			s.executeUpdate("INSERT INTO TARIFAS (CODIGO,NOMBRE,MONEDA) VALUES ('4','TARIFA DEL CUATRO',1)");
		}
		if (!db.getAutoCommit())
			db.commit();
		CustomerForm[] c = { null };
		onEdt(() -> {
			c[0] = ((ClientForm) frame.openModule("CLIENTES")).grid;
			assertTrue(c[0].find(4));
		});
		EventQueue.invokeLater(() -> c[0].formSupport.guard(() -> c[0].runMenuOption("Tarifa especial")));
		DialogHookJoinsTest.when(c[0].window.getTitle(), d -> DialogHookJoinsTest.button(d, "S\u00ed").doClick());
		String shown = null;
		for (int i = 0; i < 100 && shown == null; i++)
		{
			Thread.sleep(100);
			for (java.awt.Window w : java.awt.Window.getWindows())
			{
				javax.swing.JOptionPane p = w.isShowing() ? DialogHookJoinsTest.first(w, javax.swing.JOptionPane.class) : null;
				if (p != null && String.valueOf(p.getMessage()).contains("Ya existe"))
				{
					shown = String.valueOf(p.getMessage()).trim();
					EventQueue.invokeAndWait(w::dispose);
				}
			}
		}
		onEdt(() -> {});
		assertEquals("Ya existe una tarifa especial con el c\u00f3digo 4.", shown);
		assertEquals("null", row("SELECT TARIFACLI FROM CLIENTES WHERE CODIGO=4"));
		onEdt(() -> {
			assertTrue(c[0].find(4));
			assertEquals(null, c[0].specialRate.getObject());
		});
	}

	/** Almacén > Artículos: an article given another code keeps its stock and documents under it; given one that exists, it is refused and that article stays as it was. */
	@Test
	void anArticleGivenAnotherCodeTakesItsRowsAndOverwritesNone() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			for (String sql : new String[] {
				"CREATE TABLE TA AS SELECT * FROM ARTICULOS WHERE CODIGO='1'",
				"UPDATE TA SET CODIGO='A3',NOMBRE='ARTICULO TRES'",
				"INSERT INTO ARTICULOS SELECT * FROM TA",
				"UPDATE TA SET CODIGO='A2',NOMBRE='ARTICULO DOS'",
				"INSERT INTO ARTICULOS SELECT * FROM TA",
				"DROP TABLE TA",
				"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI) VALUES ('A2',1,10)",
				"INSERT INTO FILES (CODE,NAME) VALUES (7,'a2.txt')",
				"INSERT INTO DOCARTICULOS (FILE,CODIGO,NOMBRE) VALUES (7,'A2','DOC A2')" })
				s.executeUpdate(sql);
		}
		if (!db.getAutoCommit())
			db.commit();
		onEdt(() -> {
			ArticleEditor2 a = ((ArticleEditor) frame.openModule("ARTICULOS")).mainPage;
			assertTrue(a.find("A2"));
			a.getFieldMap().put("CODIGO", (Object) "A9");
			a.save();
			a.getFieldMap().put("CODIGO", (Object) "A3");
			assertThrows(SQLException.class, a::save);
		});
		assertEquals("A9|10.00|DOC A2", row("SELECT A.CODIGO,S.STOCKUNI,D.NOMBRE FROM ARTICULOS A,ARTICALM S,DOCARTICULOS D WHERE A.NOMBRE='ARTICULO DOS' AND S.ARTICULO=A.CODIGO AND D.CODIGO=A.CODIGO"));
		assertEquals("ARTICULO TRES", row("SELECT NOMBRE FROM ARTICULOS WHERE CODIGO='A3'"));
	}

	/** Almacén > Almacenes: the main warehouse 1 given another code is refused with the first commit's message; another warehouse given 1 is not told so. */
	@Test
	void theMainWarehouseAloneIsRefusedAnotherCode() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (6,'ALMACEN SEIS')");
		}
		if (!db.getAutoCommit())
			db.commit();
		onEdt(() -> {
			BaseForm w = frame.openModule("ALMACENES").getForms().get(0);
			assertTrue(w.find(1));
			w.getFieldMap().put("CODIGO", (Object) 7);
			assertEquals("No se puede cambiar la clave del almac\u00e9n 1 porque es el almac\u00e9n principal.", assertThrows(SQLException.class, w::save).getMessage());
			assertTrue(w.find(6));
			w.getFieldMap().put("CODIGO", (Object) 1);
			assertTrue(!assertThrows(SQLException.class, w::save).getMessage().contains("principal"));
		});
		assertEquals("1|6", row("SELECT CODIGO FROM ALMACENES WHERE CODIGO IN (1,6,7) ORDER BY CODIGO"));
	}

	/** Almacén > Traspasos: a transfer, numbered by its procedure, given the number of another is refused, and the other stays as it was. */
	@Test
	void aTransferGivenAnotherNumberIsRefused() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (3,'ALMACEN TRES')");
			s.executeUpdate("INSERT INTO TRASPASOS (ANYO,NUMERO,FECHA,ALMSAL,ALMENT) VALUES (2026,1,DATE '2026-12-01',1,3),(2026,2,DATE '2026-12-02',1,3)");
		}
		if (!db.getAutoCommit())
			db.commit();
		onEdt(() -> {
			BaseForm t = frame.openModule("TRASPASOS").getForms().get(0);
			assertTrue(t.find(2026, 1));
			t.getFieldMap().put("NUMERO", (Object) 2);
			assertEquals("No se puede cambiar la clave del registro.", assertThrows(ValidationException.class, t::save).getMessage());
		});
		assertEquals("2026-12-01|2026-12-02", row("SELECT FECHA FROM TRASPASOS ORDER BY NUMERO"));
	}
}
