package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JTable;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** A received purchase invoice keeps its registration date, its print draws its lines in the lines table, an order's reception loads its lines, a VAT record keeps empty amounts as zero; the reception's total and note dialog; a line received in part, the rows the line editor moves on to. */
@org.junit.jupiter.api.Timeout(value = 3, unit = java.util.concurrent.TimeUnit.MINUTES)
class PurchaseReceptionTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static AppContext context;
	static ManagementParams params;

	@BeforeAll
	static void open() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		UserRights rights = UserRights.load(db, "DBA");
		context = (AppContext) Proxy.newProxyInstance(PurchaseReceptionTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db : m.getReturnType() == UserRights.class ? rights : null);
		params = new ManagementParams(db);
		String line = "(PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,DESCUENTO,NETO,TIPOIVA,ALMACEN,DTO1,DTO2,DTO3) VALUES (1,";
		try (Statement s = db.createStatement())
		{
			for (String sql : new String[] {
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',1,'Suministros Norte SL')",
				// Gastos financieros empty, as Personal > Proveedores > Consulta saves a new supplier
				"INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA,IVA) VALUES (1,'P',1,1,TRUE)",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,PVENTA1) VALUES ('T1','Tuerca',1,10,0,20)",
				"INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES) VALUES (1,DATE '2026-12-10','A-1',1,50,1,0,0,0,0,0)",
				"INSERT INTO COMALBLIN " + line + "DATE '2026-12-10','A-1',1,'T1','Tuerca',5,0,10,0,FALSE,1,1,0,0,0)" })
				s.executeUpdate(sql);
		}
		db.commit();
	}

	private static String query(String sql) throws Exception
	{
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Compras > Facturas > Recepción: the Fecha registro typed is the one stored, not the date that the series' rule proposes as the series is set (it ran again at Aceptar); a supplier's empty Gastos financieros is stored as zero. */
	@Test
	void aReceivedInvoiceKeepsItsRegistrationDate() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
		try
		{
			InvoiceReceiptFrame[] receipt = { null };
			RecordFormFaultsTest.onEdt(() -> {
				receipt[0] = (InvoiceReceiptFrame) frame.openProcess("ComFacturasRecibir");
				receipt[0].panel.supplierCodeField.setObject(1);
				// Leaving the field lists the supplier's notes
				for (java.awt.event.FocusListener l : receipt[0].panel.supplierCodeField.getFocusListeners())
					l.focusLost(new FocusEvent(receipt[0].panel.supplierCodeField, FocusEvent.FOCUS_LOST));
			});
			EventQueue.invokeLater(receipt[0].panel::acceptPressed);
			PurchaseInvoiceFrame invoice = StartTest.waitFor(() -> StartTest.visible(PurchaseInvoiceFrame.class, d -> true));
			RecordFormFaultsTest.onEdt(() -> {
				invoice.invoiceNumberField.setObject("F-1");
				invoice.invoiceIssueDateField.setObject(new XDate(20261212));
				// Fecha registro, beside the record number
				StartTest.find(invoice, DateField.class).get(1).setObject(new XDate(20261205));
			});
			EventQueue.invokeLater(invoice::confirmDialog);
			assertEquals("2026-12-05", StartTest.waitFor(() -> query("SELECT FECHAREG FROM IVASOP WHERE DOCUMENTO='F-1'")));
			// The supplier's empty Gastos financieros is none on the invoice, which its print adds up
			assertEquals("0.00", query("SELECT PGASFIN FROM COMFACTURAS WHERE NUMERO='F-1'"));
		}
		finally
		{
			EventQueue.invokeAndWait(frame::dispose);
		}
	}

	/** Compras > Facturas > Impresión: the invoice's lines are drawn in the lines table, below the header (not in its concept column's rectangle at the page's top). */
	@Test
	void aPurchaseInvoicesLinesAreInItsLinesTable() throws Exception
	{
		PageBox page = invoicePage(9, 1, 1);
		ReportTable lines = null, header = null;
		for (DrawItem item : page.getItems())
			if (item instanceof ReportTable && ((ReportTable) item).hasColumn("PRECIO"))
				lines = (ReportTable) item;
			else if (item instanceof ReportTable && ((ReportTable) item).hasColumn("FACTURA"))
				header = (ReportTable) item;
		assertTrue(lines.getBounds().y >= header.getBounds().y + header.getBounds().height, lines.getBounds() + " " + header.getBounds());
		assertTrue(lines.getBounds().width > lines.getColumnBounds("NOMBRE").width);
	}

	/** Compras > Facturas > Impresión: each line of the invoice takes a line of its own (two lines print as two). */
	@Test
	void eachLineOfAPurchaseInvoicePrintsOnItsOwnLine() throws Exception
	{
		PageBox page = invoicePage(8, 2, 2);
		ReportTable lines = null;
		for (DrawItem item : page.getItems())
			if (item instanceof ReportTable && ((ReportTable) item).hasColumn("PRECIO"))
				lines = (ReportTable) item;
		assertEquals(2, lines.getPrintedLines());
		// The invoice, without what a cost allocation reads, goes: a later reception's allocation would meet it
		dropInvoice(8);
	}

	/** Compras > Facturas > Impresión in a format with Dúplex ticked: the back of the invoice's sheet is a blank page of its size and margins. */
	@Test
	void theBackOfADuplexInvoiceIsABlankPageOfItsSize() throws Exception
	{
		PageBox front = invoicePage(7, 1, 3);
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("UPDATE FORCOMFAC SET DUPLEX=TRUE WHERE CODIGO=3");
		}
		db.commit();
		PageBox back = new PurchaseInvoicePrint(context, params).makePages(printOptions(7, 3)).get(1)[0];
		assertEquals(front.getBounds(), back.getBounds());
		assertEquals(front.getMargins(), back.getMargins());
		assertTrue(back.getItems().isEmpty());
		// The invoice goes, as in the test above: a later reception would meet it
		dropInvoice(7);
	}

	/**
	 * The first page of supplier 1's invoice F-n of 2026-12-n (VAT record C n), over its note A-n of the day before with the
	 * given number of lines of 5 T1 at 10, printed in a new format of code format as Compras > Facturas > Formatos makes it.
	 */
	private static PageBox invoicePage(int n, int lineCount, int format) throws Exception
	{
		String zeros = "DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,EMBALAJES", amounts = "BASEEX,GASTOSF,BASERET,PORRET,IMPRET";
		for (String c : new String[] { "BRUTO", "IDCOM", "IDESP", "IDPPAG" })
			for (String d : "X1234".split(""))
				zeros += "," + c + d;
		for (String c : new String[] { "IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP" })
			for (String d : "1234".split(""))
				amounts += "," + c + d;
		String note = "DATE '2026-12-0" + (n - 1) + "','A-" + n + "'", invoice = "DATE '2026-12-0" + n + "'";
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN,FACFECHA,FACNUMERO) VALUES (1," + note + ",1," + 50 * lineCount + "," + invoice + ",'F-" + n + "')");
			for (int l = 1; l <= lineCount; l++)
				s.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) VALUES (1," + note + "," + l + ",'T1','Tuerca',5,10,0,1)");
			s.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO," + zeros + ") VALUES (1," + invoice + ",'F-" + n + "',2026,'C'," + n
				+ ",0".repeat(zeros.split(",").length) + ")");
			s.executeUpdate("INSERT INTO IVASOP (CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO,FORMAPAGO," + amounts + ") VALUES ('P',1," + invoice + ",2026,'C'," + n + ",1"
				+ ",0".repeat(amounts.split(",").length) + ")");
		}
		db.commit();
		PurchaseInvoiceForms formats = new PurchaseInvoiceForms(context);
		DocumentWindowsTest.click(formats.recordBar, "Nuevo");
		formats.getForms().get(0).getFieldMap().put("CODIGO", (Object) format);
		formats.getForms().get(0).getFieldMap().put("NOMBRE", (Object) ("FACTURA " + format));
		DocumentWindowsTest.click(formats.recordBar, "Guardar");
		return new PurchaseInvoicePrint(context, params).makePages(printOptions(n, format)).get(0)[0];
	}

	/** The print options of invoice F-n in format format, one copy. */
	private static FieldMap printOptions(int n, int format)
	{
		FieldMap options = new FieldMap();
		options.put("PROVEEDOR", (Object) 1);
		options.put("FECHA", (Object) new XDate(20261200 + n));
		options.put("NUMERO", (Object) ("F-" + n));
		options.put("NUMCOPIAS", (Object) 1);
		options.put("FORMATO", (Object) format);
		return options;
	}

	/** Deletes invoice F-n of invoicePage with its note and VAT record. */
	private static void dropInvoice(int n) throws Exception
	{
		try (Statement s = db.createStatement())
		{
			for (String t : new String[] { "COMALBLIN", "COMALBARANES", "COMFACTURAS" })
				s.executeUpdate("DELETE FROM " + t + " WHERE PROVEEDOR=1 AND NUMERO LIKE '_-" + n + "'");
			s.executeUpdate("DELETE FROM IVASOP WHERE ANYO=2026 AND SERIE='C' AND NUMERO=" + n);
		}
		db.commit();
	}

	/** Compras > Pedidos > Recepción: with the header typed and the focus out of it (a Tab from Almacén into the empty grid), Aceptar loads the order's pending lines. */
	@Test
	void theReceptionsAceptarLoadsTheOrdersLines() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FORMAPAGO,CAMBIO,SERVIDO) VALUES (2026,'P',1,1,1,1,FALSE)");
			for (int n = 1; n <= 2; n++)
				s.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,UNIDADES,PRECIO,DESCUENTO,ARTICULO,NOMBRE,TIPOIVA,ALMACEN,DTO1,DTO2,DTO3,NETO)"
					+ " VALUES (2026,'P',1," + n + ",FALSE,4,10,0,'T1','Tuerca',1,1,0,0,0,FALSE)");
		}
		db.commit();
		PurchaseReceipt reception = new OrderReceptionWindow(context, params).headerPanel;
		reception.showInitialValues();
		reception.supplier.setObject(1);
		reception.owner.orderField.setObject(2026);
		reception.owner.supplierField.setObject("P");
		reception.owner.deliveryField.setObject(1);
		reception.acceptPressed();
		assertEquals(2, DocumentWindowsTest.first(reception, JTable.class).getRowCount());
	}

	/** Compras > Pedidos > Recepción, P/2 (Tuerca 5 @10, Tornillo 4 @5): Tornillo's row marked in the list counts in 'Total servido', and Aceptar opens the note dialog with the supplier, that total and no number (not the last note's). */
	@Test
	void aRowMarkedCountsAndTheNoteOpensWithIt() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FORMAPAGO,CAMBIO,SERVIDO) VALUES (2026,'P',2,1,1,1,FALSE)");
			s.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,UNIDADES,PRECIO,DESCUENTO,ARTICULO,NOMBRE,TIPOIVA,ALMACEN,DTO1,DTO2,DTO3,NETO)"
				+ " VALUES (2026,'P',2,1,FALSE,5,10,0,'T1','Tuerca',1,1,0,0,0,FALSE),(2026,'P',2,2,FALSE,4,5,0,'T1','Tornillo',1,1,0,0,0,FALSE)");
		}
		db.commit();
		OrderReceptionWindow window = new OrderReceptionWindow(context, params);
		PurchaseReceipt reception = window.headerPanel;
		reception.showInitialValues();
		reception.supplier.setObject(1);
		window.orderField.setObject(2026);
		window.supplierField.setObject("P");
		window.deliveryField.setObject(2);
		reception.acceptPressed();
		DocumentWindowsTest.first(reception, ColumnSet.class).showList();
		DocumentWindowsTest.first(reception, JTable.class).setRowSelectionInterval(1, 1);
		window.detailPanel.number.setValue("A-1");
		DialogHookJoinsTest.later(reception::acceptPressed);
		String[] note = { null };
		DialogHookJoinsTest.when("Albarán", d -> {
			note[0] = window.detailPanel.supplier.getObject() + " " + DocumentWindowsTest.first(d, DecimalField.class).getBigDecimal() + " " + window.detailPanel.number.getObject();
			DialogHookJoinsTest.button(d, "Cancelar").doClick();
		});
		assertEquals("20.00; 1 20.00 null", reception.total.getBigDecimal() + "; " + note[0]);
	}

	/** The rows that the query reads: their values, trimmed, one row after another. */
	private static String rows(String sql) throws Exception
	{
		StringBuilder seen = new StringBuilder();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					seen.append(String.valueOf(rs.getObject(i)).trim()).append(i < rs.getMetaData().getColumnCount() ? " " : "; ");
		}
		return seen.toString();
	}

	/** An order of supplier 1 with these lines of Tuerca (units @ price), its reception's lines loaded and listed. */
	static OrderReceptionWindow receptionOf(int number, int[][] lines) throws Exception
	{
		try (Statement s = db.createStatement())
		{
			int total = 0;
			for (int[] l : lines)
				total += l[0] * l[1];
			s.executeUpdate("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FORMAPAGO,CAMBIO,SERVIDO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO,DTOCOM,DTOESP,DTOPPAG)"
				+ " VALUES (2026,'P'," + number + ",1,1,1,FALSE," + total + "," + total + ",0,0,0,0,0)");
			for (int n = 0; n < lines.length; n++)
				s.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,UNIDADES,PRECIO,DESCUENTO,ARTICULO,NOMBRE,TIPOIVA,ALMACEN,DTO1,DTO2,DTO3,NETO)"
					+ " VALUES (2026,'P'," + number + "," + (n + 1) + ",FALSE," + lines[n][0] + "," + lines[n][1] + ",0,'T1','Tuerca',1,1,0,0,0,FALSE)");
		}
		db.commit();
		OrderReceptionWindow window = new OrderReceptionWindow(context, params);
		window.headerPanel.showInitialValues();
		window.headerPanel.supplier.setObject(1);
		window.orderField.setObject(2026);
		window.supplierField.setObject("P");
		window.deliveryField.setObject(number);
		window.headerPanel.acceptPressed();
		return window;
	}

	/** The line editor: the units given to the current line, and its Aceptar. */
	static void giveUnits(OrderReceptionWindow window, int units)
	{
		DocumentWindowsTest.first(window.headerPanel, ColumnSet.class).listMode = false;
		StartTest.find(window.headerPanel, ScaledNumberField.class).get(0).setObject(new java.math.BigDecimal(units));
		window.headerPanel.acceptPressed();
	}

	/** Aceptar in the list, and in the note dialog with this number; gives back the total that the dialog offered. */
	static String receive(OrderReceptionWindow window, String number) throws Exception
	{
		Thread accept = new Thread(window.headerPanel::acceptPressed);
		accept.start();
		String[] total = { null };
		DialogHookJoinsTest.when("Albarán", d -> {
			total[0] = String.valueOf(DocumentWindowsTest.first(d, DecimalField.class).getBigDecimal());
			window.detailPanel.number.setValue(number);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		accept.join(30000);
		EventQueue.invokeAndWait(() -> { });
		return total[0];
	}

	/**
	 * Compras > Pedidos > Recepción, P/3 (lines 3 @10, 2 @5): the first row marked, 2 u in the line editor, Aceptar (the editor
	 * moves on to the second), Cancelar (that row, given nothing, is left), note A-60 of 2 u; then no row is marked, 'Total servido'
	 * 0,00, and the first row proposes its 1 pending unit, which A-61 receives: 3 of 3 (before: the row stayed marked with 2, which
	 * A-61 received again, and the total showed A-60's, 20,00).
	 */
	@Test
	void aLineReceivedInPartProposesItsRestUnmarked() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		OrderReceptionWindow window = receptionOf(3, new int[][] { { 3, 10 }, { 2, 5 } });
		JTable grid = DocumentWindowsTest.first(window.headerPanel, JTable.class);
		grid.setRowSelectionInterval(0, 0);
		giveUnits(window, 2);
		window.headerPanel.cancel();
		assertEquals("20.00", receive(window, "A-60"));
		assertEquals("0.00 0 1.00", window.headerPanel.total.getBigDecimal() + " " + grid.getSelectedRowCount() + " " + grid.getValueAt(0, 5));
		grid.setRowSelectionInterval(0, 0);
		assertEquals("10.00", receive(window, "A-61"));
		assertEquals("A-60 2.00; A-61 1.00; 1 3.00 true; 2 0.00 false; ", rows("SELECT NUMERO,UNIDADES FROM COMALBLIN WHERE NUMERO LIKE 'A-6%' ORDER BY NUMERO")
			+ rows("SELECT LINEA,UNISERVIDO,SERVIDO FROM COMPEDLIN WHERE NUMERO=3 ORDER BY LINEA"));
	}

	/**
	 * Compras > Pedidos > Recepción, P/4 (lines 5 @10, 4 @5, 10 @1): the first row marked, 3 u in the line editor, which moves
	 * on to the second: 2 u, then to the third: no units; 'Total servido' 40,00, the note dialog's, and A-70 receives lines 1
	 * and 2 with 3 and 2 u (before: 20,00 shown and offered, A-70 of 30,00 with line 1 alone).
	 */
	@Test
	void theRowsTheLineEditorMovesOnToAreCountedAndReceived() throws Exception
	{
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		OrderReceptionWindow window = receptionOf(4, new int[][] { { 5, 10 }, { 4, 5 }, { 10, 1 } });
		DocumentWindowsTest.first(window.headerPanel, JTable.class).setRowSelectionInterval(0, 0);
		giveUnits(window, 3);
		giveUnits(window, 2);
		giveUnits(window, 0);
		window.headerPanel.cancel();
		assertEquals("40.00 40.00", window.headerPanel.total.getBigDecimal() + " " + receive(window, "A-70"));
		assertEquals("40.00; 1 3.00; 2 2.00; ", rows("SELECT TOTALBARAN FROM COMALBARANES WHERE NUMERO='A-70'")
			+ rows("SELECT LINEA,UNIDADES FROM COMALBLIN WHERE NUMERO='A-70' ORDER BY LINEA"));
	}

	/** Registro de IVA soportado: a record saved with its amounts empty stores zeros, which the creditor's IVA tab (VatPage) adds up. */
	@Test
	void aVatRecordStoresEmptyAmountsAsZero() throws Exception
	{
		PurchaseVatRecordWindow window = new PurchaseVatRecordWindow(context);
		FieldMap record = window.getForms().get(0).getFieldMap();
		DocumentWindowsTest.click(window.recordBar, "Nuevo");
		Object[] key = { 2026, "A", 7, new XDate(20261210), "A", 301 };
		String[] columns = { "ANYO", "SERIE", "NUMERO", "FECHAREG", "CONTIP", "CONCOD" };
		for (int i = 0; i < key.length; i++)
			record.put(columns[i], key[i]);
		DocumentWindowsTest.click(window.recordBar, "Guardar");
		assertEquals("0.00", query("SELECT BASEEX+GASTOSF+IVABIM1+IVAIMP4+RECIMP2 FROM IVASOP WHERE NUMERO=7"));
	}
}
