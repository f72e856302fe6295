/*
 * Drives the running sales application through its Swing tool bars against a freshly created
 * database, checking three jobs a user starts with the mouse or keyboard: the lines menu of a
 * purchase order, the size and colour editor, and copying client article references. start builds
 * and seeds the database once for the class, commits, launches the application and waits for its
 * main frame. Every test shares that frame and the seeding connection, and stop disposes the frame
 * on the event thread before closing the connection. Widgets are touched on the event dispatch
 * thread through onEdt, and modal dialogs are answered by handlers given to when.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Jobs of a window's tool bar that a user reaches with the mouse. */
class WindowMenuJobsTest
{
	/**
	 * Static so JUnit creates it once for the class, before the static setup that points the
	 * database folder at it.
	 */
	@TempDir
	static Path dir;
	/**
	 * Main window found after launching the application; it stays null if start stopped before
	 * finding it, which stop checks.
	 */
	static MainFrame2 frame;
	/**
	 * Direct JDBC connection used to seed rows and to read results back without going through the
	 * windows.
	 */
	static Connection db;

	@BeforeAll
	static void start() throws Exception
	{
		// Skips the whole class where there is no display, since the tests open real windows and
		// post real input events.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// Must run before anything creates or opens a database, so the database files land in the
		// temporary folder.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = db.createStatement())
		{
			// Rows the tests rely on: supplier 1 with one supplier reference for article 2 and
			// order 2026/P/1 to open; clients 101 and 102, where 101 has references for articles 2
			// and 3 and 102 an older one for article 2 that the copy test expects replaced;
			// article 4 of size and colour type 1 with sizes S and M and colour ROJO, so the
			// variant editor has rows.
			for (String sql : new String[] {
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',1,'Suministros Norte'),('C',101,'Cliente Uno'),('C',102,'Cliente Dos')",
				"INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',1,1)",
				"INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (101,'C',1),(102,'C',1)",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('2','Tornillo'),('3','Arandela')",
				"INSERT INTO ARTSERTIP (CODIGO,NOMBRE) VALUES (1,'Ropa')",
				"INSERT INTO ARTTALLAS (SERTIP,CODIGO) VALUES (1,'S'),(1,'M')",
				"INSERT INTO ARTCOLORES (SERTIP,CODIGO) VALUES (1,'ROJO')",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,SERTIP) VALUES ('4','Camiseta',1)",
				"INSERT INTO TARIFASPRO (REFERENCIA,ARTICULO,PROVEEDOR) VALUES ('RP-2','2',1)",
				"INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FORMAPAGO,CAMBIO,SERVIDO) VALUES (2026,'P',1,1,1,1,FALSE)",
				"INSERT INTO CLIREFART (CLIENTE,ARTICULO,REFERENCIA,CBARRAS) VALUES (101,'2','UNO-2','84001'),(101,'3','UNO-3',NULL),(102,'2','VIEJA',NULL)" })
				s.executeUpdate(sql);
		}
		// Commits only when auto-commit is off, because JDBC rejects commit in auto-commit mode;
		// the application's own connection then sees the seeded rows.
		if (!db.getAutoCommit())
			db.commit();
		// Starts the application with database, user and an empty third argument, then waits until
		// any visible MainFrame2 appears.
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
	}

	@AfterAll
	static void stop() throws Exception
	{
		// invokeAndWait makes sure the window is disposed before the connection below is closed.
		if (frame != null)
			EventQueue.invokeAndWait(frame::dispose);
		if (db != null)
			db.close();
	}

	/** Compras > Pedidos > Mantenimiento on the first order, tab Líneas, Nuevo: Líneas: the window. */
	static PurchaseFrame newOrderLine() throws Exception
	{
		// A one-element array lets the event-thread lambda hand the window back to the calling
		// thread.
		PurchaseFrame[] w = { null };
		// The steps run as one event-thread task in a fixed order: the first order is loaded and
		// the Líneas tab selected before the line button is pressed.
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = (PurchaseFrame) frame.openModule("COMPEDIDOS");
			w[0].orderForm.first();
			TabbedPane tabs = DialogHookJoinsTest.first(w[0].orderForm, TabbedPane.class);
			tabs.setSelectedIndex(tabs.indexOfTab("Líneas"));
			DocumentWindowsTest.click(w[0].recordBar, "Nuevo: Líneas");
		});
		return w[0];
	}

	/**
	 * Compras > Pedidos > Mantenimiento, tab Líneas, Nuevo: Líneas, the input in Artículo and a mouse click on Menú: Líneas: the press leaves the
	 * focus in Artículo, so the menu offers Artículos por referencia de proveedor, and the reference chosen fills Artículo.
	 */
	@Test
	void aMouseClickOnTheLinesMenuOffersTheSuppliersReferences() throws Exception
	{
		PurchaseFrame w = newOrderLine();
		// A focus request is asynchronous, so the test waits until Artículo really owns the focus
		// before pressing the menu, whose choices depend on it.
		RecordFormFaultsTest.onEdt(() -> w.forecastForm.articulo.requestFocusInWindow());
		StartTest.waitFor(() -> w.forecastForm.articulo.isFocusOwner() ? w : null);
		RecordFormFaultsTest.onEdt(() -> {
			AbstractButton menu = DialogHookJoinsTest.button(w.recordBar, "Menú: Líneas");
			// Posting press, release and click through the system event queue gives a real mouse
			// sequence at point 5,5 with button 1, processed after this task ends, unlike doClick,
			// which would skip the press.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				menu.getToolkit().getSystemEventQueue().postEvent(new MouseEvent(menu, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		// Recorded inside the dialog handler and asserted after it, so the Menú dialog is always
		// closed: when the item is disabled, Cancelar is clicked instead.
		boolean[] offered = { false };
		DialogHookJoinsTest.when("Menú", d -> {
			AbstractButton item = DialogHookJoinsTest.button(d, "Artículos por referencia de proveedor");
			offered[0] = item.isEnabled();
			(offered[0] ? item : DialogHookJoinsTest.button(d, "Cancelar")).doClick();
		});
		assertEquals(true, offered[0]);
		// Accepting with the default selection takes RP-2, the only seeded supplier reference,
		// which belongs to article 2.
		DialogHookJoinsTest.when("Referencias de artículos de proveedores", d -> DialogHookJoinsTest.button(d, "Aceptar").doClick());
		RecordFormFaultsTest.onEdt(() -> assertEquals("2", w.forecastForm.articulo.getObject()));
	}

	/** Compras > Pedidos > Mantenimiento, a new line of Camiseta, Menú: Líneas > Introducir tallas y colores: S typed over the whole Talla replaces it. */
	@Test
	void aLetterTypedOverTheWholeSizeReplacesIt() throws Exception
	{
		PurchaseFrame w = newOrderLine();
		// Code 4 is Camiseta, the only seeded article with a size and colour type, which the
		// editor needs.
		RecordFormFaultsTest.onEdt(() -> RecordFormFaultsTest.type(w.forecastForm.articulo, "4"));
		// Queued with invokeLater so this thread stays free to answer the menu dialog the click
		// opens.
		EventQueue.invokeLater(() -> DocumentWindowsTest.click(w, "Menú: Líneas"));
		ArticleTabsAndInvoiceMailTest.clickIn("Compras - Pedidos - Menú", "Introducir tallas y colores");
		// Waits for a visible VariantEditor whose grid already has rows, so row 0 exists before it
		// is edited.
		VariantEditor editor = StartTest.waitFor(() -> StartTest.visible(VariantEditor.class, d -> !d.grid.rows.isEmpty()));
		String[] typed = { null };
		DialogHookJoinsTest.when("Tallas y Colores", d -> {
			// Editing cell 0,0 makes the Talla field of row 0 the active editor.
			editor.grid.grid.editCellAt(0, 0);
			TextField size = (TextField) editor.getRow(0).getField("TALLA");
			// A known text fully selected means the typed key must replace it: X replaced by S
			// gives S, while appending would give XS.
			size.setText("X");
			size.selectAll();
			try
			{
				// KEY_TYPED events carry VK_UNDEFINED as key code and the character itself;
				// dispatchEvent delivers it at once, so the text can be read on the next line.
				size.dispatchEvent(new KeyEvent(size, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'S'));
				typed[0] = size.getText();
			}
			finally
			{
				// In finally so the modal editor closes even if dispatching the key throws.
				DialogHookJoinsTest.button(d, "Cancelar").doClick();
			}
		});
		assertEquals("S", typed[0]);
	}

	/**
	 * Personal > Clientes > Referencias de artículos, client 101, Acción: Copiar referencias a otro cliente to 102 writes 101's
	 * references for 102, the one it had updated.
	 */
	@Test
	void theActionCopiesTheReferencesToAnotherClient() throws Exception
	{
		ClientWindow[] w = { null };
		RecordFormFaultsTest.onEdt(() -> {
			// Opens the references window and selects client 101 as the source of the copy.
			w[0] = (ClientWindow) frame.openModule("CLIREFART");
			w[0].clientList.find(101);
		});
		// invokeLater again, since the action opens a modal dialog this thread must answer.
		EventQueue.invokeLater(() -> DocumentWindowsTest.click(w[0].recordBar, "Acción"));
		DialogHookJoinsTest.when("Copiar referencias a otro cliente", d -> {
			// The dialog's first number field takes the destination client.
			DialogHookJoinsTest.first(d, NumberField.class).setObject(102);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		// Builds text such as 2|UNO-2|84001; per row from client 102's rows ordered by article;
		// trim removes any padding the CHAR columns return, and a NULL bar code appends as null.
		StringBuilder rows = new StringBuilder();
		try (Statement s = db.createStatement();
			java.sql.ResultSet rs = s.executeQuery("SELECT ARTICULO,REFERENCIA,CBARRAS FROM CLIREFART WHERE CLIENTE=102 ORDER BY ARTICULO"))
		{
			while (rs.next())
				rows.append(rs.getString(1).trim()).append('|').append(rs.getString(2).trim()).append('|').append(rs.getString(3)).append(';');
		}
		assertEquals("2|UNO-2|84001;3|UNO-3|null;", rows.toString());
	}
}
