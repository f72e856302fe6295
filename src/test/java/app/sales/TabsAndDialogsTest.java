/*
 * Opens Fact's main window once, on a new "gest" database seeded in start, and runs four tests
 * against it: each opens a module or report from the frame, drives it on the event thread through
 * RecordFormFaultsTest.onEdt or invokeLater, and checks widgets or queries the shared db
 * connection through row. The frame, connection and seeded rows are static and shared, so rows
 * written by one test stay for the others; the tests close their module window or dialog when
 * done. The class is skipped without a display.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLQuery;

/** From Fact's main window: the address tabs, forecast lines, serials made by FRM_FABRICENT, a creditor's types. */
class TabsAndDialogsTest
{
	@TempDir
	static Path dir;
	static MainFrame2 frame;
	static Connection db;

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// Set before the database is made, so its files land in the JUnit temporary folder.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		// Year 2026 gives the "gest_2026_1" database that db and Fact open.
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = db.createStatement())
		{
			for (String sql : new String[] {
				// Notes V/1 with both addresses and V/2 without.
				"INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,DTOCOM,DTOESP,DTOPPAG,CAMBIO,TPORTES,PORTES,EMBALAJES,ENOMBREF,TNOMBREF)"
					+ " VALUES (2026,'V',1,1,DATE '2026-03-03',1,0,0,0,0,1,1,0,0,'Obra Norte','Transportes Sol')",
				"INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,DTOCOM,DTOESP,DTOPPAG,CAMBIO,TPORTES,PORTES,EMBALAJES)"
					+ " VALUES (2026,'V',2,1,DATE '2026-03-04',1,0,0,0,0,1,1,0,0)",
				// Order P/1 of supplier 1 (10 x 5) and three forecasts of the supplier.
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',1,'Suministros Norte SL')",
				"INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA) VALUES (1,'P',1)",
				"INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES,CAMBIO,FPEDIDO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO,SERVIDO)"
					+ " VALUES (2026,'P',1,1,1,0,0,0,1,1,DATE '2026-12-10',50,50,0,0,FALSE)",
				"INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,ARTICULO,NOMBRE,TIPOIVA,ALMACEN,DTO1,DTO2,DTO3,NETO)"
					+ " VALUES (2026,'P',1,1,FALSE,10,0,0,5,0,'1','Artículo',1,1,0,0,0,50)",
				"INSERT INTO COMPREVISION (CODIGO,PROVEEDOR,ARTICULO,UNIDADES,USUARIO) VALUES (1,1,'1',7,'DBA'),(2,1,'1',3,'DBA'),(3,1,'1',4,'DBA')",
				// S200 numbered by article (serial 1001 made), A100 without serials; order 2026/A/1 in course.
				"INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION) VALUES (3,'Numerada','A')",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,SERTIP,PSTOCKN) VALUES ('S200','Movil serie',0,0,3,FALSE),('A100','Tornillo',0,0,NULL,FALSE)",
				"INSERT INTO ARTSERIES (ARTICULO,SERIE,TIPO) VALUES ('S200','1001',3)",
				"INSERT INTO FABSERIES (CODIGO,NOMBRE,ALMENT,ALMSAL) VALUES ('A','SERIE A',1,1)",
				"INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,ALMENT,ALMSAL,FECHA) VALUES (2026,'A',1,'1',1,1,CURRENT_DATE)",
				// Providers' and creditors' types; creditor 301 of SRV and 302 of ALQ, each with a VAT record.
				"INSERT INTO TIPOSPRO (CODIGO,NOMBRE) VALUES ('NAC','Nacional'),('EXT','Extranjero')",
				"INSERT INTO TIPOSACR (CODIGO,NOMBRE) VALUES ('SRV','Servicios'),('ALQ','Alquileres')",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',301,'Acreedor Uno SL'),('A',302,'Acreedor Dos SL')",
				"INSERT INTO ACREEDORES (CODIGO,TIPO) VALUES (301,'A'),(302,'A')",
				"INSERT INTO ACRTIPOS (ACREEDOR,TIPO) VALUES (301,'SRV'),(302,'ALQ')",
				"INSERT INTO IVASOP (CONTIP,CONCOD,NUMERO,IVABIM1,IVAPOR1,IVAIMP1,FECHAREG,ANYO,SERIE,CAMBIO,BASEEX) VALUES"
					+ " ('A',301,1,100,21,21,DATE '2026-03-15',2026,'C',1,0),('A',302,2,40,21,8.4,DATE '2026-03-15',2026,'C',1,0)" })
				s.executeUpdate(sql);
		}
		// Committed when autocommit is off, so Fact's own connection sees the seeded rows.
		if (!db.getAutoCommit())
			db.commit();
		// Every window left by earlier test classes in this JVM is disposed, so the MainFrame2
		// found next is this class's own.
		EventQueue.invokeAndWait(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose(); });
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (frame != null)
			EventQueue.invokeAndWait(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose(); });
		if (db != null)
			db.close();
	}

	/** The values of the rows, each column after a "|". */
	static String row(String sql) throws Exception
	{
		// All rows and columns are joined with "|" and rows are not told apart: rows (2, 7.00) and
		// (3, 4.00) give "2|7.00|3|4.00", no row gives "", and a null column appends "null".
		StringBuilder b = new StringBuilder();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(b.length() == 0 ? "" : "|").append(rs.getString(i));
		}
		return b.toString();
	}

	/**
	 * Ventas > Albaranes > Mantenimiento, Siguiente from a note with addresses to one without: the address tabs stay
	 * reachable, their fields off until 'Especificar dirección de envío' is ticked, and off again once unticked.
	 */
	@Test
	void anAddressTabStaysReachableWithItsFieldsOffUntilTicked() throws Exception
	{
		RecordFormFaultsTest.onEdt(() -> {
			DeliveryNoteMaster w = (DeliveryNoteMaster) frame.openModule("VENALBARANES");
			SalesDeliveryNoteForm2 note = w.model;
			assertTrue(note.find(2026, "V", 1));
			// From V/1 with both addresses Siguiente moves to V/2 with none, so the tabs are
			// checked on a note whose addresses are empty.
			DocumentWindowsTest.click(w, "Siguiente");
			assertEquals(2, note.getFieldMap().get("NUMERO"));
			assertTrue(note.tabbedPane.isEnabledAt(2) && note.tabbedPane.isEnabledAt(3));
			assertFalse(note.shipFiscalName.isEnabled());
			// Each doClick toggles the box, so the second one unticks it again.
			note.shipAddressEnabled.doClick();
			assertTrue(note.shipFiscalName.isEnabled());
			note.shipAddressEnabled.doClick();
			assertTrue(note.tabbedPane.isEnabledAt(2));
			assertFalse(note.shipFiscalName.isEnabled());
			w.dispose();
		});
	}

	/** Compras > Pedidos > Mantenimiento, Menú: Líneas > Generar líneas de previsión: forecasts 1 and 3 marked become lines of the order. */
	@Test
	void theForecastsMarkedBecomeLinesOfTheOrder() throws Exception
	{
		// One-element arrays let the lambdas run on the event thread hand their result back to the
		// test thread.
		PurchaseFrame[] w = { null };
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = (PurchaseFrame) frame.openModule("COMPEDIDOS");
			w[0].orderForm.first();
		});
		// invokeLater keeps the test thread free to pick the menu entry and wait for the dialog
		// the click opens.
		EventQueue.invokeLater(() -> DocumentWindowsTest.click(w[0], "Menú: Líneas"));
		ArticleTabsAndInvoiceMailTest.clickIn("Compras - Pedidos - Menú", "Generar líneas de previsión");
		ForecastLinesDialog dialog = StartTest.waitFor(() -> StartTest.visible(ForecastLinesDialog.class, d -> true));
		RecordFormFaultsTest.onEdt(() -> {
			// Indices 0 and 2 stand for forecasts 1 and 3, with 7 and 4 units, the expected order
			// of the list.
			StartTest.find(dialog, JList.class).get(0).setSelectedIndices(new int[] { 0, 2 });
			DocumentWindowsTest.click(dialog.getRootPane(), "Aceptar");
		});
		assertEquals("2|7.00|3|4.00", row("SELECT LINEA,UNIDADES FROM COMPEDLIN WHERE LINEA>1 ORDER BY LINEA"));
		assertEquals("2", row("SELECT CODIGO FROM COMPREVISION"));
		RecordFormFaultsTest.onEdt(w[0]::dispose);
	}

	/**
	 * Almacén > Fabricación > Mantenimiento, Generación automática de series on an order in course: refused for an article
	 * without serial control; for S200 two finished lines with the next serials, each made in ARTSERIES with its stock.
	 */
	@Test
	void serialsAreMadeByTheProcedureForAnArticleWithSerialControlOnly() throws Exception
	{
		ManufacturingWindow[] w = { null };
		SerialGenerationDialog[] d = { null };
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = (ManufacturingWindow) frame.openModule("FABRICACION");
			w[0].headerPanel.first();
			d[0] = new SerialGenerationDialog(w[0]);
			// reset runs before the fields are set so the dialog starts from its empty state for
			// this order.
			d[0].reset();
			d[0].article.setObject("A100");
			d[0].count.setObject(2);
		});
		// shown collects the messages shown while confirmDialog runs; A100 has no SERTIP, so it is
		// refused and FABRICENT gets no line.
		assertEquals(List.of("Error: El artículo no tiene control por series."), FormStatesTest.shown(d[0]::confirmDialog));
		assertEquals("", row("SELECT ARTSERIE FROM FABRICENT"));
		RecordFormFaultsTest.onEdt(() -> d[0].article.setObject("S200"));
		assertEquals(List.of(), FormStatesTest.shown(d[0]::confirmDialog));
		// S200 already has serial 1001, so two new serials continue at 1002 and 1003, each with
		// one unit in ARTSERALM.
		assertEquals("1002|1003", row("SELECT ARTSERIE FROM FABRICENT WHERE ARTICULO='S200' ORDER BY LINEA"));
		assertEquals("1002|1003", row("SELECT SERIE FROM ARTSERALM WHERE ARTICULO='S200' AND STOCKUNI=1 ORDER BY SERIE"));
		RecordFormFaultsTest.onEdt(w[0]::dispose);
	}

	/** Contabilidad > Listado de IVA soportado, Acreedor chosen: the creditors' types listed, SRV ticked limits the listing to creditor 301. */
	@Test
	void aCreditorsTypeLimitsTheVatListing() throws Exception
	{
		ReportBase[] report = { null };
		// The report is built on the event thread; its filter dialog is polled for from the test
		// thread because it may show after this returns.
		EventQueue.invokeAndWait(() -> report[0] = frame.runReport("IvaSoportado"));
		VatListingReport vat = (VatListingReport) report[0];
		FilterDialog dialog = StartTest.waitFor(() -> vat.getFilterDialog().isShowing() ? vat.getFilterDialog() : null);
		List<Object> types = new ArrayList<>(), subjects = new ArrayList<>();
		RecordFormFaultsTest.onEdt(() -> {
			StartTest.find(dialog, JRadioButton.class).stream().filter(b -> b.getText().equals("Acreedor")).findFirst().get().doClick();
			JTable list = StartTest.find(vat.typeSelector, JTable.class).get(0);
			for (int i = 0; i < list.getRowCount(); i++)
				types.add(list.getValueAt(i, 1));
			vat.typeSelector.select(List.of("SRV"));
			// The query is walked with hasNext/next, and rows without CONCOD are skipped, so only
			// creditor codes are gathered; 302 of ALQ must be left out once SRV alone is ticked.
			for (SQLQuery q = vat.buildQuery(db, dialog.getFieldMap()); q.hasNext(); q.next())
				if (q.get("CONCOD") != null)
					subjects.add(q.get("CONCOD"));
			dialog.dispose();
		});
		assertEquals(List.of("ALQ", "SRV"), types);
		assertEquals(List.of(301), subjects);
	}
}
