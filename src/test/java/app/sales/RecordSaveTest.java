/*
 * Checks that saves and deletes go through the database procedures, that keys are numbered and
 * that new records start empty, on a database created once for the class. The setup registers the
 * procedures and seeds article A101 with 20 units in warehouse 1, plus warehouse 2. Some tests
 * build a bare BaseForm with form(); others call an FRM_ procedure directly with an XMap row.
 * Window tests build a real window on the proxy AppContext from context(), press record-bar
 * buttons and expect FormStatesTest.shown to report no message. Every test shares con, so
 * committed rows from one test are present in the next.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import lib.util.ConstantValueHolder;
import lib.util.XDate;
import lib.util.XMap;

/** Record forms save through their procedures, number their keys and start new records empty; Guardar runs a form's own saveRecord. */
class RecordSaveTest
{
	/**
	 * JUnit makes one directory for the whole class, since the field is static.
	 */
	@TempDir
	static Path dir;
	static Connection con;
	/**
	 * The date the lines and adjustments are stamped with, and the date the checks then query by.
	 */
	static final XDate TODAY = new XDate();

	@BeforeAll
	static void database() throws Exception
	{
		// Set before the database is created, so the creator and the connection both go through
		// the same property.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		// Registers the procedures called by name below, FRM_ and STOCK_ among them.
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = con.createStatement())
		{
			// A101 has 20 units in warehouse 1; the note-line test counts from that (20 − 3 = 17,
			// then back to 20).
			for (String sql : new String[] {
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTAIVA,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN)"
					+ " VALUES ('A101','Camiseta',10,12.10,1,'1',0,0,0,4,0,FALSE)",
				"INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (2,'Almacén dos')",
				"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A101',1,20,0)" })
				s.executeUpdate(sql);
		}
		// Committed, so the rollback in aTransferLineWithoutBoxesIsDeleted cannot undo the seed.
		con.commit();
	}

	/** A form on the connection, with plain fields for the columns. */
	static BaseForm form(String table, String... columns)
	{
		// The table name is passed twice; no parent window is given.
		BaseForm form = new BaseForm(null, table, table);
		// Every save and read of the form runs on the shared con.
		form.formSupport.connection = () -> con;
		for (String c : columns)
			form.getFieldMap().add(c);
		return form;
	}

	/**
	 * Binds args from position 1 and returns the first column of the first row, or null when no
	 * row matches; the tests use null to mean the row is gone.
	 */
	static Object value(String sql, Object... args) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	@Test
	void aNoteLineSavedThroughItsProcedureMovesStockAndTheNoteTotal() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// A note with total 0, which the line's procedure must raise.
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN) VALUES (2026,'V',1,1,CURRENT_DATE,0)");
		}
		BaseForm line = form("VENALBLIN", "ANYO", "SERIE", "NUMERO", "LINEA", "ARTICULO", "CLIENTE", "FECHA", "ALMACEN",
			"UNIDADES", "CAJAS", "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "TIPOIVA", "TIPOLIN");
		// The line form names its key by its order only, as SalesNoteLineForm does
		line.setOrderBy("ANYO,SERIE,NUMERO,LINEA");
		// Saves and deletes of the line go through FRM_VENALBLIN.
		line.setProcedure("FRM_VENALBLIN");
		FieldMap f = line.getFieldMap();
		// Values follow the column order given to form(); LINEA is null so the procedure numbers
		// it, and the line is 3 units at 10 with no discounts.
		Object[] values = { 2026, "V", 1, null, "A101", 1, TODAY, 1, new BigDecimal(3), 0, BigDecimal.TEN,
			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1, "N" };
		// Relies on getColumnNames returning the columns in the order form() added them.
		String[] names = f.getColumnNames();
		for (int i = 0; i < names.length; i++)
			f.put(names[i], values[i]);
		line.update();

		assertEquals(1, f.get("LINEA"), "the line is numbered in its note");
		// Stock goes from 20 to 20 − 3 = 17; compareTo ignores the scale of the decimal.
		assertEquals(0, new BigDecimal("17").compareTo((BigDecimal) value("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='A101' AND ALMACEN=1")));
		// The note total is 3 × 10 = 30.
		assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) value("SELECT TOTALBARAN FROM VENALBARANES WHERE ANYO=2026 AND SERIE='V' AND NUMERO=1")));

		line.delete();
		// Deleting the line puts the 3 units back, giving 20.
		assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) value("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='A101' AND ALMACEN=1")));
	}

	@Test
	void stockAdjustmentLinesAreNumberedInTheirWarehouseAndDate() throws Exception
	{
		// Two inserts with the same warehouse 2, date and article and no LINEA; a highest LINEA of
		// 2 shows they were numbered 1 and 2.
		try (PreparedStatement ps = con.prepareStatement("CALL FRM_AJUSLIN ('INSERT',?)"))
		{
			for (int i = 0; i < 2; i++)
			{
				XMap row = new XMap();
				row.put("ALMACEN", 2);
				row.put("FECHA", TODAY);
				row.put("ARTICULO", "A101");
				row.put("UNIDADES", BigDecimal.ONE);
				row.put("CAJAS", 0);
				ps.setObject(1, row);
				ps.executeUpdate();
			}
		}
		assertEquals(2, ((Number) value("SELECT MAX(LINEA) FROM AJUSLIN WHERE ALMACEN=2 AND FECHA=?", TODAY)).intValue());
	}

	/** Almacén > Traspasos: a line of an article without stock control, its Cajas left empty, is deleted. */
	@Test
	void aTransferLineWithoutBoxesIsDeleted() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTAIVA,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO)"
				+ " VALUES ('S200','Portes',10,12.10,1,'1',0,0,0,4,0)");
			s.executeUpdate("INSERT INTO TRASPASOS (ANYO,NUMERO,FECHA,ALMSAL,ALMENT) VALUES (2026,7,CURRENT_DATE,1,2)");
		}
		XMap row = new XMap();
		row.put("ANYO", 2026);
		row.put("NUMERO", 7);
		row.put("LINEA", 1);
		row.put("FECHA", TODAY);
		row.put("ALMSAL", 1);
		row.put("ALMENT", 2);
		row.put("ARTICULO", "S200");
		row.put("UNIDADES", BigDecimal.ONE);
		// The same row is inserted and then deleted through FRM_TRASPLIN; it carries no CAJAS key.
		for (String action : new String[] { "INSERT", "DELETE" })
			try (PreparedStatement ps = con.prepareStatement("CALL FRM_TRASPLIN ('" + action + "',?)"))
			{
				ps.setObject(1, row);
				ps.executeUpdate();
			}
		assertNull(value("SELECT LINEA FROM TRASPLIN WHERE ANYO=2026 AND NUMERO=7"));
		// Rolls back this test's rows, together with anything else still uncommitted on con.
		con.rollback();
	}

	@Test
	void aContactFormsNewRecordStartsWithEmptyContactDataAndItsDeleteTakesTheContact() throws Exception
	{
		BaseForm client = form("CLIENTES", "CODIGO", "TIPO", "FORMAPAGO");
		client.setKeyFields("CODIGO");
		FieldMap contact = new FieldMap();
		// TIPO is fixed at C, and CODIGO is the client's own field, so the contact's key follows
		// the client code.
		contact.add("TIPO", new ConstantValueHolder("C"));
		contact.add("CODIGO", client.getFieldMap().getField("CODIGO"));
		contact.add("NOMBREF");
		contact.add("POBLACION");
		// The contact row is joined to the client on TIPO,CODIGO.
		client.addDetailTable("TIPO,CODIGO", contact, "CONTACTOS");
		client.getFieldMap().put("CODIGO", 101);
		client.getFieldMap().put("TIPO", "C");
		client.getFieldMap().put("FORMAPAGO", 1);
		contact.put("NOMBREF", "CLIENTE UNO SL");
		contact.put("POBLACION", "MADRID");
		client.update();
		// trim drops any padding the column adds.
		assertEquals("MADRID", String.valueOf(value("SELECT POBLACION FROM CONTACTOS WHERE TIPO='C' AND CODIGO=101")).trim());

		// A new record must clear the detail's fields as well as the client's.
		client.newRecord();
		assertNull(contact.get("NOMBREF"));
		assertNull(contact.get("POBLACION"));

		client.find(101);
		// Deleting the client must also remove its CONTACTOS row.
		client.delete();
		assertNull(value("SELECT CODIGO FROM CONTACTOS WHERE TIPO='C' AND CODIGO=101"));
	}

	@Test
	void aSeekLoadsTheRowThatTheCallerAlreadyHolds() throws Exception
	{
		RecordForm notes = new RecordForm();
		notes.setConnection(con);
		notes.setTable("VENALBARANES", "ANYO,SERIE,NUMERO");
		// TicketExchange.writeInvoice holds the writer's row, then seeks the note to read its total
		SQLRow held = notes.getRow();
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN) VALUES (2026,'V',9,1,CURRENT_DATE,20.86)");
		}
		// The row is inserted after getRow was taken, so held only shows 20.86 if seek loads into
		// that same SQLRow.
		notes.seek(2026, "V", 9);
		assertEquals(0, new BigDecimal("20.86").compareTo(held.getBigDecimal("TOTALBARAN")));
	}

	/** The main frame's context for a window of these tests, reduced to the connection and the rights. */
	static AppContext context() throws Exception
	{
		return context(con);
	}

	/** The same on another test's database. */
	static AppContext context(Connection con) throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		UserRights rights = UserRights.load(con, "DBA");
		// Methods named getConnection, getDatabase or database return the connection. Methods
		// returning UserRights return the loaded rights, boolean methods return false, and every
		// other method returns null.
		return (AppContext) Proxy.newProxyInstance(RecordSaveTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con
				: m.getReturnType() == UserRights.class ? rights : m.getReturnType() == boolean.class ? false : null);
	}

	/** Almacén > Artículos > Mantenimiento, tab Series / almacén: lot L1's Unidades 10 -> 12 saved is an adjustment of +2 through STOCK_ACTUALIZAR. */
	@Test
	void aLotsStockIsAdjustedThroughTheStockProcedure() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,SERTIP,PSTOCKN) VALUES ('S100','Yogur lote',0,0,1,FALSE)");
			s.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE) VALUES ('S100','L1')");
		}
		// Gives lot L1 its 10 units in warehouse 1 before the form reads it.
		try (PreparedStatement ps = con.prepareStatement("CALL STOCK_ACTUALIZAR (?,?,?,?,?,?)"))
		{
			Object[] v = { "S100", "L1", 1, new XDate(20260101), BigDecimal.TEN, 0 };
			for (int i = 0; i < v.length; i++)
				ps.setObject(i + 1, v[i]);
			ps.executeUpdate();
		}
		ArticleEditor window = new ArticleEditor(context(), new ManagementParams(con));
		// Makes the window displayable without showing it.
		window.addNotify();
		StockSeriesForm lots = window.tradePage;
		// shown returns the messages raised while the job runs; an empty list means none appeared.
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			assertTrue(window.mainPage.find("S100") && lots.find("S100", "L1", 1));
			// F. ajuste takes today as the units change.
			FormStatesTest.typeIn((TextField) lots.getFieldMap().getField("STOCKUNI"), "12");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Series en almac\u00e9n");
		}));
		// The adjustment is 12 − 10 = 2 units, stamped with today.
		assertEquals("2.00", String.valueOf(value("SELECT UNIDADES FROM AJUSLIN WHERE ARTSERIE='L1' AND FECHA=?", TODAY)));
		assertEquals("12.00", String.valueOf(value("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='S100'")));
	}

	/** Trabajos > Mantenimiento: a job saved with the notice's year but no number is saved without a notice. */
	@Test
	void aJobSavedWithHalfANoticeReferenceHasNone() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('T','TALLER',1,'V')");
		}
		JobWindow window = new JobWindow(context(), new ManagementParams(con));
		window.addNotify();
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			// The notice year is typed but no notice number is, and the saved job must have a null
			// AVIANYO.
			RecordFormFaultsTest.type((TextField) window.form.getFieldMap().getField("DEPARTAMENTO"), "T");
			RecordFormFaultsTest.type(window.form.client, 1);
			RecordFormFaultsTest.type(window.form.noticeYear, 2026);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
		}));
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TRABAJOS WHERE AVIANYO IS NULL")).intValue());
	}

	/** Almacén > Fabricación > Mantenimiento: a finished order is read, and a new line shown, without a message; the line saved is refused. */
	@Test
	void aFinishedOrderIsReadWithoutAMessage() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO FABSERIES (CODIGO,NOMBRE,ALMENT,ALMSAL) VALUES ('A','SERIE A',1,1)");
			// Order 2026/A/1 has SITUACION '2', which the message below treats as finished; it has
			// one finished-goods line.
			s.executeUpdate("INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,ALMENT,ALMSAL,FECHA) VALUES (2026,'A',1,'2',1,1,CURRENT_DATE)");
			s.executeUpdate("INSERT INTO FABRICENT (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIESTUDIO,UNIDADES,CAJAS,ALMACEN) VALUES (2026,'A',1,1,'A101',4,4,0,1)");
		}
		ManufacturingWindow window = new ManufacturingWindow(context(), new ManagementParams(con));
		window.addNotify();
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Primero");
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Acabados");
		}));
		// Saving the new line must be refused with this one message and leave FABRICENT with its
		// single row.
		assertEquals(List.of("Error: La fabricaci\u00f3n est\u00e1 finalizada."), FormStatesTest.shown(() -> {
			window.linesPanel.getFieldMap().put("ARTICULO", (Object) "A101");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Acabados");
		}));
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM FABRICENT")).intValue());
	}

	/** Trabajos > Mantenimiento: the only job of a notice saved Finalizado asks whether to finish the notice; Sí finishes it. */
	@Test
	void theNoticeOfItsOnlyJobFinishedIsFinishedOnYes() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('N','NORTE',1,'V')");
			s.executeUpdate("INSERT INTO AVISOS (ANYO,NUMERO,SITUACION,FECHA,CLIENTE,DEPARTAMENTO) VALUES (2026,5,'2',CURRENT_DATE,1,'N')");
			// Job 2026/N/1 is the only job tied to notice 2026/5, which has SITUACION '2'.
			s.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION,FORMAPAGO,CAMBIO,TOTALMAT,TOTALMOB,AVIANYO,AVINUMERO,DESCRIP)"
				+ " VALUES (2026,'N',1,1,CURRENT_DATE,'1',1,1,0,0,2026,5,'Caldera')");
		}
		JobWindow window = new JobWindow(context(), new ManagementParams(con));
		window.addNotify();
		RecordFormFaultsTest.onEdt(() -> {
			assertTrue(window.form.find(2026, "N", 1));
			DocumentWindowsTest.click(window.form.status, "Finalizado");
		});
		// Posted with later because the save raises two confirmations, which the next two steps
		// answer in order.
		DialogHookJoinsTest.later(() -> DocumentWindowsTest.click(window.recordBar, "Guardar"));
		DialogHookJoinsTest.when("Atenci\u00f3n", d -> DialogHookJoinsTest.button(d, "S\u00ed").doClick());
		DialogHookJoinsTest.when("Trabajos", d -> DialogHookJoinsTest.button(d, "S\u00ed").doClick());
		// An empty job on the event thread, so the check runs after the events queued before it.
		RecordFormFaultsTest.onEdt(() -> { });
		// Sí in both dialogs leaves the notice with SITUACION '3'.
		assertEquals("3", String.valueOf(value("SELECT SITUACION FROM AVISOS WHERE NUMERO=5")).trim());
	}

	/** Ventas > Presupuestos > Mantenimiento: a quote deleted takes its lines, and a new quote of its key starts with none. */
	@Test
	void aDeletedQuoteTakesItsLines() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,CLIENTE,MONEDA,FECHA,TOTAL) VALUES (2026,'Q1',2,1,1,CURRENT_DATE,20)");
			s.executeUpdate("INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO) VALUES (2026,'Q1',2,1,'A101',2,10)");
		}
		QuoteBasePanel window = new QuoteBasePanel(context(), new ManagementParams(con));
		// Loads the panel's starting values before the quote is looked up.
		window.showInitialValues();
		RecordFormFaultsTest.onEdt(() -> {
			assertTrue(window.budgetForm.find(2026, "Q1", 2));
			window.budgetForm.delete();
		});
		try (Statement s = con.createStatement())
		{
			// A fresh header with the deleted quote's key must find no lines left over.
			s.executeUpdate("INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,CLIENTE,MONEDA,FECHA,TOTAL) VALUES (2026,'Q1',2,1,1,CURRENT_DATE,0)");
		}
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM PRESUPLIN WHERE ANYO=2026 AND SERIE='Q1' AND NUMERO=2")).intValue());
	}

	/** Compras > Ofertas > Mantenimiento: the offer deleted goes through its procedure (OfferToOrder), which takes its lines. */
	@Test
	void aDeletedPurchaseOfferTakesItsLines() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO COMOFERTAS (ANYO,NUMERO,PROVEEDOR,FECHA,TOTAL,SITUACION) VALUES (2026,7,1,CURRENT_DATE,40,'0')");
			s.executeUpdate("INSERT INTO COMOFERLIN (ANYO,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO) VALUES (2026,7,1,'A101',8,5)");
		}
		PurchaseOfferWindow window = new PurchaseOfferWindow(context(), new ManagementParams(con));
		window.addNotify();
		RecordFormFaultsTest.onEdt(() -> {
			assertTrue(window.header.find(2026, 7));
			window.header.delete();
		});
		// Both the offer and its lines are gone after the delete.
		assertNull(value("SELECT ANYO FROM COMOFERTAS WHERE NUMERO=7"));
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM COMOFERLIN WHERE ANYO=2026 AND NUMERO=7")).intValue());
	}

	/** Almacén > Fabricación > Mantenimiento: an order saved Finalizada stores today as its end date (its save listener runs before the write). */
	@Test
	void aFinishedOrderSavedStoresItsEndDate() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO FABSERIES (CODIGO,NOMBRE,ALMENT,ALMSAL) VALUES ('B','SERIE B',1,1)");
			// Order 2026/B/1 starts with SITUACION '1' and no FECHAFIN.
			s.executeUpdate("INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,ALMENT,ALMSAL,FECHA) VALUES (2026,'B',1,'1',1,1,CURRENT_DATE)");
		}
		ManufacturingWindow window = new ManufacturingWindow(context(), new ManagementParams(con));
		window.addNotify();
		RecordFormFaultsTest.onEdt(() -> {
			assertTrue(window.headerPanel.find(2026, "B", 1));
			// Status '2' is then saved; update must store today's date in FECHAFIN.
			window.headerPanel.status.setObject("2");
			window.headerPanel.update();
		});
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM FABRICACION WHERE SERIE='B' AND FECHAFIN=CURRENT_DATE")).intValue());
	}
}
