/*
 * Builds a fresh sales database in a temporary directory, then drives the point of sale's stored
 * procedures and Swing windows to check the printed ticket, notes and payments. The class setup
 * seeds a seller, article A101 with stock in warehouse 1 and client 2, runs TPV_CAJASPVH for
 * warehouse 1, register 1 and today, and builds an AppContext proxy that answers from static
 * state. All tests share one connection and its data, so counts are taken relative to a baseline,
 * and one test deletes its ticket afterwards. Tests that open a PosWindow are skipped when
 * headless and wait on dialogs by polling with sleeps.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** The point of sale's printed ticket, on a database made as `Main new` makes it. */
class PosTicketTest
{
	/**
	 * JUnit makes one directory for the whole class, so every test sees the same database files.
	 */
	@TempDir
	static Path dir;
	/**
	 * The single connection the tests and the proxied context use; tests commit explicitly after
	 * their writes.
	 */
	static Connection con;
	/**
	 * Fixed once at class load, so the register day and every sale carry the same date.
	 */
	static final XDate TODAY = new XDate();
	static AppContext context;
	static ManagementParams params;

	@BeforeAll
	static void database() throws Exception
	{
		// Points bd4.data at the temporary directory before any database is created or opened.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = con.createStatement())
		{
			// A seller as Personal > Representantes makes one: its contact row and its REPRESENTANTES row.
			for (String sql : new String[] {
				"INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (1,'R')",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'Luis Vendedor')",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTAIVA,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN)"
					+ " VALUES ('A101','Camiseta',10,12.10,1,'1',0,0,0,4,0,FALSE)",
				"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A101',1,20,0)",
				// A client for the notes, besides the register's own client 1.
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',2,'Ana Cliente')",
				"INSERT INTO CLIENTES (CODIGO,TIPO,BLOQUEADO) VALUES (2,'C',FALSE)" })
				s.executeUpdate(sql);
		}
		// The statement returned by call is closed at once; only the procedure's effect matters
		// here.
		call("CALL TPV_CAJASPVH (?,?,?)", 1, 1, TODAY).close();
		con.commit();
		// Built after the seed rows are committed, from the same connection.
		params = new ManagementParams(con);
		// A one-slot array lets the proxy's lambda return a session made after the proxy itself,
		// since SessionInfo needs the context; getSession yields null until it is filled.
		SessionInfo[] session = new SessionInfo[1];
		// getConnection, getDatabase and database answer the shared connection, getEnvironment the
		// general params, getSession the session, getRights the current rights; any other method
		// gets null.
		context = (AppContext) java.lang.reflect.Proxy.newProxyInstance(PosTicketTest.class.getClassLoader(),
			new Class<?>[] { AppContext.class }, (p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con
				: m.getName().equals("getEnvironment") ? params.getGeneralParams() : m.getName().equals("getSession") ? session[0]
				: m.getName().equals("getRights") ? UserRights.current() : null);
		session[0] = new SessionInfo("localhost", "DBA", "", context);
	}

	/** Clicks the button of that text in the dialog showing, once it shows (a modal one waits for it). */
	static void clickWhenShown(String text) throws Exception
	{
		// Up to 100 polls of 100 ms, about ten seconds, before giving up.
		for (int i = 0; i < 100; i++)
		{
			Thread.sleep(100);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing())
					for (javax.swing.AbstractButton b : buttons(w, new ArrayList<>()))
						if (text.equals(b.getText()) && b.isShowing())
						{
							// invokeLater so this thread is not held if the click opens a modal
							// dialog, whose showing blocks inside the event handler until it
							// closes.
							javax.swing.SwingUtilities.invokeLater(b::doClick);
							return;
						}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Depth-first in component order, so indexes match the on-screen order of nesting; it also
	 * collects check boxes and other AbstractButtons.
	 */
	static List<javax.swing.AbstractButton> buttons(java.awt.Component c, List<javax.swing.AbstractButton> out)
	{
		if (c instanceof javax.swing.AbstractButton)
			out.add((javax.swing.AbstractButton) c);
		if (c instanceof java.awt.Container)
			for (java.awt.Component k : ((java.awt.Container) c).getComponents())
				buttons(k, out);
		return out;
	}

	/**
	 * Binds arguments from position 1 and executes; the caller owns the open statement, reads
	 * getResultSet from it and must close it.
	 */
	static PreparedStatement call(String sql, Object... args) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ps.execute();
		return ps;
	}

	@Test
	void aFinishedTicketGivesItsHeaderAndLinesToPrint() throws Exception
	{
		// A line of 3 x A101 on register 1 of warehouse 1, then the sale finished as a ticket paid in cash
		// (PosWindow.prepareFinalStatement, SaleFinishDialog.save).
		Integer ticket;
		// The last two entries are 3 units of article A101; the procedure's result row gives the
		// ticket code.
		try (PreparedStatement ps = call("CALL TPV_REGISTRAR (?,?)", "INSERT",
			new XArray(Arrays.asList(null, 1, 1, "A", TODAY, 1, 1, BigDecimal.ZERO, false, null, new BigDecimal(3), "A101"))))
		{
			ResultSet rs = ps.getResultSet();
			rs.next();
			ticket = rs.getInt("TICKET");
		}
		// 3 units at A101's price with VAT of 12.10 give 36.30.
		BigDecimal total = new BigDecimal("36.30");
		call("CALL TPV_FINALIZAR (?,?,?,?)", "T", ticket, new XArray(Arrays.asList(1, 1, TODAY, 1, 1, total)),
			new XArray(Arrays.asList(1, 1, total, new BigDecimal(40), null, null, null, null))).close();
		con.commit();
		// What TicketBody.loadQuery reads to print it: the header, then the line.
		List<String> rows = new ArrayList<>();
		// Rows come back header first, then one per line; header rows leave the line columns null
		// and line rows the header columns null, hence the nulls in the expected strings.
		try (PreparedStatement ps = call("CALL INF_TPVTICKETS (?)", ticket); ResultSet rs = ps.getResultSet())
		{
			while (rs.next())
				rows.add(rs.getString("TIPO") + " " + rs.getObject("NUMERO") + " " + rs.getString("VENDEDOR") + " "
					+ scaled(rs.getBigDecimal("TOTAL")) + " | " + scaled(rs.getBigDecimal("UNIDADES")) + " " + rs.getString("CONCEPTO"));
		}
		// rows.toString is the failure message, so a mismatch shows every row read.
		assertEquals(2, rows.size(), rows.toString());
		assertEquals("T 1 Luis Vendedor 36.30 | null null", rows.get(0));
		assertEquals("null null null null | 3.00 Camiseta", rows.get(1));
	}

	/** TPV > ticket printed with Precio and Descuento shown: a line whose article had no price (PRECIOINI 0) and was sold at 5 prints. */
	@Test
	void aLinePricedOnAnArticleWithoutPricePrints() throws Exception
	{
		Integer ticket;
		try (PreparedStatement ps = call("CALL TPV_REGISTRAR (?,?)", "INSERT",
			new XArray(Arrays.asList(null, 1, 1, "A", TODAY, 1, 1, BigDecimal.ZERO, false, null, BigDecimal.ONE, "A101"))))
		{
			ResultSet rs = ps.getResultSet();
			rs.next();
			ticket = rs.getInt("TICKET");
		}
		BigDecimal total = new BigDecimal("12.10");
		// Paid in full: the amount in the payment array equals the total.
		call("CALL TPV_FINALIZAR (?,?,?,?)", "T", ticket, new XArray(Arrays.asList(1, 1, TODAY, 1, 1, total)),
			new XArray(Arrays.asList(1, 1, total, total, null, null, null, null))).close();
		try (Statement s = con.createStatement())
		{
			// The article had no price when it was sold: the seller typed 5.
			s.executeUpdate("UPDATE TICKETSLIN SET PRECIOINI=0,PRECIO=5,PRECIOFIN=5,DESCUENTO=0 WHERE TICKET=" + ticket);
			// Format 7 shows price and discount (XPRECIO, XDESCUENTO TRUE) on an 80 by 200 page
			// with zero margins.
			s.executeUpdate("INSERT INTO FORTICKETS (CODIGO,NOMBRE,TICKET,NOTA,CLIENTE,TELEFONO,OBSERV,ARTSERIE,PRECIO,DESCUENTO,VENDEDOR,MESA,TOTAL,"
				+ "ACUENTA,PENDIENTE,EFECTIVO,ENTREGADO,DEVUELTO,TARJETA,TITULAR,NUMAUTORIZ,IVAPOR,IVABIM,IVAIMP,FFECHA,XPRECIO,XDESCUENTO,"
				+ "PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER) VALUES (7,'Con descuentos','Ticket','Nota','Cliente','Tel.',"
				+ "'Obs.','Serie','Precio','Dto','Vendedor','Mesa','Total','A cuenta','Pendiente','Efectivo','Entregado','Cambio','Tarjeta',"
				+ "'Titular','Autorizacion','%IVA','Base','Cuota','dd-MM-yyyy',TRUE,TRUE,80,200,0,0,0,0)");
		}
		con.commit();
		FieldMap args = new FieldMap("CODIGO", "FORMATO", "VALORAR");
		args.setValue("CODIGO", ticket);
		args.setValue("FORMATO", 7);
		args.setValue("VALORAR", true);
		try
		{
			// One ticket with one line must fit on a single page.
			assertEquals(1, new TicketPrinting(context, params).makePages(args).size());
		}
		finally
		{
			// The register's numbering stays as the other cases find it.
			try (Statement s = con.createStatement())
			{
				// Runs in finally, so the rows go even when the assertion fails; lines are deleted
				// before the header they belong to.
				s.executeUpdate("DELETE FROM TICKETSLIN WHERE TICKET=" + ticket);
				s.executeUpdate("DELETE FROM TICKETS WHERE CODIGO=" + ticket);
			}
			con.commit();
		}
	}

	static BigDecimal scaled(BigDecimal v)
	{
		// setScale without rounding mode makes 3 into 3.00 and throws if more than two decimals
		// are set; null passes through as null.
		return v == null ? null : v.setScale(2);
	}

	/** A point of sale on register 1: Vendedor 1, Aceptar; then a line 2 x A101, Aceptar. */
	static PosWindow openSale() throws Exception
	{
		PosWindow[] pos = new PosWindow[1];
		// Built on the event thread; the first acceptPressed accepts the seller, the second adds
		// the line of 2 units.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			pos[0] = new PosWindow(context, params, 1, 1);
			pos[0].panel.vendedorField.setObject(1);
			pos[0].panel.acceptPressed();
			pos[0].panel.unidadesField.setObject(new BigDecimal(2));
			pos[0].panel.articuloField.setObject("A101");
			pos[0].panel.acceptPressed();
		});
		return pos[0];
	}

	@Test
	void aCancelledPaymentGoesBackToANewLine() throws Exception
	{
		// Real dialogs have to show, which a headless environment cannot do.
		org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		PosPanel panel = openSale().panel;
		assertEquals(1, panel.ticketPanel.getRows().size());
		// Finalizar > Ticket en efectivo/tarjeta > Cancelar.
		javax.swing.SwingUtilities.invokeLater(() -> buttons(panel, new ArrayList<>()).stream()
			.filter(b -> "Finalizar".equals(b.getText())).findFirst().get().doClick());
		clickWhenShown("Ticket en efectivo/tarjeta");
		clickWhenShown("Cancelar");
		// Waits up to five seconds for the panel to return to line entry after Cancelar.
		for (int i = 0; i < 50 && !panel.modoLineas; i++)
			Thread.sleep(100);
		// The sale keeps its line and the entry takes a new one: 1 x A101, Aceptar.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			// A failure here is thrown on the event thread and reaches the test through
			// invokeAndWait's exception.
			org.junit.jupiter.api.Assertions.assertTrue(panel.modoLineas);
			panel.unidadesField.setObject(BigDecimal.ONE);
			panel.articuloField.setObject("A101");
			panel.acceptPressed();
		});
		// Two rows: the line kept from before the cancelled payment plus the new one.
		assertEquals(2, panel.ticketPanel.getRows().size());
	}

	/**
	 * Same walk as buttons, but for any type, so a test can pick the nth field of a kind.
	 */
	static <T> List<T> all(java.awt.Component c, Class<T> type, List<T> out)
	{
		if (type.isInstance(c))
			out.add(type.cast(c));
		if (c instanceof java.awt.Container)
			for (java.awt.Component k : ((java.awt.Container) c).getComponents())
				all(k, type, out);
		return out;
	}

	static int count(String sql) throws SQLException
	{
		// Expects exactly one row and reads its first column as an int.
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void aNoteSaleLeavesOneTicketWithItsLinesOnce() throws Exception
	{
		org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		// Baselines, because earlier tests may already have left tickets and lines in the shared
		// database.
		int tickets = count("SELECT COUNT(*) FROM TICKETS");
		int lines = count("SELECT COUNT(*) FROM TICKETSLIN");
		PosWindow pos = openSale();
		// Read before finishing; the value is later matched against TICKETS.CODIGO to find the
		// sale's own ticket.
		Integer[] ticket = { pos.getTicketSeries() };
		PosPanel panel = pos.panel;
		// Finalizar > Nota, client 2, Imprimir nota off, Aceptar.
		javax.swing.SwingUtilities.invokeLater(() -> buttons(panel, new ArrayList<>()).stream()
			.filter(b -> "Finalizar".equals(b.getText())).findFirst().get().doClick());
		clickWhenShown("Nota");
		InvoiceNoteDialog note = null;
		// Polls up to five seconds for the note dialog to show.
		for (int i = 0; i < 50 && note == null; i++)
		{
			Thread.sleep(100);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof InvoiceNoteDialog && w.isShowing())
					note = (InvoiceNoteDialog) w;
		}
		// An effectively final copy the lambdas below can capture.
		InvoiceNoteDialog dialog = note;
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			// Indexes follow component order: the second number field takes client 2, the first
			// check box is switched off.
			all(dialog, NumberField.class, new ArrayList<>()).get(1).setObject(2);
			all(dialog, CheckBox.class, new ArrayList<>()).get(0).setSelected(false);
		});
		javax.swing.SwingUtilities.invokeLater(() -> buttons(dialog, new ArrayList<>()).stream()
			.filter(b -> "Aceptar".equals(b.getText())).findFirst().get().doClick());
		// The panel clears its TICKET key once the note is stored; this waits up to five seconds
		// for that.
		for (int i = 0; i < 50 && panel.ticketLineas.get("TICKET") != null; i++)
			Thread.sleep(100);
		// The sale's own ticket became the note, its line stored once, nothing else written or left parked.
		assertEquals(tickets + 1, count("SELECT COUNT(*) FROM TICKETS"));
		// Two units of A101 were entered as one line, so one line row is added.
		assertEquals(lines + 1, count("SELECT COUNT(*) FROM TICKETSLIN"));
		try (PreparedStatement ps = con.prepareStatement("SELECT TIPO,CLIENTE,TOTAL,PENDIENTE FROM TICKETS WHERE CODIGO=?"))
		{
			ps.setObject(1, ticket[0]);
			ResultSet rs = ps.executeQuery();
			rs.next();
			// 2 × 12.10 gives 24.20, and the note remains pending.
			assertEquals("N 2 24.20 true", rs.getString(1) + " " + rs.getObject(2) + " " + scaled(rs.getBigDecimal(3)) + " " + rs.getBoolean(4));
		}
	}

	@Test
	void aRecoveredNoteIsChargedWithItsClient() throws Exception
	{
		org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		// A note of client 2: a line 1 x A101, then Finalizar > Nota, client 2 (TPV_REGISTRAR, TPV_FINALIZAR "N").
		Integer note;
		BigDecimal total;
		try (PreparedStatement ps = call("CALL TPV_REGISTRAR (?,?)", "INSERT",
			new XArray(Arrays.asList(null, 1, 1, "A", TODAY, 1, 1, BigDecimal.ZERO, false, null, BigDecimal.ONE, "A101"))))
		{
			ResultSet rs = ps.getResultSet();
			rs.next();
			note = rs.getInt("TICKET");
			// The total is taken from the procedure's result rather than worked out here.
			total = rs.getBigDecimal("TOTAL");
		}
		call("CALL TPV_FINALIZAR (?,?,?,?)", "N", note, new XArray(Arrays.asList(1, 1, TODAY, 1, 1, total)),
			new XArray(Arrays.asList(1, 2, total, null))).close();
		con.commit();
		// A point of sale waiting for lines; Consultar notas pendientes > Acción > Recuperar nota.
		PosWindow[] pos = new PosWindow[1];
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			pos[0] = new PosWindow(context, params, 1, 1);
			pos[0].panel.vendedorField.setObject(1);
			pos[0].panel.acceptPressed();
		});
		// get answers the open PosWindow, runTask runs the interface's default method, and every
		// other call is passed on to the shared context.
		AppContext tpv = (AppContext) java.lang.reflect.Proxy.newProxyInstance(PosTicketTest.class.getClassLoader(),
			new Class<?>[] { AppContext.class }, (p, m, a) -> m.getName().equals("get") ? pos[0]
				: m.getName().equals("runTask") ? java.lang.reflect.InvocationHandler.invokeDefault(p, m, a) : m.invoke(context, a));
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			try
			{
				PendingNotesQuery.runRecoverProcedure(tpv, note, 1, 1, "N", TODAY, 1, "Luis Vendedor", 2, "Ana Cliente", false, null, null,
					null, null, total, null, null);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// The sale shows the note's client, and Finalizar > Ticket en efectivo/tarjeta charges it (SaleFinishDialog.save).
		assertEquals(2, pos[0].panel.clienteField.getObject());
		// Charges through the window's own final statement, as a ticket of client 2 paid with its
		// full total.
		try (PreparedStatement ps = pos[0].prepareFinalStatement("T", new XArray(Arrays.asList(1, 2, total, total, null, null, null, null))))
		{
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("SELECT TIPO,CLIENTE,PENDIENTE FROM TICKETS WHERE CODIGO=?"))
		{
			ps.setObject(1, note);
			ResultSet rs = ps.executeQuery();
			rs.next();
			// The recovered note is now a ticket, keeps client 2 and is no longer pending.
			assertEquals("T 2 false", rs.getString(1) + " " + rs.getObject(2) + " " + rs.getBoolean(3));
		}
	}
}
