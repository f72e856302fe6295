/*
 * Drives the program's start from tests: databases are made through DatabaseCreator, loaded by
 * name, and users set with the USER_ADMIN procedure. Fact is then launched in this JVM, or as a
 * child process for its help text, and the test thread polls the open windows for the login
 * dialog, the main frame or the administration frame. Every test that launches Fact needs bd4.data
 * set first by dataFolder and a display. The static helpers visible, waitFor, find, labels,
 * submenu and noMessage are also called from other tests of this package, so changing them changes
 * those tests too.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/**
 * The start of the program (part shell): Fact on a database made as Main new makes it, the
 * login, the main window and its menus, the rights that decide which entries it shows, and the
 * administration frame's side tree.
 */
class StartTest
{
	@TempDir
	static Path dir;

	@BeforeAll
	static void dataFolder()
	{
		// Set before any test creates or opens a database, so each run keeps its data under the
		// JUnit temporary folder.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
	}

	/** A new database, as Main new makes it (the tests that need one wait for its tool). */
	static void create(String db) throws Exception
	{
		// Reached by reflection: when the class can't be loaded the assumption skips the test
		// instead of failing it. The year 2026 gives the "_2026_1" suffix that later connections
		// add to the name.
		assumeTrue(exists("app.sales.DatabaseCreator"), "Main new is not built yet");
		Class.forName("app.sales.DatabaseCreator").getMethod("create", String.class, int.class).invoke(null, db, 2026);
	}

	/** Runs a procedure of the user administration on a database, as DBA. */
	static void userAdmin(String db, Object... args) throws Exception
	{
		// Opened as DBA with an empty password. The statement has ten placeholders, bound in order
		// from args, so callers pass ten values, as factLogsInAndShowsTheMainWindow does.
		try (Connection c = ConnectionBase.openConnection(db, "DBA", "");
			PreparedStatement ps = c.prepareStatement("CALL USER_ADMIN (?,?,?,?,?,?,?,?,?,?)"))
		{
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeQuery();
		}
	}

	@Test
	void rightsComeFromTheUsersMenuPermission() throws Exception
	{
		try (Connection c = ConnectionBase.openConnection("localhost/derechos", "DBA");
			Statement st = c.createStatement())
		{
			// USUARIOS ties a user to a menu permission and MENLINEAS lists the menu entries of
			// each permission; both are made here because this database is not built by create.
			st.executeUpdate("CREATE TABLE USUARIOS (USUARIO CHAR(20) NOT NULL, MENPERMISO CHAR(40), PRIMARY KEY (USUARIO))");
			st.executeUpdate("CREATE TABLE MENLINEAS (MENPERMISO CHAR(40) NOT NULL, MENU CHAR(40) NOT NULL, PRIMARY KEY (MENPERMISO,MENU))");
			// SYS.USERS gives each login its group: ANA is in VENTAS, JEFE in DBA.
			st.executeUpdate("INSERT INTO SYS.USERS (LOGIN,USERGROUP) VALUES ('ANA','VENTAS')");
			st.executeUpdate("INSERT INTO SYS.USERS (LOGIN,USERGROUP) VALUES ('JEFE','DBA')");
			st.executeUpdate("INSERT INTO USUARIOS (USUARIO,MENPERMISO) VALUES ('ANA','VENTAS')");
			st.executeUpdate("INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES ('VENTAS','FRM_CLIENTES')");
			st.executeUpdate("INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES ('VENTAS','OPC_VALORAR_INF_VENTAS')");

			// ANA's permission VENTAS holds FRM_CLIENTES and OPC_VALORAR_INF_VENTAS, and the
			// assertions expect them as canAccess("CLIENTES") and
			// hasPermission("VALORAR_INF_VENTAS"), while canReport("CLIENTES") stays false.
			UserRights ana = UserRights.load(c, "ANA");
			assertFalse(ana.isAdmin());
			assertTrue(ana.canAccess("CLIENTES"));
			assertFalse(ana.canAccess("ARTICULOS"));
			assertFalse(ana.canReport("CLIENTES"));
			assertTrue(ana.hasPermission("VALORAR_INF_VENTAS"));
			assertFalse(ana.hasPermission("VALORAR_INF_COMPRAS"));

			// DBA, and the users of its group, may do everything.
			for (String admin : new String[] { "DBA", "JEFE" })
			{
				UserRights rights = UserRights.load(c, admin);
				assertTrue(rights.isAdmin());
				assertTrue(rights.canAccess("ARTICULOS") && rights.canRun("DepurarVentas") && rights.hasPermission("VALORAR_INF_COMPRAS"));
			}
		}
	}

	@Test
	void helpListsTheKeysOfTheStarts() throws Exception
	{
		assumeTrue(exists("app.sales.Fact"), "Fact is not built yet");
		// A separate headless JVM on the same class path, so "-?" runs without touching this JVM's
		// windows; stderr is merged into stdout.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "app.sales.Fact", "-?")
			.redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child can't stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertTrue(out.contains("PARAMETROS"), out);
		for (String key : new String[] { "fact : Facturación", "tpv : Punto de venta", "comandas : Comandas" })
			assertTrue(out.contains(key), out);
	}

	/**
	 * Fact with a wrong password asks again, showing why; with the right one it shows the main
	 * window with the base menus and MainFrame2's, and an entry of a menu opens its module.
	 */
	@Test
	void factLogsInAndShowsTheMainWindow() throws Exception
	{
		assumeTrue(exists("app.sales.Fact"), "Fact is not built yet");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		String db = "localhost/inicio";
		create(db);
		// Alters DBA so that the password typed later in the login is the right one.
		userAdmin(db, "ALTER", "DBA", "Administrador", "DBA", "secreta", true, 10, null, true, true);

		// The cast to Object passes the array as main's single argument instead of spreading it as
		// varargs; "mala" is the wrong password, so a login dialog must appear.
		Class.forName("app.sales.Fact").getMethod("main", String[].class)
			.invoke(null, (Object) new String[] { db, "DBA", "mala" });

		JDialog login = waitFor(() -> visible(JDialog.class, d -> !find(d, JPasswordField.class).isEmpty()));
		JOptionPane pane = find(login, JOptionPane.class).get(0);
		// Field captions end with ":", so a nonempty label without one is taken as the error text.
		assertTrue(labels(login).stream().anyMatch(t -> t.length() > 0 && !t.endsWith(":")), "the login shows the error");
		// Setting the option pane's value to OK_OPTION stands for pressing Aceptar, on the event
		// thread as Swing requires.
		EventQueue.invokeAndWait(() -> {
			find(login, JPasswordField.class).get(0).setText("secreta");
			pane.setValue(JOptionPane.OK_OPTION);
		});

		// The main window is told apart from the login by having a menu bar and a desktop pane.
		JFrame frame = waitFor(() -> visible(JFrame.class, f -> f.getJMenuBar() != null && !find(f, JDesktopPane.class).isEmpty()));
		JMenuBar bar = frame.getJMenuBar();
		List<String> top = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			top.add(bar.getMenu(i).getText());
		assertEquals(List.of("Archivo", "Personal", "Tablas", "Almacén", "Compras", "Ventas", "TPV", "Trabajos",
			"Contabilidad", "Utilidades", "Ventana"), top);
		JMenu clients = submenu(bar.getMenu(1), "Clientes");
		assertEquals("Mantenimiento", clients.getItem(0).getText());
		assertEquals("Consulta", clients.getItem(1).getText());

		EventQueue.invokeAndWait(clients.getItem(0)::doClick);
		JDesktopPane desktop = find(frame, JDesktopPane.class).get(0);
		// The module opens as an internal frame of the desktop; polled because it may appear after
		// doClick returns.
		JInternalFrame module = waitFor(() -> desktop.getAllFrames().length > 0 ? desktop.getAllFrames()[0] : null);
		assertTrue(module.isVisible());
		EventQueue.invokeAndWait(frame::dispose);
	}

	/**
	 * Fact admin: the side tree's Almacén > Artículos > Mantenimiento, double-clicked, opens Fact's
	 * article window, and an article typed there is saved. Nothing waits on the event thread, so
	 * a message dialog fails the test instead of holding it.
	 */
	@Test
	void theAdministrationFramesTreeOpensFactsWindows() throws Exception
	{
		assumeTrue(exists("app.sales.Fact"), "Fact is not built yet");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		String db = "localhost/admin";
		create(db);
		Class.forName("app.sales.Fact").getMethod("main", String[].class)
			.invoke(null, (Object) new String[] { "admin", db, "DBA", "" });
		ContabImportWizard frame = waitFor(() -> visible(ContabImportWizard.class, f -> true));
		try
		{
			JTree tree = find(frame, JTree.class).get(0);
			// invokeLater, not invokeAndWait: if the click shows a modal dialog, the test thread
			// stays free to report it through noMessage.
			EventQueue.invokeLater(() -> {
				Object node = tree.getModel().getRoot();
				TreePath path = new TreePath(node);
				// For each label, the child with that text becomes the node and is added to the
				// path, so the path ends at Mantenimiento.
				for (String label : new String[] { "Gestión", "Almacén", "Artículos", "Mantenimiento" })
				{
					for (int i = 0; i < tree.getModel().getChildCount(node); i++)
						if (label.equals(tree.getModel().getChild(node, i).toString()))
							node = tree.getModel().getChild(node, i);
					path = path.pathByAddingChild(node);
				}
				tree.makeVisible(path);
				tree.setSelectionPath(path);
				Rectangle r = tree.getPathBounds(path);
				// A synthetic MOUSE_CLICKED with click count 2, five pixels inside the row's
				// bounds, is the double click the tree reacts to.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 2, false));
			});
			// frame.get("ARTICULOS") is null until the window is open, so waitFor keeps polling; a
			// message dialog meanwhile ends the wait with its text.
			ArticleEditor window = waitFor(() -> noMessage(frame, (ArticleEditor) frame.get("ARTICULOS")));
			FieldMap article = window.mainPage.fields();
			EventQueue.invokeLater(() -> {
				DocumentWindowsTest.click(window.recordBar, "Nuevo");
				// Typed and left with Tab: the family brings its decimals.
				for (String[] typed : new String[][] { { "CODIGO", "ADM1" }, { "NOMBRE", "TAZA ADMIN" }, { "FAMILIA", "1" } })
				{
					((TextField) article.getField(typed[0])).setText(typed[1]);
					((TextField) article.getField(typed[0])).checkValue(true);
				}
				DocumentWindowsTest.click(window.recordBar, "Guardar");
			});
			try (Connection c = ConnectionBase.openConnection(db + "_2026_1", "DBA");
				PreparedStatement ps = c.prepareStatement("SELECT NOMBRE,ESCALAV FROM ARTICULOS WHERE CODIGO=?"))
			{
				ps.setString(1, "ADM1");
				// Each probe checks for a message dialog before querying, so a save error fails at
				// once instead of after the whole wait; ESCALAV 2 is what family 1 is expected to
				// bring.
				assertEquals("TAZA ADMIN|2", waitFor(() -> {
					noMessage(frame, null);
					try (java.sql.ResultSet rs = ps.executeQuery())
					{
						return rs.next() ? rs.getString(1) + "|" + rs.getInt(2) : null;
					}
				}));
			}
		}
		finally
		{
			// invokeLater so disposing never waits on an event thread that a dialog may be
			// holding.
			EventQueue.invokeLater(frame::dispose);
		}
	}

	/** Fails with the text of a message dialog of the owner, once it is closed; else gives back found. */
	static <T> T noMessage(Window owner, T found)
	{
		// Only a showing dialog owned by that window and holding a JOptionPane counts; it is
		// disposed later and its message becomes the failure.
		JDialog message = visible(JDialog.class, d -> d.getOwner() == owner && !find(d, JOptionPane.class).isEmpty());
		if (message == null)
			return found;
		Object text = find(message, JOptionPane.class).get(0).getMessage();
		EventQueue.invokeLater(message::dispose);
		throw new AssertionError(String.valueOf(text));
	}

	// ---- helpers ----

	static boolean exists(String name)
	{
		try
		{
			Class.forName(name);
			return true;
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			return false;
		}
	}

	/**
	 * The predicate type for visible's filter.
	 */
	interface Check<T> { boolean test(T t); }

	static <T extends Window> T visible(Class<T> type, Check<T> check)
	{
		// The first showing window of the type that passes the check, in Window.getWindows order;
		// null when none does.
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing() && check.test(type.cast(w)))
				return type.cast(w);
		return null;
	}

	static <T> T waitFor(Callable<T> probe) throws Exception
	{
		// 300 tries 100 ms apart give about 30 seconds; an exception from the probe ends the wait
		// at once, which noMessage relies on.
		for (int i = 0; i < 300; i++)
		{
			T found = probe.call();
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no llegó a aparecer");
	}

	/**
	 * Depth first over the whole tree below c, c itself excluded; results keep the order in which
	 * components are met.
	 */
	static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(find((Container) k, type));
		}
		return found;
	}

	static List<String> labels(Container c)
	{
		List<String> texts = new ArrayList<>();
		for (javax.swing.JLabel l : find(c, javax.swing.JLabel.class))
			texts.add(l.getText() == null ? "" : l.getText().trim());
		return texts;
	}

	static JMenu submenu(JMenu menu, String label)
	{
		// Only direct items of menu that are themselves menus are searched, not deeper levels.
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu && label.equals(item.getText()))
				return (JMenu) item;
		}
		throw new AssertionError("no hay submenú " + label);
	}
}
