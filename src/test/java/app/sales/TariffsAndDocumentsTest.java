/*
 * Drives four windows against one real year database created once for the class: the invoice
 * window's Documentos tab, the Asignar tarifa dialog on a delivery note and on an order, a note's
 * transport agency name, and the supplier tariffs form. open creates the database under the
 * temporary folder, opens the single connection every test uses and fakes the main frame's context
 * with a dynamic proxy. Each test seeds its rows with sql, moves a window through its record bar
 * or model, finds widgets with first, and checks screen text or reads table rows back with rows.
 * Since all tests see each other's rows, each one keeps to its own series, numbers or codes.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** A sales invoice's Documentos tab (following the record shown), Asignar tarifa on a delivery note and its agency's name, the supplier tariffs' panel. */
class TariffsAndDocumentsTest
{
	/**
	 * JUnit fills this static field once for the class, so every test and the database files it
	 * creates share one temporary folder.
	 */
	@TempDir
	static Path dir;
	/**
	 * The only connection in the class: the proxy context, the dialogs' overridden getConnection,
	 * sql and rows all go through it, and close ends it after the last test.
	 */
	static Connection db;
	static AppContext context;
	static ManagementParams params;

	/**
	 * Runs once before any test. The order matters: the data folder is set, then the database is
	 * created, then its year database is opened, and the proxy is built only once both the
	 * connection and the rights exist.
	 */
	@BeforeAll
	static void open() throws Exception
	{
		// Points bd4.data at the temporary folder before any database is created or opened below.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		// The test works on the year database, named after the company name, the year and a
		// trailing 1, rather than on the base database that create was given.
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		// Loaded before the proxy because the handler below captures it. That handler answers
		// getConnection, getDatabase and database with db, and any method returning UserRights
		// with these rights. Every other method gets null, so a context method with a primitive
		// return type would fail with a NullPointerException when the proxy unboxes the result.
		UserRights rights = UserRights.load(db, "DBA");
		// The main frame's context, reduced to the connection the windows read.
		context = (AppContext) Proxy.newProxyInstance(TariffsAndDocumentsTest.class.getClassLoader(),
			new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db
				: m.getReturnType() == UserRights.class ? rights : null);
		// Built on the shared connection and handed to every window and dialog in the tests.
		params = new ManagementParams(db);
		// Two articles shared by the tests. PVENTA1 and PVENTA2 are the prices of tariffs 1 and 2
		// (10/8 and 5/4), and PESO gives the weights behind the tariff dialog's read-out: 3×0.5 +
		// 2×0.2 = 1.9.
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTA2,TIPOIVA,UNICAJA,PESO) VALUES ('A1','Martillo',10,8,1,1,0.5)",
			"INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTA2,TIPOIVA,UNICAJA,PESO) VALUES ('A2','Destornillador',5,4,1,1,0.2)");
	}

	@AfterAll
	static void close() throws Exception
	{
		db.close();
	}

	/**
	 * Runs the statements in order on one Statement. The first failing statement throws and the
	 * rest are not run.
	 */
	static void sql(String... statements) throws Exception
	{
		try (Statement s = db.createStatement())
		{
			for (String q : statements)
				s.executeUpdate(q);
		}
	}

	/**
	 * Joins the first two columns of each row with '|' and the rows with ';', giving for example
	 * "1|8.0000;2|4.0000". No rows gives an empty string, and a NULL column appears as "null".
	 */
	static String rows(String query) throws Exception
	{
		StringBuilder b = new StringBuilder();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(query))
		{
			while (rs.next())
				b.append(b.length() == 0 ? "" : ";").append(rs.getString(1)).append('|').append(rs.getString(2));
		}
		return b.toString();
	}

	/**
	 * Depth-first, pre-order search. A component is tested before its children, so a matching
	 * container wins over anything inside it. It returns null when nothing matches, and the
	 * predicate may have side effects, which is how the order test collects every enabled field.
	 */
	static <T> T first(Container root, Class<T> type, java.util.function.Predicate<T> test)
	{
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			T found = c instanceof Container ? first((Container) c, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Ventas > Facturación > Mantenimiento, tab Documentos: the files archived for the invoice (DOCIVAREP); Siguiente, with the tab showing, lists the next invoice's. */
	@Test
	void anInvoiceListsItsArchivedFiles() throws Exception
	{
		// Invoice V/1 gets two archived files and V/2 gets one, so moving between them must change
		// the list's row count from 2 to 1.
		sql("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,MONEDA) VALUES (2026,'V',1,1,DATE '2026-12-13',1,1),(2026,'V',2,1,DATE '2026-12-14',1,1)",
			"INSERT INTO FILES (CODE,NAME) VALUES (1,'Factura_2026-V-1.xml'),(2,'Factura_2026-V-1.pdf'),(3,'Factura_2026-V-2.xml')",
			"INSERT INTO DOCIVAREP (FILE,ANYO,SERIE,NUMERO,NOMBRE) VALUES (1,2026,'V',1,'Factura_2026-V-1.xml'),(2,2026,'V',1,'Factura_2026-V-1.pdf'),(3,2026,'V',2,'Factura_2026-V-2.xml')");
		InvoiceWindow window = new InvoiceWindow(context, params);
		// The internal window is put in a visible frame's desktop so that its Documentos tab is
		// really showing, which the refresh on Siguiente depends on.
		JFrame frame = new JFrame();
		frame.setContentPane(new JDesktopPane());
		frame.add(window);
		window.setSize(900, 600);
		window.setVisible(true);
		frame.setSize(1000, 700);
		frame.setVisible(true);
		JTabbedPane tabs = first(window.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Documentos") >= 0);
		tabs.setSelectedIndex(tabs.indexOfTab("Documentos"));
		// Expected to land on V/1, the first invoice in the bar's order.
		DocumentWindowsTest.click(window.recordBar, "Primero");
		// The table is taken once, before Siguiente. The later assertions therefore need
		// navigation to refresh this same table rather than build a new one.
		JTable list = first((Container) window.ivaRepTable.buildDocumentsPanel(), JTable.class, t -> true);
		assertEquals(2, list.getRowCount());
		// Row order matters: the pdf is expected in the second row.
		assertEquals("Factura_2026-V-1.pdf", list.getValueAt(1, 0));
		DocumentWindowsTest.click(window.recordBar, "Siguiente");
		assertEquals(1, list.getRowCount());
		assertEquals("Factura_2026-V-2.xml", list.getValueAt(0, 0));
		frame.dispose();
	}

	/** Ventas > Albaranes > Menú > Asignar tarifa: the dialog reads the note's totals, and tariff 2 puts PVENTA2 in its lines. */
	@Test
	void aTariffIsAssignedToANotesLines() throws Exception
	{
		// TOTALBARAN 40 matches the lines at tariff 1: 3×10 + 2×5.
		sql("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN) VALUES (2026,'V',1,1,DATE '2026-12-13',1,40)",
			"INSERT INTO VENALBLIN (TIPOLIN,ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,CLIENTE,TIPOIVA,CAJAS,ALMACEN) VALUES ('N',2026,'V',1,1,'A1','Martillo',3,10,0,1,1,0,1)",
			"INSERT INTO VENALBLIN (TIPOLIN,ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,CLIENTE,TIPOIVA,CAJAS,ALMACEN) VALUES ('N',2026,'V',1,2,'A2','Destornillador',2,5,0,1,1,0,1)");
		DeliveryNoteMaster window = new DeliveryNoteMaster(context, params);
		// addNotify makes the window displayable without putting it in any frame.
		window.addNotify();
		DocumentWindowsTest.click(window.recordBar, "Primero");
		// The dialog takes its connection from the main frame, which the test has not.
		RateAssignDialog dialog = new RateAssignDialog(window.model, window.detailModel, params, "Ventas - Albaranes - Asignar tarifa")
		{
			@Override
			public Connection getConnection()
			{
				return db;
			}
		};
		// Reads the note's totals into the dialog's read-outs. It must come after the note is
		// loaded by Primero.
		dialog.onShow();
		// The read-outs: 5 units weighing 1,900 kg.
		assertTrue(first(dialog.getContentPane(), JTextComponent.class, f -> f.getText().equals("1,900")) != null);
		// The tariff field is taken to be the first enabled NumberField in the dialog's component
		// order.
		NumberField tariff = first(dialog.getContentPane(), NumberField.class, f -> f.isEnabled());
		tariff.setValue(2);
		dialog.save();
		// Tariff 2 replaces each line's price with that article's PVENTA2 (A1 10→8, A2 5→4),
		// stored with four decimals.
		assertEquals("1|8.0000;2|4.0000", rows("SELECT LINEA,PRECIO FROM VENALBLIN ORDER BY LINEA"));
	}

	/** Ventas > Albaranes > Menú > Asignar tarifa: the articles' volume is in dm3, the note's total in m3. */
	@Test
	void aNotesVolumeIsShownInCubicMetres() throws Exception
	{
		// Only A3 has a volume. Three units of 10 dm3 make 30 dm3, which reads as 0,030 m3.
		// TOTALBARAN 6 is 3×2.
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,TIPOIVA,UNICAJA,VOLUMEN) VALUES ('A3','Caja',2,1,1,10)",
			"INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN) VALUES (2026,'W',1,1,DATE '2026-12-13',1,6)",
			"INSERT INTO VENALBLIN (TIPOLIN,ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,CLIENTE,TIPOIVA,CAJAS,ALMACEN) VALUES ('N',2026,'W',1,1,'A3','Caja',3,2,0,1,1,0,1)");
		DeliveryNoteMaster window = new DeliveryNoteMaster(context, params);
		window.addNotify();
		// Loads W/1 directly through the model, with no record bar involved.
		window.model.find(2026, "W", 1);
		RateAssignDialog dialog = new RateAssignDialog(window.model, window.detailModel, params, "Ventas - Albaranes - Asignar tarifa")
		{
			@Override
			public Connection getConnection()
			{
				return db;
			}
		};
		// The volume is computed here, before the line is deleted, so the later check sees the
		// value the dialog took in at this point.
		dialog.onShow();
		// The line goes once read: aTariffIsAssignedToANotesLines reads every note line.
		sql("DELETE FROM VENALBLIN WHERE SERIE='W'");
		// 3 units of 10 dm3.
		assertTrue(first(dialog.getContentPane(), JTextComponent.class, f -> f.getText().equals("0,030")) != null);
	}

	/** Ventas > Pedidos > Menú > Asignar tarifa on an order that has a tariff: the dialog shows the order's tariff and discount, twice. */
	@Test
	void anOrdersTariffIsShownAndAssignedAgain() throws Exception
	{
		// The order already holds tariff 2 and discount 1, and its line is priced at 8, which is
		// A1's PVENTA2.
		sql("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,FPEDIDO,FORMAPAGO,TARIFA,DESCUENTO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO) "
				+ "VALUES (2026,'P',1,1,DATE '2026-12-13',1,2,1,24,24,0,0)",
			"INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,TIPOIVA,UNISERVIDO,UNIANULADO) "
				+ "VALUES (2026,'P',1,1,'A1',3,8,0,0,0,0,1,0,0)");
		SalesOrderWindow window = new SalesOrderWindow(context, params);
		window.addNotify();
		DocumentWindowsTest.click(window.recordBar, "Primero");
		// Built on the order form and its lines panel, with the same dialog class the note tests
		// use.
		RateAssignDialog dialog = new RateAssignDialog(window.orderForm, window.linesPanel, params, "Ventas - Pedidos - Asignar tarifa")
		{
			@Override
			public Connection getConnection()
			{
				return db;
			}
		};
		java.util.List<NumberField> typed = new java.util.ArrayList<>();
		// Two rounds on the same dialog. The first must show the stored 2|1. It assigns tariff 1,
		// so the second round must show 1|1, which proves the dialog rereads the order on each
		// show.
		for (String[] tariff : new String[][] { { "2", "1" }, { "1", "1" } })
		{
			// onShow runs under RecordMenusTest.errorsOf, and the round fails if it reports any
			// error.
			assertEquals(java.util.List.of(), RecordMenusTest.errorsOf(dialog::onShow));
			typed.clear();
			// add always returns true, so the predicate is always false. first therefore walks the
			// whole dialog and collects every enabled NumberField in order: the tariff first, then
			// the discount.
			first(dialog.getContentPane(), NumberField.class, f -> f.isEnabled() && !typed.add(f));
			assertEquals(tariff[0] + "|" + tariff[1], typed.get(0).getText() + "|" + typed.get(1).getText());
			typed.get(0).setValue(1);
			dialog.save();
		}
		// After both rounds: the order has tariff 1 with its discount kept, and the line is back
		// at A1's PVENTA1 of 10.
		assertEquals("1|1;1|10.0000", rows("SELECT TARIFA,DESCUENTO FROM VENPEDIDOS UNION ALL SELECT LINEA,PRECIO FROM VENPEDLIN"));
	}

	/** Ventas > Albaranes > Mantenimiento: a stored note shows its agency's name (its creditor contact's) beside the code. */
	@Test
	void aNoteShowsItsAgencysName() throws Exception
	{
		// The agency's name is not stored on the note. It reaches the window through agency code
		// 7, its creditor row of type 'A' and the contact of the same type and code.
		sql("INSERT INTO ACREEDORES (CODIGO,TIPO) VALUES (7,'A')",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',7,'Transportes Rápidos SL')",
			"INSERT INTO ATRANSPORTES (CODIGO,FORATBUL,FORATORD) VALUES (7,1,1)",
			"INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,ATRANSPORTE) VALUES (2026,'Z',1,1,DATE '2026-12-13',1,7)");
		DeliveryNoteMaster window = new DeliveryNoteMaster(context, params);
		window.addNotify();
		// Loading the note through the model must fill in the name field next to the code.
		window.model.find(2026, "Z", 1);
		assertEquals("Transportes Rápidos SL", window.model.transportAgencyName.getText());
	}

	/** Almacén > Artículos > Tarifas de proveedores: Siguiente onto an article without tariffs leaves nothing of the last supplier shown. */
	@Test
	void theSupplierTariffPanelEmptiesOnAnArticleWithoutTariff() throws Exception
	{
		// A supplier in a second currency, so the panel shows a symbol, and a single net tariff of
		// 8 for A1.
		sql("INSERT INTO MONEDAS (CODIGO,NOMBRE,SIMBOLO) VALUES (2,'Dolar','$')",
			"INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA) VALUES (2,'P',2)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',2,'Import USA Inc')",
			"INSERT INTO TARIFASPRO (ARTICULO,PROVEEDOR,PRECIO,NETO,DESCUENTO,DTO1,DTO2,DTO3) VALUES ('A1',2,8,TRUE,0,0,0,0)");
		SupplierRefForm window = new SupplierRefForm(context, params);
		window.addNotify();
		// Primero then Siguiente is expected to reach A1, the second article in the bar's order.
		DocumentWindowsTest.click(window.recordBar, "Primero");
		DocumentWindowsTest.click(window.recordBar, "Siguiente");
		assertEquals("A1", window.listPanel.getFieldMap().get("CODIGO"));
		// The grid holding the single tariff row. Selecting that row fills the supplier fields
		// that are checked next.
		JTable grid = first(window.getContentPane(), JTable.class, t -> t.getRowCount() == 1);
		grid.setRowSelectionInterval(0, 0);
		assertTrue(first(window.getContentPane(), JTextComponent.class, f -> f.getText().equals("Import USA Inc")) != null);
		// A2 has no supplier tariffs.
		DocumentWindowsTest.click(window.recordBar, "Siguiente");
		assertEquals("A2", window.listPanel.getFieldMap().get("CODIGO"));
		// The supplier's name, the currency symbol and the formatted price must all be gone from
		// every text field. The message names whichever value remained.
		for (String shown : new String[] { "Import USA Inc", "$", "8,00" })
			assertEquals(null, first(window.getContentPane(), JTextComponent.class, f -> f.getText().equals(shown)), shown);
	}
}
