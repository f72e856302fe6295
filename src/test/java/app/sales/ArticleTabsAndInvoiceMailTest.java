/*
 * Tests that drive the running application's main window against a freshly created company
 * database: an article editor's tabs save a warehouse's minimum stock, its menu duplicates the
 * article and opens its tariff windows, and a purchase invoice's mail window sends the invoice to
 * its supplier. start creates the database and seeds a supplier, an invoice, its VAT record and
 * mail settings that point at a local listening socket. It then launches Fact and saves invoice
 * format 1. The frame, the connection and the captured subjects are static and shared by every
 * test, and stop disposes and closes them once all tests have run.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** From Fact's main window: an article's tabs and Menú (its warehouse's stock, its copy, its tariffs) and a purchase invoice's e-mail. */
class ArticleTabsAndInvoiceMailTest
{
	/**
	 * Static, so JUnit creates one directory for the whole class, and start points bd4.data at it.
	 */
	@TempDir
	static Path dir;
	static MainFrame2 frame;
	static Connection db;
	static ServerSocket smtp;
	/**
	 * Synchronized because the listener thread adds to it while the test thread polls and reads
	 * it.
	 */
	static final List<String> subjects = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void start() throws Exception
	{
		// The tests need real windows, so the whole class is skipped when no display is available.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// Set before any database is created or opened, so the data path is the temporary
		// directory.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		// Port 0 lets the system pick a free port, bound to loopback only. The chosen port is
		// written into PARCOMPRAS below as MAILPORT.
		smtp = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		Thread listener = new Thread(() -> {
			try
			{
				// The loop ends only when accept throws, for example once stop closes the socket.
				// That exception is swallowed on purpose.
				while (true)
					ProcessFaultsTest.serve(smtp.accept(), subjects);
			}
			catch (Exception closed)
			{
			}
		});
		// As a daemon the listener, blocked in accept, does not keep the JVM alive after the
		// tests.
		listener.setDaemon(true);
		listener.start();
		try (Statement s = db.createStatement())
		{
			// Order matters: the contact precedes its supplier, and the invoice precedes its VAT
			// record. The last statement points the purchase mail settings at this test's socket.
			for (String sql : new String[] {
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('P',1,'Suministros Norte','compras@norte.example')",
				"INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',1,1)",
				"INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO,DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,EMBALAJES,"
					+ "BRUTOX,IDCOMX,IDESPX,IDPPAGX,BRUTO1,IDCOM1,IDESP1,IDPPAG1,BRUTO2,IDCOM2,IDESP2,IDPPAG2,BRUTO3,IDCOM3,IDESP3,IDPPAG3) "
					+ "VALUES (1,DATE '2026-12-12','F-100',2026,'C',1,0,0,0,0,0,0,45,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)",
				"INSERT INTO IVASOP (CONTIP,CONCOD,FECHAREG,FECHADOC,DOCUMENTO,ANYO,SERIE,NUMERO,FORMAPAGO) VALUES ('P',1,DATE '2026-12-12',DATE '2026-12-12','F-100',2026,'C',1,1)",
				"UPDATE PARCOMPRAS SET MAILSMTP='127.0.0.1',MAILPORT=" + smtp.getLocalPort() + ",MAILUSER='compras',MAILPASS=X'01',MAILFROM='compras@empresa.test'" })
				s.executeUpdate(sql);
			// The VAT record's amounts, as the reception writes them: an exempt base of 45.
			StringBuilder amounts = new StringBuilder("UPDATE IVASOP SET CAMBIO=1,GASTOSF=0,DUAARANCEL=0,BASEEX=45,PORRET=0,IMPRET=0");
			// Six column stems times four suffixes set 24 columns to zero, e.g. IVABIM1 through
			// IVABIM4, then RECBIM1 and so on.
			for (String c : "IVABIM,RECBIM,IVAPOR,IVAIMP,RECPOR,RECIMP".split(","))
				for (int i = 1; i <= 4; i++)
					amounts.append(',').append(c).append(i).append("=0");
			s.executeUpdate(amounts.toString());
		}
		// Commits the seeded rows before the application, started next with its own login, reads
		// them.
		if (!db.getAutoCommit())
			db.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		// Polls until a MainFrame2 window is visible and takes it as the shared frame.
		frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
		// errorsOf collects the errors raised while the block runs, so an empty list means the
		// format was saved without any error.
		assertEquals(List.of(), RecordMenusTest.errorsOf(() -> {
			// Format 1, made in Compras > Facturas > Formatos.
			PurchaseInvoiceForms formats = (PurchaseInvoiceForms) frame.openModule("FORCOMFAC");
			DocumentWindowsTest.click(formats.recordBar, "Nuevo");
			formats.getForms().get(0).fields().put("CODIGO", (Object) 1);
			formats.getForms().get(0).fields().put("NOMBRE", (Object) "FACTURA UNO");
			DocumentWindowsTest.click(formats.recordBar, "Guardar");
			formats.dispose();
		}));
	}

	@AfterAll
	static void stop() throws Exception
	{
		// invokeAndWait runs dispose on the event thread and waits for it, so the windows are gone
		// before the connection closes.
		if (frame != null)
			EventQueue.invokeAndWait(frame::dispose);
		if (db != null)
			db.close();
		if (smtp != null)
			smtp.close();
	}

	/**
	 * Reads only the first row and joins its first two columns with "|", e.g. "1|40.00". It
	 * returns null when the query yields no row.
	 */
	static String row(String sql) throws Exception
	{
		try (Statement s = db.createStatement(); java.sql.ResultSet rs = s.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
		}
	}

	/** Opens Almacén > Artículos > Mantenimiento on article 1. */
	static ArticleEditor article() throws Exception
	{
		// A one-element array lets the lambda run on the event thread and hand the editor back to
		// this thread.
		ArticleEditor[] editor = { null };
		RecordFormFaultsTest.onEdt(() -> {
			editor[0] = (ArticleEditor) frame.openModule("ARTICULOS");
			assertTrue(editor[0].mainPage.find("1"));
		});
		return editor[0];
	}

	/** Clicks a button of a modal window once it shows, from outside the event thread. */
	static void clickIn(String title, String button) throws Exception
	{
		// Matches by title prefix. get throws if no button has exactly the given text.
		Window w = StartTest.waitFor(() -> StartTest.visible(JDialog.class, d -> d.getTitle().startsWith(title)));
		AbstractButton b = StartTest.find(w, AbstractButton.class).stream().filter(x -> button.equals(x.getText())).findFirst().get();
		// invokeLater keeps the test thread free while the click's work, which may open further
		// modal windows, runs on the event thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Almacén, Clasificación, Idiomas and C. barras show their forms; a warehouse's Stock mínimo typed there is saved. */
	@Test
	void aWarehousesMinimumStockIsTypedInItsTab() throws Exception
	{
		ArticleEditor editor = article();
		// Each tab counts as shown when its second key field is a component inside the editor. A
		// failure names the tab's table.
		for (BaseForm page : new BaseForm[] { editor.warehousePage, editor.costPage, editor.languagePage, editor.barcodePage })
			assertTrue(SwingUtilities.isDescendingFrom((Component) page.fields().getField(page.keys().get(1)), editor), page.getTableName());
		RecordFormFaultsTest.onEdt(() -> {
			DocumentWindowsTest.click(editor.recordBar, "Nuevo: Almacenes");
			RecordFormFaultsTest.type((TextField) editor.warehousePage.fields().getField("ALMACEN"), 1);
			RecordFormFaultsTest.type((TextField) editor.warehousePage.fields().getField("STOCKMIN"), new java.math.BigDecimal("40"));
			DocumentWindowsTest.click(editor.recordBar, "Guardar: Almacenes");
			editor.dispose();
		});
		// STOCKMIN reads back with two decimals, so the typed 40 is expected as "40.00".
		assertEquals("1|40.00", row("SELECT ALMACEN,STOCKMIN FROM ARTICALM WHERE ARTICULO='1'"));
	}

	/** Menú > Duplicar artículo copies the article under the new code, through the article form's procedure. */
	@Test
	void anArticleIsDuplicated() throws Exception
	{
		ArticleEditor editor = article();
		RecordFormFaultsTest.onEdt(() -> {
			ArticleDuplicateDialog dialog = new ArticleDuplicateDialog(editor);
			dialog.sourceCode.setValue(editor.mainPage.code.getObject());
			dialog.codeInput.setObject("A9");
			dialog.accept();
			editor.dispose();
		});
		assertEquals("A9|Artículo", row("SELECT CODIGO,NOMBRE FROM ARTICULOS WHERE CODIGO='A9'"));
	}

	/** Menú > Tarifas especiales and Tarifas de proveedores open on the article shown, one without tariffs. */
	@Test
	void theArticlesTariffsOpenOnTheArticle() throws Exception
	{
		ArticleEditor editor = article();
		RecordFormFaultsTest.onEdt(() -> {
			editor.mainPage.handleMenuAction("Tarifas especiales por art\u00edculo");
			assertEquals("1", ((PriceUpdateDialog) frame.get("TarifasArt")).specialPrices.article.getObject());
			editor.mainPage.handleMenuAction("Tarifas de proveedores por art\u00edculo");
			assertEquals("1", ((SupplierRefForm) frame.get("TARIFASPRO")).listPanel.fields().get("CODIGO"));
			editor.dispose();
		});
	}

	/** Compras > Facturas > Mantenimiento on F-100, Menú > Enviar la factura por e-mail: its mail window (the invoice's window is window[0]). */
	static JInternalFrame invoiceMail(PurchaseInvoiceWindow[] window) throws Exception
	{
		// Cleared so that the wait below sees only the subject of this mailing.
		subjects.clear();
		assertEquals(List.of(), RecordMenusTest.errorsOf(() -> {
			window[0] = (PurchaseInvoiceWindow) frame.openModule("COMFACTURAS");
			assertTrue(window[0].invoice.find(1, new lib.util.XDate(20261212), "F-100"));
		}));
		// performAction shows a modal menu, which would block if called directly. It is queued
		// instead, and clickIn picks the mail entry from the test thread.
		SwingUtilities.invokeLater(window[0].invoice::performAction);
		clickIn("Compras - Facturas - Men", "Enviar la factura por e-mail");
		return StartTest.waitFor(() -> StartTest.find(frame, JInternalFrame.class).stream()
			.filter(f -> "Compras - Facturas - Env\u00edo de e-mail".equals(f.getTitle())).findFirst().orElse(null));
	}

	/** Compras > Facturas > Mantenimiento > Menú > Enviar la factura por e-mail: Opciones and Aceptar mail the invoice to its supplier's address. */
	@Test
	void aPurchaseInvoiceIsMailedToItsSupplier() throws Exception
	{
		PurchaseInvoiceWindow[] window = { null };
		JInternalFrame mail = invoiceMail(window);
		SwingUtilities.invokeLater(() -> DocumentWindowsTest.click(mail, "Opciones..."));
		clickIn("Opciones del e-mail", "Aceptar");
		// waitFor keeps polling while its supplier returns null, so this returns only once no
		// Opciones dialog is visible.
		StartTest.waitFor(() -> StartTest.visible(JDialog.class, d -> d.getTitle().startsWith("Opciones")) == null ? true : null);
		assertEquals(List.of(), RecordMenusTest.errorsOf(() -> DocumentWindowsTest.click(mail, "Aceptar")));
		// Waits until the local listener has captured at least one subject line.
		StartTest.waitFor(() -> subjects.isEmpty() ? null : true);
		// Strips the MIME encoded-word wrapper "=?UTF-8?B?...?=", which leaves the Base64 text
		// that is decoded as UTF-8 below.
		String subject = subjects.get(0).replaceFirst("Subject: =\\?UTF-8\\?B\\?(.*)\\?=", "$1");
		assertEquals("N\u00ba factura: F-100 de 12-12-2026", new String(java.util.Base64.getDecoder().decode(subject), java.nio.charset.StandardCharsets.UTF_8));
		// The mail log's address row records the supplier's contact e-mail and that the message
		// was sent.
		assertEquals("compras@norte.example|TRUE", row("SELECT EMAIL,ENVIADO FROM ENVIOMAILDIR"));
		RecordFormFaultsTest.onEdt(() -> {
			mail.dispose();
			window[0].dispose();
		});
	}

	/** The same without Opciones: the mail window's Aceptar alone mails the invoice, attached, to its supplier's address. */
	@Test
	void aPurchaseInvoiceIsMailedWithoutItsOptions() throws Exception
	{
		PurchaseInvoiceWindow[] window = { null };
		JInternalFrame mail = invoiceMail(window);
		assertEquals(List.of(), RecordMenusTest.errorsOf(() -> DocumentWindowsTest.click(mail, "Aceptar")));
		StartTest.waitFor(() -> subjects.isEmpty() ? null : true);
		// The message as it was sent, which the mail log keeps (ENVIOMAIL's EML file).
		String[] sent = row("SELECT CODIGO,EMLFILE FROM ENVIOMAIL ORDER BY CODIGO DESC").split("\\|");
		FileStore files = new FileStore();
		files.setConnection(db);
		// ISO-8859-1 maps each byte to one character, so any bytes of the message decode without
		// loss before the header and attachment name are searched.
		String eml = new String(files.openStream(Integer.parseInt(sent[1]), "envio" + sent[0] + ".eml").readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(eml.contains("To: compras@norte.example") && eml.contains("filename=\"documento.pdf\""), eml);
		RecordFormFaultsTest.onEdt(() -> {
			mail.dispose();
			window[0].dispose();
		});
	}
}
