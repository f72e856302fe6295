package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;
import lib.util.XTime;

/** Compras > Albaranes: the cost prices of a supplier without financial costs; Ventas > Albaranes: the cost update window; Ventas > Facturación: an invoice annulled and recovered. */
class CostAndAnnulTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static ManagementParams params;
	static AppContext context;

	@BeforeAll
	static void open() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		params = new ManagementParams(db);
		UserRights rights = UserRights.load(db, "DBA");
		// The main frame's context: its connection, a background task's own, and the cost dialog that its process map gives.
		context = (AppContext) Proxy.newProxyInstance(CostAndAnnulTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db
				: m.getName().equals("openConnection") ? ConnectionBase.openConnection("localhost/gest_2026_1", "DBA")
				: m.getReturnType() == UserRights.class ? rights
				: m.getName().equals("getComponent") && a != null ? new CostPriceUpdateDialog((AppContext) p, params) : null);
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES ('M1','Martillo',10,1,'1',0,0,0,6,0,FALSE)",
			"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('M1',1,100,0)");
	}

	@AfterAll
	static void close() throws Exception
	{
		if (db != null)
			db.close();
	}

	static void sql(String... statements) throws Exception
	{
		try (Statement s = db.createStatement())
		{
			for (String q : statements)
				s.executeUpdate(q);
		}
		db.commit();
	}

	static String rows(String query) throws Exception
	{
		StringBuilder b = new StringBuilder();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(query))
		{
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : ";");
		}
		return b.toString();
	}

	/** Clicks the record bar's button on a thread of its own (what it opens may be modal). */
	static Thread press(BaseWindow window, String button)
	{
		Thread t = new Thread(() -> DocumentWindowsTest.click(window.recordBar, button));
		t.start();
		return t;
	}

	/** Chooses an entry of a menu (its buttons' texts end in blanks). */
	static void choose(Dialog menu, String entry)
	{
		TariffsAndDocumentsTest.first(menu, AbstractButton.class, b -> entry.equals(b.getText().trim())).doClick();
	}

	/**
	 * Compras > Albaranes > Mantenimiento > Menú > Actualizar los precios de coste for a supplier saved without Gastos
	 * financieros (PGASFIN empty): the dialog offers 0,00 and refuses an empty Otros gastos with its own message; given
	 * one, the note's line cost and the article's cost are updated, as for a supplier at 0.
	 */
	@Test
	void aSupplierWithoutFinancialCostsUpdatesTheCostPrices() throws Exception
	{
		sql("INSERT INTO PROVEEDORES (CODIGO,TIPO,IVA,MONEDA,FORMAPAGO,TIPOG,DTOCOM,DTOESP,DTOPPAG,PGASFIN) VALUES (1,'P',TRUE,1,1,1,0,0,0,NULL)",
			"INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES) VALUES (1,CURRENT_DATE,'A-1',1,32,1,0,0,0,0,0)",
			"INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS,PRECIO,DESCUENTO,NETO,TIPOIVA,ALMACEN) VALUES (1,CURRENT_DATE,'A-1',1,'M1',4,0,8,0,FALSE,1,1)");
		PurchaseDeliveryNotesWindow window = new PurchaseDeliveryNotesWindow(context, params);
		window.showInitialValues();
		DocumentWindowsTest.click(window.recordBar, "Último");
		Thread menu = press(window, "Menú");
		DialogHookJoinsTest.when("Menú", d -> choose(d, "Actualizar los precios de coste"));
		String[] offered = new String[1];
		DialogHookJoinsTest.when("Actualizar precios de coste", d -> {
			PriceUpdateForm2 form = (PriceUpdateForm2) d;
			offered[0] = form.financialCostsField.getText();
			form.otherCostsField.setText("");
			DialogHookJoinsTest.later(() -> DocumentWindowsTest.click(d, "Aceptar"));
		});
		String[] refused = new String[1];
		DialogHookJoinsTest.when("Error", d -> {
			refused[0] = (String) DialogHookJoinsTest.first(d, JOptionPane.class).getMessage();
			d.dispose();
		});
		DialogHookJoinsTest.when("Actualizar precios de coste", d -> {
			((PriceUpdateForm2) d).otherCostsField.setText("0");
			DocumentWindowsTest.click(d, "Aceptar");
		});
		menu.join(10000);
		for (int i = 0; i < 100 && rows("SELECT COSTEMC FROM COMALBLIN").startsWith("null"); i++)
			Thread.sleep(100);
		assertEquals("0,00|Falta un importe.", offered[0] + "|" + refused[0]);
		assertEquals("8.0000;8.0000;", rows("SELECT COSTEMC FROM COMALBLIN") + rows("SELECT COSTEBRUTO FROM ARTICULOS WHERE CODIGO='M1'"));
		window.dispose();
	}

	/**
	 * Ventas > Albaranes > Actualiz. de costes: Artículo typed and left shows its cost (bruto 4 + fijo 1); Aceptar lists its
	 * two lines, and the last one selected shows its text in Línea de texto.
	 */
	@Test
	void theCostWindowShowsTheArticlesCostAndTheSelectedLinesText() throws Exception
	{
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,FAMILIA,COSTEBRUTO,COSTEFIJO) VALUES ('C1','Cincel',1,'1',4,1)",
			"INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,CAMBIO) VALUES (2026,'C',1,1,CURRENT_DATE,1,1)",
			"INSERT INTO VENALBLIN (TIPOLIN,ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,CLIENTE,TIPOIVA,CAJAS,ALMACEN,FECHA)"
				+ " VALUES ('N',2026,'C',1,1,'C1','Cincel fino',1,9,0,1,1,0,1,CURRENT_DATE),('N',2026,'C',1,2,'C1','Cincel ancho',2,9,0,1,1,0,1,CURRENT_DATE)");
		// The note is dropped at the end, so the invoice test below lists its own notes only.
		try
		{
			ArticleCostWindow window = new CostUpdateReport(context, params.getEnvironment()).tableRenderer;
			window.article.setText("C1");
			for (FocusListener l : window.article.getFocusListeners())
				l.focusLost(new FocusEvent(window.article, FocusEvent.FOCUS_LOST, false, null, FocusEvent.Cause.TRAVERSAL_FORWARD));
			assertEquals("5,0000", DialogHookJoinsTest.first(window.getContentPane(), DecimalField.class).getText());
			window.accept();
			window.linesPanel.lastButton.doClick();
			JLabel label = TariffsAndDocumentsTest.first(window.getContentPane(), JLabel.class, l -> "Línea de texto:".equals(l.getText()));
			assertEquals("Cincel ancho", DialogHookJoinsTest.first(label.getParent(), TextField.class).getText());
			window.dispose();
		}
		finally
		{
			sql("DELETE FROM VENALBLIN WHERE SERIE='C'", "DELETE FROM VENALBARANES WHERE SERIE='C'");
		}
	}

	/**
	 * Trabajos > Actualiz. de costes > Mano de obra: operator 2 from 02-03 lists his lines from that day on, and Último
	 * keeps to them: operator 1's line of the same days is not among them.
	 */
	@Test
	void theLabourCostUpdateListsTheChosenOperatorsLinesOnly() throws Exception
	{
		StringBuilder lines = new StringBuilder("INSERT INTO TRABAMOB (ANYO,DEPARTAMENTO,NUMERO,LINEA,OPERARIO,FECHA,HORAS,PCOSTE) VALUES ");
		for (int day = 1; day <= 11; day++)
			lines.append("(2026,'T',1,").append(day).append(",2,DATE '2026-03-").append(String.format("%02d", day)).append("',1,20),");
		sql("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION) VALUES (2026,'T',1,1,DATE '2026-03-01','1')",
			lines + "(2026,'T',1,12,1,DATE '2026-03-05',1,25)");
		try
		{
			LaborCostUpdatePanel panel = new LaborCostUpdatePanel(new LaborCostUpdateWindow(context, params.getEnvironment()));
			panel.laborCodeCombo.setText("2");
			panel.startDateField.setText("02-03-2026");
			panel.accept();
			FieldMap row = panel.updateTable.getCurrentRow();
			String shown = row.get("OPERARIO") + " " + row.get("FECHA");
			// An error on Último shows its message, which is closed so that the check below reports it.
			Thread click = new Thread(panel.updateTable.lastButton::doClick);
			click.start();
			click.join(10000);
			if (click.isAlive())
				DialogHookJoinsTest.when("", Dialog::dispose);
			row = panel.updateTable.getCurrentRow();
			assertEquals("2 02-03-2026, 9 2 11-03-2026", shown + ", " + panel.updateTable.rowCount + " " + row.get("OPERARIO") + " " + row.get("FECHA"));
			panel.dispose();
		}
		finally
		{
			sql("DELETE FROM TRABAJOS");
		}
	}

	/**
	 * Ventas > Facturación > Mantenimiento, Menú > Anular/recuperar la factura, Sí: 2026-V-1 shows 'Factura anulada' with
	 * the date and time of its IVANUL row, its note V/1 is pending again and its PDF is made again; recuperar then offers
	 * V/1, puts it back in the invoice and drops the cancellation, so the VAT book (IVAREP, SII) counts the invoice again.
	 */
	@Test
	void anInvoiceAnnulledIsRecoveredWithItsNote() throws Exception
	{
		sql("UPDATE PARCONT SET DNICIF='B99887766',EMPRESA='Empresa Demo SL'",
			"UPDATE CONTACTOS SET DNICIF='B12345674',DOMICILIO='C/ Mayor 1',CPOSTAL='28001',POBLACION='Madrid' WHERE TIPO='C' AND CODIGO=1",
			"INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,NOFACTURAR,IMPRIMIR,CAMBIO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES)"
				+ " VALUES (2026,'V',1,1,CURRENT_DATE,1,20,FALSE,FALSE,1,0,0,0,0,0)",
			"UPDATE CLIENTES SET PDTFACT=20 WHERE CODIGO=1",
			"INSERT INTO VENALBLIN (TIPOLIN,ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,CLIENTE,TIPOIVA,CAJAS,ALMACEN) VALUES ('N',2026,'V',1,1,'M1','Martillo',2,10,0,1,1,0,1)");
		// Ventas > Facturación > Automática, Facturar albaranes (AutoInvoiceProcess).
		try (PreparedStatement ps = db.prepareStatement("CALL VENFACTURAS_AUTO (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
		{
			Object[] args = { null, null, null, null, null, true, null, null, false, null, new XDate(), new XTime(), null, null, false };
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				;
		}
		db.commit();
		String note = "SELECT FACNUMERO,C.PDTFACT FROM VENALBARANES,CLIENTES C WHERE CLIENTE=C.CODIGO";
		assertEquals("1|0.00;", rows(note));
		InvoiceWindow window = new InvoiceWindow(context, params);
		JFrame frame = new JFrame();
		frame.setContentPane(new JDesktopPane());
		frame.add(window);
		window.setSize(900, 600);
		window.setVisible(true);
		frame.setSize(1000, 700);
		frame.setVisible(true);
		DocumentWindowsTest.click(window.recordBar, "Primero");
		Supplier<JLabel> cancelled = () -> TariffsAndDocumentsTest.first(window.getContentPane(), JLabel.class,
			l -> l.getText() != null && l.getText().startsWith("Factura anulada"));

		annulOrRecover(window, "anular", null);
		// The VAT record stays, marked by the cancellation (the VAT book's 'Registro anulado', left out of the SII).
		assertEquals("2026|V|1|V.1;", rows("SELECT N.ANYO,N.SERIE,N.NUMERO,I.DOCUMENTO FROM IVANUL N,IVAREP I WHERE N.NUMERO=I.NUMERO AND N.FECHA=CURRENT_DATE AND N.HORA IS NOT NULL"));
		assertEquals("null|20.00;Factura_2026-V-1.pdf;", rows(note) + rows("SELECT NOMBRE FROM DOCIVAREP WHERE NOMBRE LIKE '%.pdf'"));
		assertTrue(cancelled.get().getText().startsWith("Factura anulada:  " + new XDate().getDMY()), cancelled.get().getText());
		// The VAT book (VatBookReport, through INF_IVA) keeps its place, 'Registro anulado', without amounts.
		assertEquals("1|0|true;", vatBook());

		annulOrRecover(window, "recuperar", d -> {
			JList<?> notes = DialogHookJoinsTest.first(d, JList.class);
			assertEquals(1, notes.getModel().getSize());
			notes.setSelectedIndex(0);
			DialogHookJoinsTest.later(() -> DocumentWindowsTest.click(d, "Aceptar"));
		});
		assertEquals("1|0.00;0;", rows(note) + rows("SELECT COUNT(*) FROM IVANUL"));
		assertEquals(null, cancelled.get());
		assertEquals("1|23.20|false;", vatBook());
		frame.dispose();
	}

	/** The sales VAT book as VatBookReport reads it (INF_IVA): each record's number, total and mark. */
	static String vatBook() throws Exception
	{
		StringBuilder b = new StringBuilder();
		try (PreparedStatement ps = db.prepareStatement("CALL INF_IVA (?,?,?,?,?,?,?,?)"))
		{
			ps.setObject(1, "IVAREP");
			for (int i = 2; i <= 8; i++)
				ps.setObject(i, null);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				if (rs.getObject("NUMERO") != null)
					b.append(rs.getString("NUMERO")).append('|').append(rs.getString("TOTAL")).append('|').append(rs.getBoolean("IVANUL")).append(';');
		}
		return b.toString();
	}

	/** Menú > Anular/recuperar la factura, answered Sí; a recovery's documents chosen in its dialog. */
	static void annulOrRecover(InvoiceWindow window, String operation, Consumer<Dialog> recovery) throws Exception
	{
		Thread menu = press(window, "Menú");
		DialogHookJoinsTest.when("Menú", d -> choose(d, "Anular/recuperar la factura"));
		DialogHookJoinsTest.when("Atención", d -> {
			assertEquals("¿Desea " + operation + " esta factura?", DialogHookJoinsTest.first(d, JOptionPane.class).getMessage());
			DialogHookJoinsTest.later(() -> DocumentWindowsTest.click(d, "Sí"));
		});
		if (recovery != null)
			DialogHookJoinsTest.when("Recuperar", recovery);
		menu.join(20000);
		// The status label takes a text set off the event thread 200 ms later.
		Thread.sleep(500);
		EventQueue.invokeAndWait(() -> { });
	}
}
