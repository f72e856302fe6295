package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Series / almacén: the units of a lot left by a click give it its adjustment date, as Tab and Enter do (issue 74, item 5). */
class AdjustmentDateTest
{
	@TempDir
	static Path dir;
	static Connection con;
	static AppContext context;

	@BeforeAll
	static void open() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		UserRights rights = UserRights.load(con, "DBA");
		context = (AppContext) Proxy.newProxyInstance(AdjustmentDateTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con
				: m.getReturnType() == UserRights.class ? rights : m.getReturnType() == boolean.class ? false : null);
	}

	@AfterAll
	static void close() throws Exception
	{
		if (con != null)
			con.close();
	}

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

	/** Nuevo: Series en almacén, lot L3, warehouse 1, Unidades 2 left by a click on Guardar: the date is today's and the lot is saved with its stock. */
	@Test
	void unitsLeftByAClickEnableTheDate() throws Exception
	{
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
			units.setText("2");
			// The focus goes to the button clicked, as the mouse press gives it before the button acts.
			FocusEvent left = new FocusEvent(units, FocusEvent.FOCUS_LOST, false, null, FocusEvent.Cause.MOUSE_EVENT);
			for (FocusListener l : units.getFocusListeners())
				l.focusLost(left);
			DocumentWindowsTest.click(window.recordBar, "Guardar: Series en almac\u00e9n");
		}));
		assertEquals("L1|1|10.00|L3|1|2.00", rows("SELECT SERIE,ALMACEN,STOCKUNI FROM ARTSERALM WHERE ARTICULO='S100' ORDER BY SERIE"));
		assertEquals("L3|1|2.00", rows("SELECT ARTSERIE,ALMACEN,UNIDADES FROM AJUSLIN WHERE ARTICULO='S100'"));
		assertEquals("12.00", rows("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='S100' AND ALMACEN=1"));
	}
}
