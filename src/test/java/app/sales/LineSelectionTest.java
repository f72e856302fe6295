/*
 * Builds a fresh database in a temporary folder, opens one connection and gives the windows an
 * AppContext proxy in place of the desktop. Each test drives a window through record-bar clicks
 * and typed fields inside FormStatesTest.shown, asserts that it returns an empty list, then reads
 * the saved rows back with SQL through rows. All tests share the one connection and database, so
 * the articles and lots each test inserts stay there for the others. The whole class is skipped
 * where no display exists.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

import lib.util.XDate;

/** The row a grid shows selected is the row whose values the fields hold, and a lot's units left by a click give it its adjustment date. */
class LineSelectionTest
{
	@TempDir
	static Path dir;
	static Connection con;
	static AppContext context;

	@BeforeAll
	static void open() throws Exception
	{
		// The windows get addNotify, so without a screen the assumption aborts setup and skips
		// every test.
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		UserRights rights = UserRights.load(con, "DBA");
		// Connection lookups answer with con, UserRights-returning methods with the loaded rights
		// and boolean methods with false; a proxy returning null for a primitive return type
		// throws NullPointerException, hence the explicit false.
		context = (AppContext) Proxy.newProxyInstance(LineSelectionTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con
				: m.getReturnType() == UserRights.class ? rights : m.getReturnType() == boolean.class ? false : null);
	}

	@AfterAll
	static void close() throws Exception
	{
		// con stays null when setup stopped before openConnection, for example when the headless
		// assumption skipped the class.
		if (con != null)
			con.close();
	}

	/**
	 * Joins every column of every row with "|", rows included, so two rows (L1, 10.00) and (L3,
	 * 2.00) give "L1|10.00|L3|2.00"; an empty result gives "".
	 */
	static String rows(String sql) throws Exception
	{
		StringBuilder b = new StringBuilder();
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(b.length() == 0 ? "" : "|").append(rs.getString(i));
		}
		return b.toString();
	}

	/** Ventas > Albaranes, tab Líneas: after Borrar: Líneas and after Primero no row is shown selected but the one the fields hold, so a click on a row loads it. */
	@Test
	void aRowClickedAfterADeleteOrPrimeroIsLoaded() throws Exception
	{
		DeliveryNoteMaster window = new DeliveryNoteMaster(context, new ManagementParams(con));
		window.addNotify();
		SalesNoteLineForm lines = window.detailModel;
		javax.swing.JTable grid = lines.getTable().grid;
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			window.model.getFieldMap().put("CLIENTE", (Object) 1);
			window.model.getFieldMap().put("FORMAPAGO", (Object) 1);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			// Three lines of article 1, with 3, 2 and 1 units.
			for (int units : new int[] { 3, 2, 1 })
			{
				DocumentWindowsTest.click(window.recordBar, "Nuevo: L\u00edneas");
				lines.getFieldMap().put("ARTICULO", (Object) "1");
				lines.getFieldMap().put("UNIDADES", (Object) new java.math.BigDecimal(units));
				DocumentWindowsTest.click(window.recordBar, "Guardar: L\u00edneas");
			}
			lines.setConfirmDelete(false);
			// Deleting row 0 twice leaves a single line in the note.
			for (int i = 0; i < 2; i++)
			{
				grid.setRowSelectionInterval(0, 0);
				DocumentWindowsTest.click(window.recordBar, "Borrar: L\u00edneas");
			}
			// The line that is left, chosen, then the note read again.
			grid.setRowSelectionInterval(0, 0);
			DocumentWindowsTest.click(window.recordBar, "Primero");
			grid.setRowSelectionInterval(0, 0);
			// The units typed here replace those of the one line left, so the saved line must be
			// the one the fields hold.
			FormStatesTest.typeIn((TextField) lines.getFieldMap().getField("UNIDADES"), "7");
			DocumentWindowsTest.click(window.recordBar, "Guardar: L\u00edneas");
		}));
		// One row only: a second row would mean the click saved a new line instead of the loaded
		// one.
		assertEquals("1|7.00", rows("SELECT ARTICULO,UNIDADES FROM VENALBLIN"));
	}

	/** Almacén > Artículos > Mantenimiento, Series / almacén: a lot picked, Nuevo, a new lot with units saved: the adjustment lands on the new lot, the one picked stays. */
	@Test
	void aNewLotWithUnitsIsAdjustedOnItself() throws Exception
	{
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,SERTIP,PSTOCKN) VALUES ('S200','Queso lote',0,0,1,FALSE)"))
		{
			ps.executeUpdate();
		}
		// Both lots exist for S200, but only L1 receives stock below.
		for (String lot : new String[] { "L1", "L3" })
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ARTSERIES (ARTICULO,SERIE) VALUES ('S200',?)"))
			{
				ps.setObject(1, lot);
				ps.executeUpdate();
			}
		try (PreparedStatement ps = con.prepareStatement("CALL STOCK_ACTUALIZAR (?,?,?,?,?,?)"))
		{
			// This call gives L1 ten units, which both final queries expect as L1|10.00.
			Object[] v = { "S200", "L1", 1, new XDate(20260101), java.math.BigDecimal.TEN, 0 };
			for (int i = 0; i < v.length; i++)
				ps.setObject(i + 1, v[i]);
			ps.executeUpdate();
		}
		ArticleEditor window = new ArticleEditor(context, new ManagementParams(con));
		window.addNotify();
		StockSeriesForm lots = window.tradePage;
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			assertTrue(window.mainPage.find("S200"));
			// L1 is picked before Nuevo, so the save must not move the adjustment onto the picked
			// lot.
			lots.getTable().grid.setRowSelectionInterval(0, 0);
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Series en almac\u00e9n");
			FormStatesTest.typeIn((TextField) lots.getFieldMap().getField("SERIE"), "L3");
			FormStatesTest.typeIn((TextField) lots.getFieldMap().getField("ALMACEN"), "1");
			FormStatesTest.typeIn((TextField) lots.getFieldMap().getField("STOCKUNI"), "2");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Series en almac\u00e9n");
		}));
		assertEquals("L1|10.00|L3|2.00", rows("SELECT SERIE,STOCKUNI FROM ARTSERALM WHERE ARTICULO='S200' ORDER BY SERIE"));
		// Each lot has its own adjustment line, L1 from the procedure and L3 from the form.
		assertEquals("L1|10.00|L3|2.00", rows("SELECT ARTSERIE,UNIDADES FROM AJUSLIN WHERE ARTICULO='S200' ORDER BY ARTSERIE"));
	}

	/** Nuevo: Series en almacén, lot L3, warehouse 1, Unidades 2 left by a click on Guardar: the date is today's and the lot is saved with its stock. */
	@Test
	void unitsLeftByAClickEnableTheDate() throws Exception
	{
		// L1's stock is inserted directly, without an adjustment line, so AJUSLIN ends with L3's
		// line alone.
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,SERTIP,PSTOCKN) VALUES ('S100','Queso lote',0,0,1,FALSE)");
			s.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE) VALUES ('S100','L1'),('S100','L3')");
			s.executeUpdate("INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ,CEROUNI) VALUES ('S100','L1',1,10,0,FALSE)");
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('S100',1,10,0)");
		}
		ArticleEditor window = new ArticleEditor(context, new ManagementParams(con));
		window.addNotify();
		StockSeriesForm lots = window.tradePage;
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			assertTrue(window.mainPage.find("S100"));
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Series en almac\u00e9n");
			FormStatesTest.typeIn((TextField) lots.getFieldMap().getField("SERIE"), "L3");
			FormStatesTest.typeIn((TextField) lots.getFieldMap().getField("ALMACEN"), "1");
			TextField units = (TextField) lots.getFieldMap().getField("STOCKUNI");
			// setText moves no focus, so the focus loss a mouse press causes is delivered to the
			// field's listeners by hand next.
			units.setText("2");
			// The focus goes to the button clicked, as the mouse press gives it before the button acts.
			FocusEvent left = new FocusEvent(units, FocusEvent.FOCUS_LOST, false, null, FocusEvent.Cause.MOUSE_EVENT);
			for (FocusListener l : units.getFocusListeners())
				l.focusLost(left);
			DocumentWindowsTest.click(window.recordBar, "Guardar: Series en almac\u00e9n");
		}));
		assertEquals("L1|1|10.00|L3|1|2.00", rows("SELECT SERIE,ALMACEN,STOCKUNI FROM ARTSERALM WHERE ARTICULO='S100' ORDER BY SERIE"));
		assertEquals("L3|1|2.00", rows("SELECT ARTSERIE,ALMACEN,UNIDADES FROM AJUSLIN WHERE ARTICULO='S100'"));
		// The warehouse total is the ten inserted plus the two adjusted: 10 + 2 = 12.00.
		assertEquals("12.00", rows("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='S100' AND ALMACEN=1"));
	}
}
