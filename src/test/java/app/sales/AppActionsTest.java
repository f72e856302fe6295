package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/**
 * From Fact's main window: a refused
 * recovery of a note, the documents' mail windows, a format's footer and print, a client's documents, a client's
 * series and references saved twice, and a client's, supplier's or creditor's type that doesn't exist.
 */
class AppActionsTest
{
	@TempDir
	static Path dir;
	static MainFrame2 frame;
	static Connection db;
	static ServerSocket smtp;
	static final List<String> subjects = Collections.synchronizedList(new ArrayList<>());
	static final XDate TODAY = new XDate();

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		smtp = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		Thread listener = new Thread(() -> {
			try
			{
				while (true)
					ProcessFaultsTest.serve(smtp.accept(), subjects);
			}
			catch (Exception closed)
			{
			}
		});
		listener.setDaemon(true);
		listener.start();
		try (Statement s = db.createStatement())
		{
			for (String sql : new String[] {
				// Client 101 with its two addresses and a document, seller 1, article A1.
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL,CODPAIS) VALUES ('C',101,'Ferreteria Ruiz SL','ruiz@cliente.test','ES'),('R',1,'Luis Vendedor',NULL,'ES')",
				"INSERT INTO CLIENTES (CODIGO,TIPO,FORMAPAGO,MONEDA,BLOQUEADO,FACMAIL) VALUES (101,'C',1,1,FALSE,'facturas@ruiz.test')",
				"INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (1,'R')",
				"INSERT INTO FILES (CODE,NAME) VALUES (1,'contrato-101.pdf'),(2,'dni-rep-1.pdf')",
				"INSERT INTO DOCCONTACTOS (FILE,NOMBRE,FECHA,OBSERV,TIPO,CODIGO) VALUES (1,'CONTRATO CLIENTE',DATE '2026-02-01','firmado','C',101),(2,'DNI REP UNO',DATE '2026-02-01','vigente','R',1)",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTAIVA,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN)"
					+ " VALUES ('A1','Tornillo',2,2.42,1,'1',0,0,0,1,0,FALSE)",
				"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A1',1,100,0)",
				// Supplier 201 and creditor 301, and a type of each.
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',201,'Suministros Norte SL','ES'),('A',301,'Gestoria Lopez SL','ES')",
				"INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (201,'P',1,1)",
				"INSERT INTO ACREEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (301,'A',1,1)",
				"INSERT INTO TIPOSPRO (CODIGO,NOMBRE) VALUES ('NAC','Nacional')",
				"INSERT INTO TIPOSACR (CODIGO,NOMBRE) VALUES ('SRV','Servicios')",
				// Invoice V/1, order P/1 and quote Q1/1 (with its seller and project) of client 101, and their formats.
				"INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,PORTES,EMBALAJES,DTOCOM,DTOESP,DTOPPAG,PGASFIN,GASTOSF,"
					+ "BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4) VALUES (2026,'V',1,101,DATE '2026-03-04',1,0,0,0,0,0,0,0,0,30,0,0,0)",
				"INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,FECHADOC,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,IVAPOR1,IVABIM1,IVAIMP1,RECPOR1,"
					+ "RECBIM1,RECIMP1,IVABIM2,IVAIMP2,RECBIM2,RECIMP2,IVABIM3,IVAIMP3,RECBIM3,RECIMP3,IVABIM4,IVAIMP4,RECBIM4,RECIMP4,SIIENVIO,"
					+ "IMPRET,BASERET,PORRET) VALUES (2026,'V',1,DATE '2026-03-04',DATE '2026-03-04','C',101,1,0,0,21,30,6.3,0,0,0,0,0,0,0,0,0,0,0,"
					+ "0,0,0,0,FALSE,0,0,0)",
				"INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,FPEDIDO,FORMAPAGO,SERVIDO,TOTPEDIDO,TOTPENDIENTE,CAMBIO,DTOCOM,DTOESP,"
					+ "DTOPPAG,TPORTES,PORTES,EMBALAJES) VALUES (2026,'P',1,101,DATE '2026-03-02',1,FALSE,30,30,1,0,0,0,1,0,0)",
				"INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,TIPOIVA,SERVIDO)"
					+ " VALUES (2026,'P',1,1,'A1','Tornillo',3,0,0,10,0,1,FALSE)",
				"INSERT INTO FORVENPED (CODIGO,NOMBRE,TITULO) VALUES (1,'Pedido cliente','PEDIDO')",
				"INSERT INTO FORPRESUP (CODIGO,NOMBRE,TITULO) VALUES (1,'Presupuesto','PRESUPUESTO')",
				"INSERT INTO PRESUPSERIES (CODIGO,NOMBRE,IVASERIE) VALUES ('Q1','Presupuestos','V')",
				"INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'Obra Norte')",
				"INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,MONEDA,PORTES,EMBALAJES,DTOCOM,DTOESP,DTOPPAG,TOTALMOB,"
					+ "REPRESENTANTE,PROYECTO) VALUES (2026,'Q1',1,101,DATE '2026-03-05',1,1,0,0,0,0,0,0,1,1)",
				"INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,INVISIBLE)"
					+ " VALUES (2026,'Q1',1,1,'A1','Tornillo',2,20,0,1,FALSE)",
				"UPDATE PARVENTAS SET MAILSMTP='127.0.0.1',MAILPORT=" + smtp.getLocalPort()
					+ ",MAILUSER='ventas',MAILPASS=X'01',MAILFROM='ventas@empresa.test',MAILSECUR=NULL" })
				s.executeUpdate(sql);
		}
		call("CALL TPV_CAJASPVH (?,?,?)", 1, 1, TODAY).close();
		if (!db.getAutoCommit())
			db.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.isShowing()));
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (frame != null)
			EventQueue.invokeAndWait(frame::dispose);
		if (db != null)
			db.close();
		if (smtp != null)
			smtp.close();
	}

	static java.sql.PreparedStatement call(String sql, Object... args) throws SQLException
	{
		java.sql.PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ps.execute();
		return ps;
	}

	static String row(String sql) throws SQLException
	{
		try (Statement s = db.createStatement(); java.sql.ResultSet rs = s.executeQuery(sql))
		{
			List<String> rows = new ArrayList<>();
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					rows.add(rs.getString(i));
			return String.join("|", rows);
		}
	}

	/** A note of client 101 made at the register: 1 x A1 parked, then finished as a note. */
	static Integer note() throws Exception
	{
		Integer ticket;
		try (java.sql.PreparedStatement ps = call("CALL TPV_REGISTRAR (?,?)", "INSERT",
			new XArray(Arrays.asList(null, 1, 1, "A", TODAY, 1, 1, BigDecimal.ZERO, false, null, BigDecimal.ONE, "A1"))))
		{
			java.sql.ResultSet rs = ps.getResultSet();
			rs.next();
			ticket = rs.getInt("TICKET");
		}
		BigDecimal total = new BigDecimal("2.42");
		call("CALL TPV_FINALIZAR (?,?,?,?)", "N", ticket, new XArray(Arrays.asList(1, 1, TODAY, 1, 1, total)),
			new XArray(Arrays.asList(1, 101, total, null))).close();
		db.commit();
		return ticket;
	}

	/**
	 * Consulta TPV: Nota > Acción > Recuperar nota, as PendingNotesQuery.recoverSelected runs it for
	 * the main frame; a message shown on the way is closed (and the recovery goes on).
	 */
	static void recover(Integer note) throws Exception
	{
		Thread closer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
				try
				{
					JDialog message = StartTest.visible(JDialog.class, d -> !StartTest.find(d, javax.swing.JOptionPane.class).isEmpty());
					if (message != null)
						EventQueue.invokeLater(message::dispose);
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
		});
		closer.start();
		try
		{
			RecordFormFaultsTest.onEdt(() -> PendingNotesQuery.runRecoverProcedure(frame, note, 1, 1, "N", TODAY, 1, "Luis Vendedor",
				101, "Ferreteria Ruiz SL", false, false, 0, 0, null, new BigDecimal("2.42"), null, null));
		}
		finally
		{
			closer.interrupt();
		}
	}

	/** TPV > Punto de venta, Recuperar nota: one with a payment on account is refused and nothing is loaded; one without is loaded. */
	@Test
	void aRefusedNoteLeavesThePointOfSaleAsItWas() throws Exception
	{
		Integer paid = note(), unpaid = note();
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO TICKETS (CODIGO,TIPO,ALMACEN,CAJA,FECHA,CLIENTE,TOTAL,ENTREGADO,ACTNOTA) VALUES (900,'T',1,1,CURRENT_DATE,101,1,1," + paid + ")");
		}
		db.commit();
		// The point of sale on register 1 of warehouse 1, seller 1, with no sale.
		PosWindow[] pos = new PosWindow[1];
		RecordFormFaultsTest.onEdt(() -> {
			pos[0] = (PosWindow) frame.openProcess("TPV");
			pos[0].panel.cajaCombo.setObject(1);
			pos[0].panel.numeroCombo.setObject(1);
			pos[0].panel.acceptPressed();
			pos[0].panel.vendedorField.setObject(1);
			pos[0].panel.acceptPressed();
		});
		assertTrue(pos[0].isLineMode());
		SQLException refused = assertThrows(SQLException.class, () -> recover(paid));
		assertEquals("No se puede recuperar la nota porque tiene entregas a cuenta.", refused.getMessage());
		assertFalse(pos[0].isTicketActive());
		assertEquals("N", row("SELECT TIPO FROM TICKETS WHERE CODIGO=" + paid));
		recover(unpaid);
		assertTrue(pos[0].isTicketActive());
		assertEquals(unpaid, pos[0].panel.ticketLineas.get("TICKET"));
	}

	/** Clicks the menu entry of that text once its menu shows. */
	static void choose(String entry) throws Exception
	{
		AbstractButton item = StartTest.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					for (AbstractButton b : StartTest.find((JDialog) w, AbstractButton.class))
						if (entry.equals(b.getText()))
							return b;
			return null;
		});
		EventQueue.invokeLater(item::doClick);
	}

	/** The mail window of a command once it shows, with the addresses it holds. */
	static List<String> mailTo(String command) throws Exception
	{
		// The entry chosen runs first, so an earlier case's window of the command is not the one taken.
		RecordFormFaultsTest.onEdt(() -> { });
		MailFormDialog mail = StartTest.waitFor(() -> (MailFormDialog) frame.get(command));
		RecordFormFaultsTest.onEdt(() -> { });
		return mail.recipients();
	}

	/**
	 * Menú > Enviar ... por e-mail of an invoice, a quote and an order: each mail window opens on its
	 * document with the client's addresses, and the invoice's Aceptar mails it with its PDF.
	 */
	@Test
	void theDocumentsMailWindowsOpenOnTheirDocument() throws Exception
	{
		List<String> addresses = List.of("ruiz@cliente.test", "facturas@ruiz.test");
		InvoiceWindow[] invoice = { null };
		RecordFormFaultsTest.onEdt(() -> {
			invoice[0] = (InvoiceWindow) frame.openModule("VENFACTURAS");
			assertTrue(invoice[0].invoice.find(2026, "V", 1));
		});
		EventQueue.invokeLater(() -> invoice[0].invoice.formSupport.guard(invoice[0].invoice::showActionMenu));
		choose("Enviar la factura por e-mail");
		assertEquals(addresses, mailTo("MailVenFacturas"));
		JInternalFrame mail = StartTest.waitFor(() -> StartTest.find(frame, JInternalFrame.class).stream()
			.filter(f -> "Ventas - Facturas - Env\u00edo de e-mail".equals(f.getTitle())).findFirst().orElse(null));
		send(mail);
		String[] sent = row("SELECT CODIGO,EMLFILE FROM ENVIOMAIL ORDER BY CODIGO").split("\\|");
		FileStore files = new FileStore();
		files.setConnection(db);
		String eml = new String(files.openStream(Integer.parseInt(sent[1]), "envio" + sent[0] + ".eml").readAllBytes(),
			java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(eml.contains("To: ruiz@cliente.test") && eml.contains("filename=\"documento.pdf\""), eml);

		QuoteBasePanel[] quote = { null };
		RecordFormFaultsTest.onEdt(() -> {
			quote[0] = (QuoteBasePanel) frame.openModule("PRESUPUESTOS");
			assertTrue(quote[0].budgetForm.find(2026, "Q1", 1));
		});
		EventQueue.invokeLater(() -> quote[0].budgetForm.formSupport.guard(quote[0].budgetForm::showMenu));
		choose("Enviar el presupuesto por e-mail");
		assertEquals(addresses, mailTo("MailPresupuestos"));

		RecordFormFaultsTest.onEdt(() -> {
			SalesOrderWindow order = (SalesOrderWindow) frame.openModule("VENPEDIDOS");
			assertTrue(order.orderForm.find(2026, "P", 1));
			order.orderForm.onMenuAction("Enviar el pedido por e-mail");
		});
		assertEquals(addresses, mailTo("MailVenPedidos"));
	}

	/** Menú > Enviar el presupuesto por e-mail of quote Q1/1, an address typed in its mail window if one is given, then Opciones...: the mail window. */
	static JInternalFrame openQuoteMailOptions(String address) throws Exception
	{
		QuoteBasePanel[] quote = { null };
		RecordFormFaultsTest.onEdt(() -> {
			quote[0] = (QuoteBasePanel) frame.openModule("PRESUPUESTOS");
			assertTrue(quote[0].budgetForm.find(2026, "Q1", 1));
		});
		EventQueue.invokeLater(() -> quote[0].budgetForm.formSupport.guard(quote[0].budgetForm::showMenu));
		choose("Enviar el presupuesto por e-mail");
		mailTo("MailPresupuestos");
		JInternalFrame mail = StartTest.waitFor(() -> StartTest.find(frame, JInternalFrame.class).stream()
			.filter(f -> "Presupuestos - Env\u00edo de e-mail".equals(f.getTitle()) && f.isSelected()).findFirst().orElse(null));
		if (address != null)
			RecordFormFaultsTest.onEdt(() -> ((MailFormDialog) frame.get("MailPresupuestos")).setFieldValue(0, address));
		EventQueue.invokeLater(() -> DocumentWindowsTest.click(mail, "Opciones..."));
		return mail;
	}

	/** Aceptar of the quote's Opciones del e-mail, which closes them. */
	static void closeOptions() throws Exception
	{
		ArticleTabsAndInvoiceMailTest.clickIn("Opciones del e-mail", "Aceptar");
		StartTest.waitFor(() -> StartTest.visible(QuoteEmailPanel.class, d -> true) == null ? true : null);
	}

	/** Aceptar of the mail window, with no error: the mail reaches the listener, once for each address. */
	static void send(JInternalFrame mail) throws Exception
	{
		subjects.clear();
		assertEquals(List.of(), RecordMenusTest.errorsOf(() -> DocumentWindowsTest.click(mail, "Aceptar")));
		StartTest.waitFor(() -> subjects.size() == 2 ? true : null);
	}

	/**
	 * Menú > Enviar el presupuesto por e-mail, Opciones...: Valorar presupuesto unticked, in a format that shows the
	 * due dates; Aceptar mails the quote.
	 */
	@Test
	void aQuoteNotValuedIsMailedInAFormatWithDueDates() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO FORPRESUP (CODIGO,NOMBRE,TITULO,VENCIMIENTO,XVENCIMIENTO) VALUES (2,'Vencimientos','PRESUPUESTO','Vencimiento',TRUE)");
		}
		db.commit();
		JInternalFrame mail = openQuoteMailOptions(null);
		QuoteEmailPanel options = StartTest.waitFor(() -> StartTest.visible(QuoteEmailPanel.class, d -> true));
		RecordFormFaultsTest.onEdt(() -> {
			options.getFields().put("VALORAR", (Object) Boolean.FALSE);
			options.getFields().put("FORMATO", (Object) 2);
		});
		closeOptions();
		send(mail);
	}

	/**
	 * Menú > Enviar el presupuesto por e-mail: another address typed, then Opciones... with a subject typed;
	 * Aceptar twice mails the quote to that address with that subject.
	 */
	@Test
	void aQuoteIsMailedToTheAddressAndSubjectTyped() throws Exception
	{
		JInternalFrame mail = openQuoteMailOptions("otro@cliente.test");
		QuoteEmailPanel options = StartTest.waitFor(() -> StartTest.visible(QuoteEmailPanel.class, d -> true));
		RecordFormFaultsTest.onEdt(() -> options.subjectField.setObject("Mi asunto"));
		closeOptions();
		assertEquals(List.of("otro@cliente.test", "facturas@ruiz.test"), mailTo("MailPresupuestos"));
		send(mail);
		assertEquals(List.of("Subject: Mi asunto", "Subject: Mi asunto"), subjects);
	}

	/**
	 * Menú > Enviar el presupuesto por e-mail, Opciones...: a format with a mail text, then a message typed;
	 * Aceptar twice mails the quote with the message typed.
	 */
	@Test
	void aQuoteIsMailedWithTheMessageTyped() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO FORPRESUP (CODIGO,NOMBRE,TITULO,MAILTEXT) VALUES (3,'Con texto','PRESUPUESTO','Texto del formato')");
		}
		db.commit();
		JInternalFrame mail = openQuoteMailOptions(null);
		QuoteEmailPanel options = StartTest.waitFor(() -> StartTest.visible(QuoteEmailPanel.class, d -> true));
		RecordFormFaultsTest.onEdt(() -> {
			TextField format = (TextField) options.getFields().getField("FORMATO");
			format.setObject(3);
			format.fireValueChanged(true);
		});
		assertEquals("Texto del formato", options.messageArea.getObject());
		RecordFormFaultsTest.onEdt(() -> options.messageArea.setObject("Mi texto"));
		closeOptions();
		send(mail);
		String[] sent = row("SELECT CODIGO,EMLFILE FROM ENVIOMAIL ORDER BY CODIGO DESC").split("\\|");
		FileStore files = new FileStore();
		files.setConnection(db);
		String eml = new String(files.openStream(Integer.parseInt(sent[1]), "envio" + sent[0] + ".eml").readAllBytes(),
			java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(eml.contains(java.util.Base64.getEncoder().encodeToString("Mi texto".getBytes())), eml);
	}

	/**
	 * Ventas > Facturación > Formatos, tab Pie > Textos: a Pie 2 of 32 characters is saved; the format,
	 * left as Nuevo starts it, prints the client's invoice: Menú > Archivar la factura stores its .xml and .pdf.
	 */
	@Test
	void aFormatsFooterIsSavedWhole() throws Exception
	{
		String footer = "REGISTRO MERCANTIL DE MADRID T.1";
		assertEquals(List.of(), RecordMenusTest.errorsOf(() -> {
			BaseWindow formats = frame.openModule("FORVENFAC");
			DocumentWindowsTest.click(formats, "Nuevo");
			BaseForm form = formats.getForms().get(0);
			form.fields().put("CODIGO", (Object) 2);
			form.fields().put("NOMBRE", (Object) "FACTURA DOS");
			RecordFormFaultsTest.type((TextField) form.fields().getField("PIE2"), footer);
			DocumentWindowsTest.click(formats, "Guardar");
			formats.dispose();
		}));
		assertEquals(footer, row("SELECT PIE2 FROM FORVENFAC WHERE CODIGO=2"));
		try (Statement s = db.createStatement())
		{
			// Client 101 given the new format; the company's and the client's tax ids, which the invoice's XML takes.
			s.executeUpdate("UPDATE CLIENTES SET FORVENFAC=2 WHERE CODIGO=101");
			s.executeUpdate("UPDATE PARCONT SET DNICIF='B12345678'");
			s.executeUpdate("UPDATE CONTACTOS SET DNICIF='B87654321' WHERE TIPO='C' AND CODIGO=101");
		}
		call("CALL VENFACTURAS_ARCHIVAR (?,?,?)", 2026, "V", 1).close();
		assertEquals("Factura_2026-V-1.xml|Factura_2026-V-1.pdf", row("SELECT F.NAME FROM DOCIVAREP D,FILES F WHERE D.FILE=F.CODE ORDER BY F.CODE"));
	}

	/** Personal > Clientes > Mantenimiento, client 101, tab Otros > Documentos, and Personal > Representantes > Mantenimiento, seller 1, tab Docs.: their documents are listed. */
	@Test
	void aClientsDocumentsAreListedInItsTab() throws Exception
	{
		JTable[] list = { null, null };
		RecordFormFaultsTest.onEdt(() -> {
			RepresentanteForm seller = ((SupplierCommissionsWindow) frame.openModule("REPRESENTANTES")).form;
			assertTrue(seller.find(1));
			seller.tabbedPane.setSelectedIndex(seller.tabbedPane.indexOfTab("Docs."));
			list[1] = DocumentWindowsTest.first((java.awt.Container) seller.tabbedPane.getSelectedComponent(), JTable.class);
			BaseWindow clients = frame.openModule("CLIENTES");
			ClientPanel client = (ClientPanel) clients.getForms().get(0);
			assertTrue(client.find(101));
			javax.swing.JComponent tab = client.buildDocumentsPanel();
			for (java.awt.Component c = tab; c.getParent() != null; c = c.getParent())
				if (c.getParent() instanceof JTabbedPane)
					((JTabbedPane) c.getParent()).setSelectedComponent(c);
			list[0] = DocumentWindowsTest.first(tab, JTable.class);
		});
		StartTest.waitFor(() -> list[0].getRowCount() > 0 && list[1].getRowCount() > 0 ? true : null);
		assertEquals("CONTRATO CLIENTE", list[0].getValueAt(0, 0));
		assertEquals("DNI REP UNO", list[1].getValueAt(0, 0));
	}

	/** Saves a new row of a record window's list twice (its button "Nuevo: " / "Guardar: " + the list's name), giving the messages. */
	static List<String> savedTwice(BaseWindow window, String list, String table, Object... columnsAndValues) throws Exception
	{
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			messages.addAll(RecordMenusTest.errorsOf(() -> {
				BaseForm lines = window.getForms().stream().filter(f -> table.equals(f.getTableName())).findFirst().get();
				DocumentWindowsTest.click(window, "Nuevo: " + list);
				for (int c = 0; c < columnsAndValues.length; c += 2)
					RecordFormFaultsTest.type((TextField) lines.fields().getField((String) columnsAndValues[c]), columnsAndValues[c + 1]);
				DocumentWindowsTest.click(window, "Guardar: " + list);
			}));
		return messages;
	}

	/**
	 * Personal > Clientes > Mantenimiento, tab Gestión > Series, and Personal > Clientes > Referencias
	 * de artículos: a series or an article saved a second time for the client is refused, and its
	 * first row stays alone; a classification of a type that doesn't exist is refused, the client's
	 * as a supplier's or creditor's (Personal > Proveedores / Acreedores > Consulta), whose type that
	 * exists is saved once and listed with its name.
	 */
	@Test
	void aClientsSeriesOrReferenceSavedTwiceIsRefused() throws Exception
	{
		BaseWindow[] window = { null };
		RecordFormFaultsTest.onEdt(() -> {
			window[0] = frame.openModule("CLIENTES");
			assertTrue(window[0].getForms().get(0).find(101));
		});
		List<String> series = savedTwice(window[0], "Series de albaranes", "CLIVENSER", "VENSERIE", "V", "DTOCOM", new BigDecimal(5));
		assertEquals(1, series.size(), series.toString());
		assertEquals("V|5.00", row("SELECT VENSERIE,DTOCOM FROM CLIVENSER WHERE CLIENTE=101"));
		// Tab Otros > Clasificación: a type that TIPOSCLI lacks is refused.
		assertEquals(2, savedTwice(window[0], "Clasificaci\u00f3n", "CLITIPOS", "TIPO", "9").size());
		assertEquals("0", row("SELECT COUNT(*) FROM CLITIPOS"));
		RecordFormFaultsTest.onEdt(() -> {
			window[0].dispose();
			window[0] = frame.openModule("CLIREFART");
			RecordFormFaultsTest.type((TextField) window[0].getForms().get(0).fields().getField("CODIGO"), 101);
		});
		List<String> references = savedTwice(window[0], "L\u00edneas", "CLIREFART", "ARTICULO", "A1", "REFERENCIA", "REF-T1");
		assertEquals(1, references.size(), references.toString());
		assertEquals("A1|REF-T1", row("SELECT ARTICULO,REFERENCIA FROM CLIREFART WHERE CLIENTE=101"));
		// Tab Clasificación of a supplier and a creditor: a type that TIPOSPRO / TIPOSACR lacks is refused.
		for (Object[] c : new Object[][] { { "ProveedoresConsulta", 201, "PROTIPOS", "NAC", "Nacional" },
			{ "AcreedoresConsulta", 301, "ACRTIPOS", "SRV", "Servicios" } })
		{
			RecordFormFaultsTest.onEdt(() -> {
				window[0].dispose();
				window[0] = frame.openModule((String) c[0]);
				assertTrue(window[0].getForms().get(0).find(c[2].toString().substring(0, 1), c[1]));
			});
			assertEquals(2, savedTwice(window[0], "Clasificaci\u00f3n", (String) c[2], "TIPO", "ZZZ").size());
			assertEquals("0", row("SELECT COUNT(*) FROM " + c[2]));
			// A type that exists is saved once: the second is refused by the key (contact, type).
			assertEquals(1, savedTwice(window[0], "Clasificaci\u00f3n", (String) c[2], "TIPO", c[3]).size());
			assertEquals(c[1] + "|" + c[3], row("SELECT * FROM " + c[2]));
			BaseForm types = window[0].getForms().stream().filter(f -> c[2].equals(f.getTableName())).findFirst().get();
			assertEquals(c[3] + "|" + c[4], types.grid().model.getValueAt(0, 0) + "|" + types.grid().model.getValueAt(0, 1));
		}
	}

	/**
	 * Personal > Clientes > Mantenimiento, tab Otros > Bancos: Borrar on the client's default account deletes it
	 * without an error, and the client, asked to save (Sí), keeps no default account (CUEBAN) of it.
	 */
	@Test
	void deletingTheDefaultBankAccountLeavesTheClientWithoutIt() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',102,'Bar Pepe SL','ES')");
			s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,FORMAPAGO,MONEDA,BLOQUEADO,TARIFA,DESCUENTO,DTOCOM,DTOESP,DTOPPAG,PGASFIN,"
				+ "IVA,REQUIV,TIPOG,ALBVALOR,ALBAGRUP,ALBDESGL,FARTDESGL,FARTAGRUP,FACAUTO,NCOPIASA,NCOPIASF,IMPORTEMINF,IMPORTEMING,"
				+ "ENOMBREF,TNOMBREF,CUEBAN) VALUES (102,'C',1,1,FALSE,1,1,0,0,0,0,TRUE,FALSE,1,TRUE,FALSE,FALSE,FALSE,FALSE,TRUE,0,0,0,0,"
				+ "'Bar Pepe SL','Bar Pepe SL','1')");
			s.executeUpdate("INSERT INTO CLICUBAN (CLIENTE,CODIGO,IBAN,NOMBRE) VALUES (102,1,'ES9121000418450200051332','BANCO PRUEBA')");
		}
		if (!db.getAutoCommit())
			db.commit();
		assertEquals(List.of(), RecordMenusTest.errorsOf(() -> {
			ClientForm w = (ClientForm) frame.openModule("CLIENTES");
			assertTrue(w.getForms().get(0).find(102));
			ColumnSet grid = w.bankPanel.formSupport.grid(w.bankPanel);
			grid.reload();
			grid.grid.setRowSelectionInterval(0, 0);
			w.bankPanel.setConfirmDelete(false);
			new Thread(() -> {
				try
				{
					PosTicketTest.clickWhenShown("S\u00ed");
				}
				catch (Exception e)
				{
				}
			}).start();
			DocumentWindowsTest.click(w.recordBar, "Borrar: Bancos");
			w.dispose();
		}));
		assertEquals("0|null", row("SELECT (SELECT COUNT(*) FROM CLICUBAN WHERE CLIENTE=102),COALESCE(CUEBAN,'null') FROM CLIENTES WHERE CODIGO=102"));
	}
}
