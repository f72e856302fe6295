/*
 * Drives Fact's main window end to end against a database built once for the class in a temporary
 * directory. start seeds clients, contacts, web categories, suppliers, tariffs and client article
 * references, commits them, launches the application and waits for its MainFrame2. Each test opens
 * a module with frame.openModule and works it on the event thread through
 * RecordFormFaultsTest.onEdt. Where a modal dialog would block, the test posts the work with
 * invokeLater and answers the dialog with DialogHookJoinsTest.when. All tests share the one frame
 * and connection, so rows one test writes stay visible to later tests. Results are read back with
 * row.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Record forms and their menus, from Fact's main window: a client's follow-up rows and special tariff, a supplier's follow-up tab and tariffs, the web categories' Siguiente. */
class RecordMenusTest
{
	/**
	 * JUnit makes one directory for the whole class, since the field is static, and start points
	 * bd4.data into it.
	 */
	@TempDir
	static Path dir;
	/**
	 * Found once by start and disposed by stop, which checks for null because start can stop
	 * early.
	 */
	static MainFrame2 frame;
	/**
	 * The test's own connection, used to seed data and to read results with row.
	 */
	static Connection db;

	@BeforeAll
	static void start() throws Exception
	{
		// Skips the class on a headless JVM, because Fact opens windows; the fields then stay
		// null.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// Set before the database is created and the application started, so that both go through
		// the same property.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		// Opens the database that create made for year 2026.
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = db.createStatement())
		{
			// Client 2 is client 1 copied through TCLI with its code changed, so it has every
			// column client 1 has. The contact 'C',2 supplies the name the special tariff should
			// take, and categories 2 and 3 are children of 1. Suppliers 201 and 202 each get a
			// contact and a PROVEEDORES row; 201 has tariffs for articles '1' and 'A3', 202 for
			// 'A3' only. CLIREFART gives each client its own reference to A3.
			for (String sql : new String[] {
				"INSERT INTO OPERARIOS (CODIGO,NOMBRE) VALUES (1,'ANA')",
				"CREATE TABLE TCLI AS SELECT * FROM CLIENTES WHERE CODIGO=1",
				"UPDATE TCLI SET CODIGO=2",
				"INSERT INTO CLIENTES SELECT * FROM TCLI",
				"DROP TABLE TCLI",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC,CODPAIS) VALUES ('C',2,'Ferretería Ruiz SL','Ferretería Ruiz','ES')",
				"INSERT INTO WCATEGORIAS (CODIGO,NOMBRE) VALUES ('1','OFERTAS')",
				"INSERT INTO WCATEGORIAS (CODIGO,NOMBRE,PADRE) VALUES ('2','NOVEDADES','1')",
				"INSERT INTO WCATEGORIAS (CODIGO,NOMBRE,PADRE) VALUES ('3','REBAJAS','1')",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',201,'Suministros Norte')",
				"INSERT INTO PROVEEDORES (CODIGO,TIPO) VALUES (201,'P')",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',202,'Hierros Sur')",
				"INSERT INTO PROVEEDORES (CODIGO,TIPO) VALUES (202,'P')",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A3','Arandela')",
				"INSERT INTO TARIFASPRO (REFERENCIA,ARTICULO,PROVEEDOR,PRECIO) VALUES ('N-UNO','1',201,1.1)",
				"INSERT INTO TARIFASPRO (REFERENCIA,ARTICULO,PROVEEDOR,PRECIO) VALUES ('N-ARA','A3',201,3.3)",
				"INSERT INTO TARIFASPRO (REFERENCIA,ARTICULO,PROVEEDOR,PRECIO) VALUES ('S-ARA','A3',202,3.2)",
				"INSERT INTO CLIREFART (CLIENTE,ARTICULO,REFERENCIA) VALUES (1,'A3','UNO-ARA'),(2,'A3','DOS-ARA')" })
				s.executeUpdate(sql);
		}
		// JDBC's commit throws on an auto-commit connection, so it is called only when auto-commit
		// is off; it commits the seed before Fact starts.
		if (!db.getAutoCommit())
			db.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		// The predicate accepts any visible MainFrame2.
		frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Disposes the frame on the event thread and waits until that is done.
		if (frame != null)
			EventQueue.invokeAndWait(frame::dispose);
		if (db != null)
			db.close();
	}

	/**
	 * Joins every column of every result row with '|', rows included, so one row C,1,1,Llamada
	 * gives "C|1|1|Llamada" and no rows give "". StringBuilder appends a null column as "null",
	 * which theSpecialTariffMadeIsTheClients polls for.
	 */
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

	/** Runs the job on the event thread; the error messages shown meanwhile are closed and handed back. */
	static List<String> errorsOf(RecordFormFaultsTest.Job job) throws Exception
	{
		List<String> errors = new ArrayList<>();
		// Polls every 100 ms for a showing JDialog titled "Error", records its JOptionPane's
		// message and disposes it on the event thread, so an error dialog cannot hold up the job.
		Thread closer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
			{
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle()))
					{
						errors.add(String.valueOf(DialogHookJoinsTest.first(w, JOptionPane.class).getMessage()));
						SwingUtilities.invokeLater(w::dispose);
					}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// The interrupt ends the sleep and clears the flag, so the loop is left here
					// rather than by its condition.
					return;
				}
			}
		});
		closer.start();
		try
		{
			RecordFormFaultsTest.onEdt(job);
		}
		finally
		{
			// Stops the poller in finally, so it also ends when the job throws.
			closer.interrupt();
		}
		return errors;
	}

	/** Clientes > Mantenimiento: a follow-up row is saved on the client shown, and the client is moved over without an error. */
	@Test
	void aFollowUpRowFollowsItsClient() throws Exception
	{
		// A one-slot array lets the lambda store the form it opens.
		ClientForm[] w = { null };
		List<String> errors = errorsOf(() -> {
			w[0] = (ClientForm) frame.openModule("CLIENTES");
			assertTrue(w[0].grid.find(1));
			// Operator 1 is ANA from the seed.
			w[0].detailPanel.getFieldMap().put("OPERARIO", (Object) 1);
			w[0].detailPanel.getFieldMap().put("OBSERV", (Object) "Llamada");
			w[0].detailPanel.save();
			// Client 2 has no follow-up rows, and going back to client 1 shows the single row just
			// saved.
			assertTrue(w[0].grid.next());
			assertEquals(0, w[0].detailPanel.formSupport.grid.getRowCount());
			assertTrue(w[0].grid.previous());
			assertEquals(1, w[0].detailPanel.formSupport.grid.getRowCount());
		});
		assertEquals(List.of(), errors);
		assertEquals("C|1|1|Llamada", row("SELECT CONTIP,CONCOD,LINEA,OBSERV FROM CONTACTOSEG"));
	}

	/** Proveedores > Mantenimiento, tab Seguim.: the follow-up's fields are there to type a row in. */
	@Test
	void aSuppliersFollowUpTabHoldsItsFields() throws Exception
	{
		RecordFormFaultsTest.onEdt(() -> {
			SupplierForm w = (SupplierForm) frame.openModule("PROVEEDORES");
			java.awt.Component operator = (java.awt.Component) w.listHelper.getFieldMap().getField("OPERARIO");
			// The OPERARIO field must sit inside the list helper's panel, which is what the tab
			// shows.
			assertTrue(SwingUtilities.isDescendingFrom(operator, w.listHelper.getPanel()));
		});
	}

	/** Clientes > Mantenimiento > Menú > Tarifa especial: the tariff made is the client's. */
	@Test
	void theSpecialTariffMadeIsTheClients() throws Exception
	{
		ClientForm[] w = { null };
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = (ClientForm) frame.openModule("CLIENTES");
			assertTrue(w[0].grid.find(2));
		});
		// Posted with invokeLater, not run through onEdt, because openSpecialRate asks for a
		// confirmation that this thread must answer at the next step.
		EventQueue.invokeLater(() -> w[0].grid.formSupport.guard(w[0].grid::openSpecialRate));
		DialogHookJoinsTest.when(w[0].getTitle(), d -> DialogHookJoinsTest.button(d, "Sí").doClick());
		// Waits up to 100 × 100 ms for TARIFACLI to be set; while it is null, row returns the text
		// "null".
		for (int i = 0; i < 100 && row("SELECT TARIFACLI FROM CLIENTES WHERE CODIGO=2").equals("null"); i++)
			Thread.sleep(100);
		// The tariff takes the client's code 2 and its contact's NOMBREF.
		assertEquals("2|Ferretería Ruiz SL", row("SELECT T.CODIGO,T.NOMBRE FROM CLIENTES C,TARIFAS T WHERE C.CODIGO=2 AND T.CODIGO=C.TARIFACLI"));
	}

	/** Proveedores > Mantenimiento > Menú > Tarifas de artículos por proveedor: the supplier's tariffs are listed, and the one picked is shown. */
	@Test
	void theSuppliersTariffsAreListed() throws Exception
	{
		SupplierRefForm[] w = { null };
		List<String> listed = new ArrayList<>();
		// Key map that opens the tariffs for supplier 201.
		FieldMap supplier = new FieldMap("CODIGO");
		supplier.put("CODIGO", (Object) 201);
		// Posted with invokeLater because the module first shows a list dialog that the next step
		// answers.
		EventQueue.invokeLater(() -> w[0] = (SupplierRefForm) frame.openModule("ProTarifas", supplier));
		DialogHookJoinsTest.when("Referencias de artículos de proveedores", d -> {
			javax.swing.JTable t = DialogHookJoinsTest.first(d, javax.swing.JTable.class);
			for (int i = 0; i < t.getRowCount(); i++)
				listed.add(t.getValueAt(i, 0) + "|" + t.getValueAt(i, 2));
			// Picks the second row listed, N-UNO, whose article is '1'.
			t.setRowSelectionInterval(1, 1);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		RecordFormFaultsTest.onEdt(() -> {
			// Only supplier 201's two tariffs are listed, N-ARA before N-UNO; S-ARA belongs to
			// 202.
			assertEquals(List.of("N-ARA|Suministros Norte", "N-UNO|Suministros Norte"), listed);
			assertEquals("1", w[0].listPanel.getFieldMap().get("CODIGO"));
			assertEquals(201, w[0].editPanel.getFieldMap().getInteger("PROVEEDOR"));
		});
	}

	/** Gestión > Web > Categorías: Siguiente and Anterior go from a top category (no parent) over its children. */
	@Test
	void siguienteGoesOverTheCategories() throws Exception
	{
		RecordFormFaultsTest.onEdt(() -> {
			CategoryPanel p = ((WebCategoryForm) frame.openModule("WCATEGORIAS")).categoryPanel;
			// Category 1 is the top one; next visits its children 2 and 3, and two steps back
			// return to 1.
			assertTrue(p.find("1"));
			assertTrue(p.next());
			assertEquals("2", p.codeField.getObject());
			assertTrue(p.next());
			assertEquals("3", p.codeField.getObject());
			assertTrue(p.previous());
			assertTrue(p.previous());
			assertEquals("1", p.codeField.getObject());
		});
	}

	/** Personal > Clientes > Referencias de artículos (keyed by its order CODIGO only), F4 on Cliente: the client chosen is shown with its own references. */
	@Test
	void theClientChosenShowsItsOwnReferences() throws Exception
	{
		ClientWindow[] w = { null };
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = (ClientWindow) frame.openModule("CLIREFART");
			assertTrue(w[0].clientList.first());
		});
		// The choice from the Clientes list is expected to land on client 2.
		KeyListsTest.choose(w[0].clientList.clientCode, "Clientes", 1);
		// Client 2's own reference DOS-ARA is listed, not client 1's UNO-ARA.
		RecordFormFaultsTest.onEdt(() -> assertEquals("2 [DOS-ARA]", w[0].clientList.clientCode.getObject() + " "
			+ w[0].articleReferences.formSupport.grid.getRows().stream().map(r -> r.get("REFERENCIA")).collect(java.util.stream.Collectors.toList())));
	}
}
