/*
 * Calls the stored procedures behind the job menu through JDBC and, in the tests that need a
 * display, drives the main window itself. The database is created afresh for each test in its own
 * temporary directory. Setup inserts departments T and M, operator 1 and job 2026/T/1, which has
 * two material lines (3 × 10 and 2 × 5, total 40) and one labour line (2 hours at 40, total 80).
 * The tests pass procedure arguments through call and array, and use query to turn a result into
 * one string compared whole. Tests that start the application commit first, so that its own
 * connection sees the inserted rows.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** The job's Menú: the procedures that Crear prefactura, Duplicar trabajo and Cambiar departamento call, on a job with material and labour lines; a job made from a notice; a job's Imprimir; a creditor's VAT record opened on its key. */
class JobMenuTest
{
	/**
	 * An instance field, so JUnit gives each test its own directory, and so its own database.
	 */
	@TempDir
	Path dir;
	/**
	 * Opened again by each setup and not closed in this class.
	 */
	Connection db;

	@BeforeEach
	void job() throws Exception
	{
		// Set before create, so the new database is made under this test's directory.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = db.createStatement())
		{
			// The job's TOTALMAT 40 and TOTALMOB 80 are written directly and match its lines: 30 +
			// 10 and 2 × 40.
			for (String sql : new String[] {
				"INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('T','TALLER',1,'V')",
				"INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('M','MONTAJES',1,'V')",
				"INSERT INTO OPERARIOS (CODIGO,TIPO,ACTIVO) VALUES (1,'O',TRUE)",
				"INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION,CAMBIO,TOTALMAT,TOTALMOB) VALUES (2026,'T',1,1,DATE '2026-12-13','1',1,40,80)",
				"INSERT INTO TRABAMAT (ANYO,DEPARTAMENTO,NUMERO,LINEA,FECHA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,ALMACEN,CLIENTE,CAJAS,INVISIBLE) VALUES (2026,'T',1,1,DATE '2026-12-13','1',3,10,0,1,1,0,FALSE)",
				"INSERT INTO TRABAMAT (ANYO,DEPARTAMENTO,NUMERO,LINEA,FECHA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,ALMACEN,CLIENTE,CAJAS,INVISIBLE) VALUES (2026,'T',1,2,DATE '2026-12-13','1',2,5,0,1,1,0,FALSE)",
				"INSERT INTO TRABAMOB (ANYO,DEPARTAMENTO,NUMERO,LINEA,FECHA,OPERARIO,HORAS,PRECIO,DESCUENTO,FESTIVO) VALUES (2026,'T',1,1,DATE '2026-12-13',1,2,40,0,FALSE)" })
				s.executeUpdate(sql);
		}
	}

	/**
	 * Keeps the values in the given order; the procedures receive them as one argument.
	 */
	private static XArray array(Object... values)
	{
		XArray a = new XArray();
		for (Object v : values)
			a.add(v);
		return a;
	}

	/**
	 * Each value is bound to the placeholder of the same position, starting at 1; setObject leaves
	 * its SQL type to the driver, based on the value's Java class.
	 */
	private void call(String sql, Object... args) throws SQLException
	{
		try (PreparedStatement st = db.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			st.execute();
		}
	}

	/**
	 * Columns of a row are joined by a space and rows by "; ". Nulls are appended as "null". A
	 * BigDecimal loses its trailing zeros and is printed plain, so rows (T,1,40.00,80.00) and
	 * (M,1,40.00,80.00) give "T 1 40 80; M 1 40 80".
	 */
	private String query(String sql) throws SQLException
	{
		StringBuilder b = new StringBuilder();
		try (Statement s = db.createStatement(); ResultSet r = s.executeQuery(sql))
		{
			while (r.next())
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
				{
					Object v = r.getObject(i);
					// A row's first column is prefixed with "; " only when something has already
					// been written, so the first row has no separator.
					b.append(i > 1 ? " " : b.length() > 0 ? "; " : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
				}
		}
		return b.toString();
	}

	/** Crear prefactura (JobForm.runPrefacturaAction) writes the job's PREFACTURA and the pre-invoice's totals; Borrar prefactura clears them. */
	@Test
	void aPreInvoiceMarksItsJob() throws Exception
	{
		// The job's key as year, department and number; the expected PREFACMAT 40 and PREFACMOB 80
		// equal the job's totals.
		call("CALL FRM_TRABAJOS (?,?)", "CREAR PREFACTURA", array(2026, "T", 1));
		assertEquals("X 40 80", query("SELECT PREFACTURA,PREFACMAT,PREFACMOB FROM TRABAJOS"));
		call("CALL FRM_TRABAJOS (?,?)", "BORRAR PREFACTURA", array(2026, "T", 1));
		// Cleared columns come back as SQL nulls, which query writes as "null".
		assertEquals("null null null", query("SELECT PREFACTURA,PREFACMAT,PREFACMOB FROM TRABAJOS"));
	}

	/** Duplicar trabajo (DuplicateJobDialog) copies the lines under the copy, whose totals add up, and leaves the original as it was. */
	@Test
	void aCopysLinesGoUnderTheCopy() throws Exception
	{
		// The key of the job to copy is followed by the copy's department M and its date; DESC in
		// the first query lists T before M.
		call("CALL FRM_TRABAJOS (?,?)", "DUPLICAR", array(2026, "T", 1, "M", new XDate(20261214)));
		assertEquals("T 1 40 80; M 1 40 80", query("SELECT DEPARTAMENTO,NUMERO,TOTALMAT,TOTALMOB FROM TRABAJOS ORDER BY DEPARTAMENTO DESC"));
		assertEquals("M 2; T 2", query("SELECT DEPARTAMENTO,COUNT(*) FROM TRABAMAT GROUP BY DEPARTAMENTO ORDER BY DEPARTAMENTO"));
		assertEquals("M 1; T 1", query("SELECT DEPARTAMENTO,COUNT(*) FROM TRABAMOB GROUP BY DEPARTAMENTO ORDER BY DEPARTAMENTO"));
	}

	/** A material line with empty Cajas (a text line) can be deleted: its reversal keeps the boxes empty. */
	@Test
	void aLineWithEmptyBoxesIsDeleted() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			// CAJAS is not given, so it is null; the line's amount is 1 × 4.
			s.executeUpdate("INSERT INTO TRABAMAT (ANYO,DEPARTAMENTO,NUMERO,LINEA,FECHA,NOMBRE,UNIDADES,PRECIO,DESCUENTO,ALMACEN,CLIENTE,INVISIBLE) VALUES (2026,'T',1,3,DATE '2026-12-13','PORTES',1,4,0,1,1,FALSE)");
		}
		// The line's full key; the delete procedure receives the map as its second argument.
		lib.util.XMap line = new lib.util.XMap();
		line.put("ANYO", 2026);
		line.put("DEPARTAMENTO", "T");
		line.put("NUMERO", 1);
		line.put("LINEA", 3);
		call("CALL FRM_TRABAMAT (?,?)", "DELETE", line);
		assertEquals("2 36", query("SELECT COUNT(*),MAX(T.TOTALMAT) FROM TRABAMAT,TRABAJOS T"));
	}

	/** Cambiar departamento del trabajo (ChangeDepartmentDialog) moves the job's lines with its new key. */
	@Test
	void aDepartmentChangeMovesTheLines() throws Exception
	{
		// Year, old department, number and new department, in that order; the job keeps number 1
		// and its lines keep theirs.
		call("CALL TRABAJOS_CAMBIAR_DPTO (?,?,?,?)", 2026, "T", 1, "M");
		assertEquals("M 1", query("SELECT DEPARTAMENTO,NUMERO FROM TRABAJOS"));
		assertEquals("M 1 1; M 1 2", query("SELECT DEPARTAMENTO,NUMERO,LINEA FROM TRABAMAT ORDER BY LINEA"));
		assertEquals("M 1 1", query("SELECT DEPARTAMENTO,NUMERO,LINEA FROM TRABAMOB"));
	}

	/** Avisos > Mantenimiento: Nuevo trabajo (NewJobDialog) makes a job of the notice that saves, and the notice's Trabajos tab opens it (JobsPage.e). */
	@Test
	void aJobMadeFromItsNoticeOpensFromTheNotice() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		try (Statement s = db.createStatement())
		{
			// Notice 2026/5 of client 1 for department T, whose text must reach the job made from
			// it.
			s.executeUpdate("INSERT INTO AVISOS (ANYO,NUMERO,SITUACION,FECHA,CLIENTE,DEPARTAMENTO,OBSERV) VALUES (2026,5,'0',DATE '2026-12-13',1,'T','Cambiar la persiana')");
		}
		if (!db.getAutoCommit())
			db.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
		try
		{
			AvisosWindow[] notice = { null };
			// Actions in the lambda that raise errors show up in the list returned, which must be
			// empty.
			List<String> errors = RecordMenusTest.errorsOf(() -> {
				notice[0] = (AvisosWindow) frame.openModule("AVISOS");
				assertTrue(notice[0].avisosEditor.find(2026, 5));
				NewJobDialog dialog = new NewJobDialog(notice[0]);
				dialog.date.setObject(new XDate(20261214));
				dialog.notes.setObject("Cambiar la persiana");
				dialog.accept();
				// The job window that accepting the dialog opened; saving it writes the job.
				JobWindow job = (JobWindow) frame.get("TRABAJOS");
				job.form.save();
				job.dispose();
			});
			assertEquals(List.of(), errors);
			// Number 2 follows job T/1 of the setup; the job carries client 1, payment method 1
			// and notice 2026/5 as AVIANYO and AVINUMERO.
			assertEquals("T 2 1 1 2026 5 Cambiar la persiana", query("SELECT DEPARTAMENTO,NUMERO,CLIENTE,FORMAPAGO,AVIANYO,AVINUMERO,OBSERV FROM TRABAJOS WHERE AVINUMERO IS NOT NULL"));
			RecordFormFaultsTest.onEdt(() -> {
				assertTrue(notice[0].avisosEditor.find(2026, 5));
				// The notice's jobs grid lists the one job made from it, which openFromRecord must
				// open on key T/2.
				notice[0].jobs.getGrid().selectFirst();
				notice[0].jobs.openFromRecord();
				JobWindow job = (JobWindow) frame.get("TRABAJOS");
				assertEquals(List.of("T", 2), List.of(job.form.department.getObject(), job.form.number.getObject()));
			});
		}
		finally
		{
			java.awt.EventQueue.invokeAndWait(frame::dispose);
		}
	}

	/** The job's sheet (INF_TRABAJOSPRN) with a format that prints the series: a material line whose series has no row prints, without it. */
	@Test
	void aMaterialLineWhoseSeriesHasNoRowIsPrinted() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO FORTRABAJOS (CODIGO,NOMBRE,TIPO,ARTSERIE,XARTSERIE) VALUES (1,'Trabajo','N','Serie',TRUE)");
			s.executeUpdate("UPDATE TRABAMAT SET ARTSERIE='S-404' WHERE LINEA=2");
		}
		StringBuilder lines = new StringBuilder();
		// Year, department, number and format, in that order.
		try (PreparedStatement st = db.prepareStatement("CALL INF_TRABAJOSPRN (?,?,?,?)"))
		{
			st.setInt(1, 2026);
			st.setString(2, "T");
			st.setInt(3, 1);
			st.setInt(4, 1);
			try (ResultSet r = st.executeQuery())
			{
				while (r.next())
					if (r.getString("ARTICULO") != null)
						lines.append(r.getString("CONCEPTO")).append(';');
			}
		}
		// split drops the empty string after the trailing ';', so "a;b;" gives 2.
		assertEquals(2, lines.toString().split(";").length, lines.toString());
		assertTrue(!lines.toString().contains("S-404"), lines.toString());
	}

	/**
	 * Trabajos > Mantenimiento: Imprimir of a new job opens nothing; of job T/1 it opens 'Trabajos - Imprimir' on that job's key,
	 * where Nº copias 1 typed after format 1 (no copies of its own) shows the sheet and its copy.
	 */
	@Test
	void aJobsImprimirOpensItsPrintOnThatJob() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		try (Statement s = db.createStatement())
		{
			// Format 1 asks for no copies of its own (NUMCOPIAS 0).
			s.executeUpdate("INSERT INTO FORTRABAJOS (CODIGO,NOMBRE,TIPO,TRABAJO,FECHA,TOTAL,LOGOTIPO,MEMBRETE,NUMCOPIAS) VALUES (1,'Trabajo','N','Trabajo','Fecha','Total',1,1,0)");
		}
		if (!db.getAutoCommit())
			db.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
		try
		{
			JobWindow[] job = { null };
			RecordFormFaultsTest.onEdt(() -> {
				job[0] = (JobWindow) frame.openModule("TRABAJOS");
				// Imprimir on the module just opened, which has no job shown, must open no print
				// dialog.
				DocumentWindowsTest.click(job[0].recordBar, "Imprimir");
			});
			RecordFormFaultsTest.onEdt(() -> assertNull(StartTest.visible(PrintJobCriteria.class, d -> true)));
			RecordFormFaultsTest.onEdt(() -> assertTrue(job[0].form.find(2026, "T", 1)));
			// invokeLater, so the test thread stays free to find the dialog and act on it while it
			// is open.
			java.awt.EventQueue.invokeLater(() -> DocumentWindowsTest.click(job[0].recordBar, "Imprimir"));
			PrintJobCriteria dialog = StartTest.waitFor(() -> StartTest.visible(PrintJobCriteria.class, d -> true));
			FieldMap options = dialog.getFilterMap();
			// The dialog's options start on job T/1's key and on format 1.
			assertEquals(List.of(2026, "T", 1, 1), List.of(options.get("ANYO"), options.get("DEPARTAMENTO"), options.get("NUMERO"), options.get("FORMATO")));
			RecordFormFaultsTest.onEdt(() -> {
				// One copy typed here, with the preview as destination, must give two pages: the
				// sheet and its copy.
				options.put("NUMCOPIAS", (Object) 1);
				dialog.owner.setDestination(ReportBase.SCREEN);
			});
			java.awt.EventQueue.invokeLater(() -> DocumentWindowsTest.click(dialog.getRootPane(), "Aceptar"));
			ReportPreview preview = StartTest.waitFor(() -> StartTest.visible(ReportPreview.class, p -> true));
			assertTrue(StartTest.labels(preview).contains("Página 1 de 2"), StartTest.labels(preview).toString());
			java.awt.EventQueue.invokeAndWait(preview::dispose);
			java.awt.EventQueue.invokeAndWait(dialog::dispose);
		}
		finally
		{
			java.awt.EventQueue.invokeAndWait(frame::dispose);
		}
	}

	/** A creditor's VAT record (Consulta de acreedores, tab IVA: VatPage.e), as a purchase invoice's Registro de IVA, opens through openWindow("IVASOP", key) on that record. */
	@Test
	void aVatRecordOpensOnItsKey() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		try (Statement s = db.createStatement())
		{
			// A VAT record of creditor A/301 with key 2026/C/5 and base amount 100.
			s.executeUpdate("INSERT INTO IVASOP (CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO,DOCUMENTO,IVABIM1) VALUES ('A',301,DATE '2026-12-10',2026,'C',5,'ACR-55',100)");
		}
		if (!db.getAutoCommit())
			db.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
		try
		{
			RecordFormFaultsTest.onEdt(() -> {
				// The key's field names are given when the map is made, and the values are filled
				// in after.
				FieldMap key = new FieldMap("ANYO", "SERIE", "NUMERO");
				key.put("ANYO", (Object) 2026).put("SERIE", (Object) "C").put("NUMERO", (Object) 5);
				FieldMap record = frame.openWindow("IVASOP", key).getForms().get(0).getFieldMap();
				// BigDecimal equality takes scale into account, so the base amount must be read
				// back as exactly 100.00.
				assertEquals(List.of("A", 301, "ACR-55", new BigDecimal("100.00")),
					List.of(record.get("CONTIP"), record.get("CONCOD"), record.get("DOCUMENTO"), record.get("IVABIM1")));
			});
		}
		finally
		{
			java.awt.EventQueue.invokeAndWait(frame::dispose);
		}
	}
}
