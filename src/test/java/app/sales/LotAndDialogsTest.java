package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** From Fact's main window: a raw material's lot in Fabricación, and an error dialog's long message. */
class LotAndDialogsTest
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
				// S100 of a lot type (NUMERACION M), lots L1 and L2 in warehouse 1; order 2026/A/1.
				"INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION) VALUES (2,'Lotes','M')",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,SERTIP,PSTOCKN) VALUES ('S100','Yogur lote',0,0,2,FALSE)",
				"INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,CEROUNI) VALUES ('S100','L1',1,10,FALSE)",
				"INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,CEROUNI) VALUES ('S100','L2',1,4,FALSE)",
				"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI) VALUES ('S100',1,14)",
				"INSERT INTO FABSERIES (CODIGO,NOMBRE,ALMENT,ALMSAL) VALUES ('A','SERIE A',1,1)",
				"INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,ALMENT,ALMSAL,FECHA) VALUES (2026,'A',1,'0',1,1,CURRENT_DATE)",
				// A creditor's VAT record, its amounts 0.
				"INSERT INTO IVASOP (CONTIP,CONCOD,FECHAREG,FECHADOC,ANYO,SERIE,NUMERO,DOCUMENTO,CAMBIO,GASTOSF,DUAARANCEL,BASEEX,PORRET,IMPRET) VALUES ('A',1,CURRENT_DATE,CURRENT_DATE,2026,'A',1,'F-1',1,0,0,0,0,0)" })
				s.executeUpdate(sql);
			for (String c : "IVABIM,RECBIM,IVAPOR,IVAIMP,RECPOR,RECIMP".split(","))
				for (int i = 1; i <= 4; i++)
					s.executeUpdate("UPDATE IVASOP SET " + c + i + "=0");
		}
		if (!db.getAutoCommit())
			db.commit();
		// A modal dialog that another class's test left open would keep this frame from the focus.
		EventQueue.invokeAndWait(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose(); });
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

	/**
	 * Almac\u00e9n > Fabricaci\u00f3n > Mantenimiento, tab Materias primas: S100 put in Art\u00edculo by code (the field not focused)
	 * runs the article's load before the serial's rule, so Serie stays enabled; L2 chosen from its list is saved.
	 */
	@Test
	void aRawMaterialsLotIsChosenAndSaved() throws Exception
	{
		ManufacturingWindow[] w = { null };
		FinishedGoodsOutputForm[] line = { null };
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = (ManufacturingWindow) frame.openModule("FABRICACION");
			w[0].headerPanel.first();
			line[0] = w[0].footerPanel;
			DocumentWindowsTest.click(w[0], "Nuevo: Materias primas");
			line[0].warehouse.requestFocusInWindow();
		});
		// Almac\u00e9n holds the focus (where the main window has it at all), not Art\u00edculo.
		StartTest.waitFor(() -> line[0].warehouse.isFocusOwner() || !frame.isFocused() ? line : null);
		RecordFormFaultsTest.onEdt(() -> line[0].article.setObject("S100"));
		RecordFormFaultsTest.onEdt(() -> assertTrue(line[0].articleSeries.isEnabled(), "Serie enabled"));
		SearchListTest.choose(line[0].articleSeries, "Series del art\u00edculo en el almac\u00e9n", 1);
		RecordFormFaultsTest.onEdt(() -> line[0].units.setObject(BigDecimal.ONE));
		assertEquals(java.util.List.of(), FormStatesTest.shown(() -> DocumentWindowsTest.click(w[0], "Guardar: Materias primas")));
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT ARTICULO,ARTSERIE FROM FABRICSAL"))
		{
			assertTrue(rs.next());
			assertEquals("S100 L2", rs.getString(1).trim() + " " + rs.getString(2).trim());
		}
	}

	/**
	 * Almac\u00e9n > Art\u00edculos > Mantenimiento, tab Series / almac\u00e9n: a new lot's Unidades typed and a quick click on
	 * Guardar: Series en almac\u00e9n, its action before Unidades' focus lost: the save waits for it, so the units' change fills F. ajuste
	 * first and the lot is saved with its adjustment.
	 */
	@Test
	void aQuickClickOnGuardarTakesTheUnitsBeingTyped() throws Exception
	{
		ArticleEditor[] w = { null };
		TextField[] units = { null };
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = (ArticleEditor) frame.openModule("ARTICULOS");
			assertTrue(w[0].mainPage.find("S100"));
			for (javax.swing.JTabbedPane t : StartTest.find(w[0], javax.swing.JTabbedPane.class))
				for (String tab : new String[] { "Almac\u00e9n", "Series / almac\u00e9n" })
					if (t.indexOfTab(tab) >= 0)
						t.setSelectedIndex(t.indexOfTab(tab));
			DocumentWindowsTest.click(w[0].recordBar, "Nuevo: Series en almac\u00e9n");
			FieldMap lot = w[0].tradePage.getFieldMap();
			FormStatesTest.typeIn((TextField) lot.getField("SERIE"), "L3");
			FormStatesTest.typeIn((TextField) lot.getField("ALMACEN"), "1");
			units[0] = (TextField) lot.getField("STOCKUNI");
			units[0].requestFocusInWindow();
		});
		StartTest.waitFor(() -> units[0].isFocusOwner() ? units : null);
		RecordFormFaultsTest.onEdt(() -> {
			units[0].setText("2");
			// A quick click: its release is queued before the focus change that its press asks for.
			javax.swing.AbstractButton save = StartTest.find(w[0].recordBar, javax.swing.AbstractButton.class).stream().filter(b -> "Guardar: Series en almac\u00e9n".equals(b.getText())).findFirst().get();
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				save.getToolkit().getSystemEventQueue().postEvent(new MouseEvent(save, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		// The save comes after the focus change, which comes after the click: twice round the event queue.
		RecordFormFaultsTest.onEdt(() -> { });
		assertEquals(java.util.List.of(), FormStatesTest.shown(() -> { }));
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT A.STOCKUNI, J.UNIDADES FROM ARTSERALM A JOIN AJUSLIN J ON J.ARTSERIE=A.SERIE WHERE A.SERIE='L3'"))
		{
			assertTrue(rs.next());
			assertEquals("2.00 2.00", rs.getString(1) + " " + rs.getString(2));
		}
	}

	/** Contabilidad, Registro de IVA soportado: Fecha registro emptied and Guardar: the Error dialog, whose message holds the UPDATE's long column list, stays within 1400 px. */
	@Test
	void aLongErrorMessageStaysOnTheScreen() throws Exception
	{
		BaseWindow[] vat = { null };
		RecordFormFaultsTest.onEdt(() -> {
			FieldMap key = new FieldMap("ANYO", "SERIE", "NUMERO");
			key.put("ANYO", (Object) 2026).put("SERIE", (Object) "A").put("NUMERO", (Object) 1);
			vat[0] = frame.openWindow("IVASOP", key);
			vat[0].getForms().get(0).getFieldMap().put("FECHAREG", (Object) null);
		});
		Rectangle[] shown = { null };
		DialogHookJoinsTest.later(() -> DocumentWindowsTest.click(vat[0], "Guardar"));
		DialogHookJoinsTest.when("Error", d -> {
			shown[0] = d.getBounds();
			d.dispose();
		});
		assertTrue(shown[0].width < 1400, "width " + shown[0].width);
	}
}
