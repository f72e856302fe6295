/*
 * Checks record forms and database procedures against one database built in a temporary directory
 * and opened once for the whole class. The static connection and the seeded article F1, series A
 * and production order A/1 are shared, so rows one test writes stay there for the others.
 * breakDown seeds articles and breakdowns, adds an order with one line and runs FRM_FABRICACION on
 * it, and its tests then read the raw-material lines in FABRICSAL. The other tests build forms
 * directly, or start the whole application when a display exists, and check the message a refused
 * save gives and what reaches the tables.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** Record forms: line procedures keep their rules, required fields are asked for as the forms declare them. */
class FormRulesTest
{
	@TempDir
	static Path dir;
	/**
	 * Opened once and shared by every test; tests that use RecordSaveTest helpers hand it over
	 * through RecordSaveTest.con first.
	 */
	static Connection con;
	/**
	 * Taken once when the class loads, so every line built with it carries the same value.
	 */
	static final XDate TODAY = new XDate();

	@BeforeAll
	static void database() throws Exception
	{
		// Set before the database is created or opened, so anything that reads bd4.data during
		// those calls finds the temporary directory.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		// Registered before any form or CALL runs FRM_FABRICENT or FRM_FABRICACION.
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = con.createStatement())
		{
			// F1 is the finished article of both the line test and the first breakdown, and its
			// stock in warehouse 1 is what stock() reads.
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,PSTOCKN) VALUES ('F1','Mesa',1,'1',0,0,0,FALSE)");
			s.executeUpdate("INSERT INTO FABSERIES (CODIGO,NOMBRE,ALMENT,ALMSAL,AUTOMATICA) VALUES ('A','Serie A',1,1,FALSE)");
			// Order A/1 takes the line of the line test; breakDown uses numbers 2 to 4, so its
			// orders never meet this one.
			s.executeUpdate("INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,ALMENT,ALMSAL,FECHA) VALUES (2026,'A',1,'0',1,1,CURRENT_DATE)");
		}
		// Commits the seed rows before any test runs.
		con.commit();
	}

	/**
	 * Returns F1's STOCKUNI in warehouse 1. Callers compare it with compareTo because the stored
	 * scale can differ from that of new BigDecimal(4).
	 */
	static BigDecimal stock() throws Exception
	{
		return (BigDecimal) RecordSaveTest.value("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='F1' AND ALMACEN=1");
	}

	@Test
	void aProductionLineMovesStockWhenAddedAndWhenChanged() throws Exception
	{
		// The helper reads its connection from this static field, which other test classes also
		// set, so it is pointed here before form() is called.
		RecordSaveTest.con = con;
		// The values below go in by position over getColumnNames(), so their order must follow
		// these columns: LINEA null, UNIESTUDIO 0, UNIDADES 4, CAJAS 0, ALMACEN 1.
		BaseForm line = RecordSaveTest.form("FABRICENT", "ANYO", "SERIE", "NUMERO", "LINEA", "FECHA", "ARTICULO", "UNIESTUDIO", "UNIDADES", "CAJAS", "ALMACEN");
		line.setKeyFields("ANYO,SERIE,NUMERO,LINEA");
		// The procedure runs on each save, and it is what moves the stock checked below.
		line.setProcedure("FRM_FABRICENT");
		FieldMap f = line.getFieldMap();
		Object[] values = { 2026, "A", 1, null, TODAY, "F1", BigDecimal.ZERO, new BigDecimal(4), 0, 1 };
		for (int i = 0; i < values.length; i++)
			f.put(f.getColumnNames()[i], values[i]);
		// The first update writes a new line, which enters 4 units into warehouse 1.
		line.update();
		assertEquals(0, new BigDecimal(4).compareTo(stock()), "the new line enters its units");

		// Raised from 4 to 6 units, the line must move only the difference of 2, so the stock
		// reads 6 and not 10.
		f.put("UNIDADES", new BigDecimal(6));
		line.update();
		assertEquals(0, new BigDecimal(6).compareTo(stock()), "the changed line moves the difference");
	}

	/** The articles and breakdowns given, an order in study with one line of the article (1 study unit, 1 unit), and Fabricación's Acción on it. */
	static void breakDown(int number, String article, String... rows) throws Exception
	{
		// The row statements run before the order and its line are inserted, so the procedure sees
		// the articles, the breakdowns and any series change.
		RecordSaveTest.con = con;
		try (Statement s = con.createStatement())
		{
			for (String sql : rows)
				s.execute(sql);
			s.execute("INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,ALMENT,ALMSAL,FECHA) VALUES (2026,'A'," + number + ",'0',1,1,CURRENT_DATE)");
			s.execute("INSERT INTO FABRICENT (ANYO,SERIE,NUMERO,LINEA,FECHA,ARTICULO,UNIESTUDIO,UNIDADES,CAJAS,ALMACEN) VALUES (2026,'A'," + number + ",1,CURRENT_DATE,'" + article + "',1,1,0,1)");
			// The ARTICDESGL action on the order just written produces the FABRICSAL rows that the
			// tests then look up by NUMERO.
			s.execute("CALL FRM_FABRICACION ('ARTICDESGL',2026,'A'," + number + ")");
		}
	}

	/** Almacén > Fabricación > Mantenimiento, Acción on an order in study: two sub-assemblies without stock control sharing one break down into its raw material twice. */
	@Test
	void aSubAssemblySharedBySiblingsIsBrokenDownForEach() throws Exception
	{
		// F1 needs SA and SB; each of them needs one SC, and each SC needs 2 of R1, so SC counts
		// once per parent and gives 2 + 2 = 4. F1 comes from the class setup, so only SA, SB, SC
		// and R1 are inserted here.
		breakDown(2, "F1",
			"INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('SA','Tablero',1),('SB','Patas',1),('SC','Kit',1)",
			"INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,PSTOCKN) VALUES ('R1','Tornillo',1,TRUE)",
			"INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES,CAJAS) VALUES ('F1','SA',1,0),('F1','SB',1,0),('SA','SC',1,0),('SB','SC',1,0),('SC','R1',2,0)");
		// The decimal column prints with two places, so the expected text is 4.00.
		assertEquals("4.00", String.valueOf(RecordSaveTest.value("SELECT UNIDADES FROM FABRICSAL WHERE NUMERO=2 AND ARTICULO='R1'")));
	}

	/** Almacén > Fabricación > Mantenimiento, Acción on an order in study: a raw material reached through two sub-assemblies adds up its study units too. */
	@Test
	void aRawMaterialOfTwoSubAssembliesAddsUpItsStudyUnits() throws Exception
	{
		// R2 is reached 2 times through SD and 3 times through SE, so its study units add up to 5.
		breakDown(3, "F9",
			"INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,PSTOCKN) VALUES ('F9','Silla',1,FALSE),('R2','Tornillo',1,TRUE)",
			"INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('SD','Asiento',1),('SE','Respaldo',1)",
			"INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES,CAJAS) VALUES ('F9','SD',1,0),('F9','SE',1,0),('SD','R2',2,0),('SE','R2',3,0)");
		assertEquals("5.00", String.valueOf(RecordSaveTest.value("SELECT UNIESTUDIO FROM FABRICSAL WHERE NUMERO=3 AND ARTICULO='R2'")));
	}

	/** Almacén > Fabricación > Mantenimiento on an order of an automatic series: each raw material line keeps the finished line it comes from. */
	@Test
	void anAutomaticSeriesLinksTheRawMaterialsToTheirFinishedLine() throws Exception
	{
		try
		{
			// The series change is one of breakDown's rows, so the order is created and broken
			// down while A is automatic.
			breakDown(4, "F8",
				"UPDATE FABSERIES SET AUTOMATICA=TRUE WHERE CODIGO='A'",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,PSTOCKN) VALUES ('F8','Banco',1,FALSE),('R3','Tornillo',1,TRUE)",
				"INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES,CAJAS) VALUES ('F8','R3',4,0)");
			// 1 is the LINEA of the single finished line that breakDown inserts. Comparing with an
			// int needs the column to come back as an Integer.
			assertEquals(1, RecordSaveTest.value("SELECT ENTLINEA FROM FABRICSAL WHERE NUMERO=4 AND ARTICULO='R3'"));
		}
		finally
		{
			// Runs even when the assertion fails, so later tests find series A non-automatic
			// again.
			try (Statement s = con.createStatement())
			{
				s.execute("UPDATE FABSERIES SET AUTOMATICA=FALSE WHERE CODIGO='A'");
			}
		}
	}

	@Test
	void aDisabledRequiredFieldIsNotAskedFor() throws Exception
	{
		FormSupport form = new FormSupport(null, null);
		TextField card = new TextField(4);
		form.require(card, "Tarjeta");
		// Empty and enabled, the field fails validation; disabled, the same empty field passes.
		assertThrows(ValidationException.class, form::validate);
		card.setEnabled(false);
		form.validate();
	}

	@Test
	void anEmptyCodeOfAFormOnFormPanel2IsAskedForAndNothingIsWritten() throws Exception
	{
		// Tablas > Tipos de portes (ShippingTypesFrame): "Código:" starts the first row, a row follows.
		BaseForm form = new BaseForm(null, "TPORTES", "Tipos de portes");
		// The form gets its connection through this supplier, which returns the shared one.
		form.formSupport.connection = () -> con;
		NumberField code = new NumberField(2);
		TextField name = new TextField(30);
		form.getRecord().bindField("CODIGO", code);
		form.getRecord().bindField("NOMBRE", name);
		form.setKeyFields("CODIGO");
		FormPanel2 p = new FormPanel2();
		p.addLabeled("Código:", code);
		// Only the name carries the required icon, yet the code is still asked for, and the
		// expected message names it by its label.
		p.addLabeledWithIcon("Nombre:", name, AppIcons.REQUIRED);
		// The name is filled so that the empty code is the only gap.
		name.setText("Sin codigo");
		RecordSaveTest.con = con;
		// Counted before and after the refused update, to show that no row was written.
		Object before = RecordSaveTest.value("SELECT COUNT(*) FROM TPORTES");
		assertEquals("Falta Código.", assertThrows(ValidationException.class, form::update).getMessage());
		assertEquals(before, RecordSaveTest.value("SELECT COUNT(*) FROM TPORTES"));
	}

	@Test
	void anEmptyAdjustmentTypeCodeIsAskedFor() throws Exception
	{
		// Almacén > Ajustes > Tipos, Nuevo: AdjustmentTypeEditor's rule on type 1 reads the code before the key check.
		AppContext context = (AppContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppContext.class }, (p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con : null);
		BaseForm editor = new AdjustmentTypeList(context).getForms().get(0);
		// Only the name is set, so the editor's rule meets an empty code.
		editor.getFieldMap().put("NOMBRE", "Sin codigo");
		assertEquals("Falta Código.", assertThrows(ValidationException.class, editor::update).getMessage());
	}

	@Test
	void aStoredQuoteKeepsItsOwnPaymentFormWhenItsClientIsRead() throws Exception
	{
		// BudgetForm: the client's FORMAPAGO goes through a default over a chain over the quote's field, for a new quote only.
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PRESUPSERIES (CODIGO,NOMBRE) VALUES ('Q1','Presupuestos')");
			// Quote Q1/1 is stored with FORMAPAGO 2, which the form must keep once the quote is
			// read.
			s.executeUpdate("INSERT INTO PRESUPUESTOS (FORMAPAGO,ANYO,SERIE,NUMERO,MONEDA,CLIENTE,FECHA,FECHAPRES,TOTAL,TOTALMOB) VALUES (2,2026,'Q1',1,1,1,CURRENT_DATE,CURRENT_DATE,0,0)");
		}
		con.commit();
		RecordSaveTest.con = con;
		BaseForm form = RecordSaveTest.form("PRESUPUESTOS", "ANYO", "SERIE", "NUMERO", "CLIENTE");
		form.setKeyFields("ANYO,SERIE,NUMERO");
		NumberField payment = new NumberField(2);
		form.getFieldMap().bind("FORMAPAGO", payment);
		FieldMap client = new FieldMap();
		client.put("CODIGO", form.getFieldMap().getField("CLIENTE"));
		// The client's FORMAPAGO reaches the quote's payment field through these holders, which
		// must leave a stored quote's value alone.
		client.put("FORMAPAGO", new lib.util.DefaultChainedValueHolder(new lib.util.ChainedValueHolder(payment)));
		form.addLookup("CODIGO", client, "CLIENTES");
		// Reading the stored quote also reads its client through the lookup, and payment must
		// still show 2.
		form.seek(2026, "Q1", 1);
		assertEquals(2, ((Number) payment.getObject()).intValue());
	}

	@Test
	void aNewQuoteOffersTheQuotesSeries() throws Exception
	{
		// Ventas > Presupuestos > Mantenimiento, Nuevo: the series is PARVENTAS.PRESUPSERIE, not the purchase invoices' PARCOMPRAS.FACSERIE.
		try (Statement s = con.createStatement())
		{
			// The two parameters get different series, Q2 and C, so the series offered shows which
			// one the form read.
			s.executeUpdate("UPDATE PARVENTAS SET PRESUPSERIE='Q2' WHERE CODIGO=1");
			s.executeUpdate("UPDATE PARCOMPRAS SET FACSERIE='C' WHERE CODIGO=1");
		}
		con.commit();
		UserRights rights = UserRights.load(con, "DBA");
		// The same proxy as before, which also returns the loaded rights for any method whose
		// return type is UserRights.
		AppContext context = (AppContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con : m.getReturnType() == UserRights.class ? rights : null);
		QuoteBasePanel window = new QuoteBasePanel(context, new ManagementParams(con));
		window.budgetForm.newRecord();
		assertEquals("Q2", window.budgetForm.series.getObject());
	}

	@Test
	void aClientsArticleReferenceClickedIsShownAndSavedOntoItsRow() throws Exception
	{
		// Clientes > Referencias de artículos: CLIREFART names no key but its order CLIENTE,ARTICULO, which keys its rows.
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,PSTOCKN) VALUES ('F2','Silla',1,'1',0,0,0,FALSE)");
			s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
			s.executeUpdate("INSERT INTO CLIREFART (CLIENTE,ARTICULO,REFERENCIA) VALUES (7,'F1','R1'),(7,'F2','R2')");
		}
		con.commit();
		AppContext context = (AppContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppContext.class }, (p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con : null);
		// A one-element array, so that the lambda running on the event thread can hand the window
		// back out.
		ClientWindow[] w = { null };
		// Built and driven on the event thread, as Swing components expect.
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = new ClientWindow(context, new ManagementParams(con).getEnvironment());
			w[0].clientList.find(7);
			// Row 1 is the second row, which is F2's when rows follow CLIENTE,ARTICULO.
			w[0].articleReferences.formSupport.grid.grid.setRowSelectionInterval(1, 1);
			assertEquals("F2", w[0].articleReferences.getFieldMap().get("ARTICULO"));
			w[0].articleReferences.getFieldMap().put("REFERENCIA", "R2B");
			w[0].articleReferences.update();
		});
		RecordSaveTest.con = con;
		// F2's reference has changed and there are still two rows, so the save updated the clicked
		// row instead of adding one.
		assertEquals("R2B", RecordSaveTest.value("SELECT REFERENCIA FROM CLIREFART WHERE CLIENTE=7 AND ARTICULO='F2'"));
		assertEquals(2, ((Number) RecordSaveTest.value("SELECT COUNT(*) FROM CLIREFART WHERE CLIENTE=7")).intValue());
	}

	@Test
	void aFollowUpOfANoticeNotYetSavedIsRefusedAndWritesNothing() throws Exception
	{
		// Trabajos > Avisos > Mantenimiento: AVISOSLIN takes the notice's key, which a new notice does not have until it is saved.
		try (Statement s = con.createStatement())
		{
			// Department T and operator 1 are the codes that the notice and its follow-up type in.
			s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('T','TALLER',1,'V')");
			s.executeUpdate("INSERT INTO OPERARIOS (CODIGO,NOMBRE,ACTIVO) VALUES (1,'Pepe',TRUE)");
		}
		con.commit();
		RecordSaveTest.con = con;
		// Skipped without a display because the whole application is started; the seed rows are
		// already committed.
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		// Starts the application against localhost/gest as DBA, then waits until its main frame is
		// visible.
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
		try
		{
			AvisosWindow[] opened = { null };
			// Opened on the event thread; the array carries the window back out.
			RecordFormFaultsTest.onEdt(() -> opened[0] = (AvisosWindow) frame.openModule("AVISOS"));
			AvisosWindow window = opened[0];
			FieldMap notice = window.avisosEditor.getFieldMap();
			FieldMap line = window.followUp.getFieldMap();
			// The same steps run twice, once before the notice is saved and once after.
			RecordFormFaultsTest.Job followUp = () -> {
				DocumentWindowsTest.click(window.recordBar, "Nuevo: Seguimiento");
				RecordFormFaultsTest.type((TextField) line.getField("OPERARIO"), 1);
				line.put("OBSERV", "Primera llamada");
				DocumentWindowsTest.click(window.recordBar, "Guardar: Seguimiento");
			};
			// With notice 8 typed but not saved, saving its follow-up must raise exactly this one
			// error dialog.
			assertEquals(List.of("Error: Guarde primero el registro principal."), FormStatesTest.shown(() -> {
				DocumentWindowsTest.click(window.recordBar, "Nuevo");
				RecordFormFaultsTest.type(window.avisosEditor.number, 8);
				RecordFormFaultsTest.type((TextField) notice.getField("CLIENTE"), 1);
				RecordFormFaultsTest.type((TextField) notice.getField("DEPARTAMENTO"), "T");
				followUp.run();
			}));
			// The refused follow-up left AVISOSLIN empty.
			assertEquals(0, ((Number) RecordSaveTest.value("SELECT COUNT(*) FROM AVISOSLIN")).intValue());
			// The notice saved, its follow-up saves under its key and marks it read.
			assertEquals(List.of(), FormStatesTest.shown(() -> {
				DocumentWindowsTest.click(window.recordBar, "Guardar");
				followUp.run();
			}));
			// After Guardar, the follow-up is stored under notice 2026/8. SITUACION is trimmed
			// because the column may come back padded.
			assertEquals(1, ((Number) RecordSaveTest.value("SELECT COUNT(*) FROM AVISOSLIN WHERE ANYO=2026 AND NUMERO=8")).intValue());
			assertEquals("1", String.valueOf(RecordSaveTest.value("SELECT SITUACION FROM AVISOS WHERE ANYO=2026 AND NUMERO=8")).trim());
		}
		finally
		{
			// Disposed on the event thread and waited for, so the frame is closed even when an
			// assertion fails.
			java.awt.EventQueue.invokeAndWait(frame::dispose);
		}
	}
}
