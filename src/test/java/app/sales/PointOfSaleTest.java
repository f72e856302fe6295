/*
 * Runs the point of sale and restaurant orders against one database that @BeforeAll builds for the
 * whole class. That setup adds a waiter, two articles with stock, a zone and an open register 1 of
 * warehouse 1 for today. The connection and every row a test commits stay for the tests after it.
 * call runs a statement and hands it back open for its result set, and rows turns a query into
 * trimmed, space-joined strings for the assertions. The tests cover charging a table's order as a
 * ticket, listing and reopening abandoned tickets, and listing a client's due items from the open
 * point of sale.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** The point of sale and the restaurant orders, on a database made as `Main new` makes it. */
class PointOfSaleTest
{
	@TempDir
	static Path dir;
	static Connection con;
	static final XDate TODAY = new XDate();

	@BeforeAll
	static void database() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = con.createStatement())
		{
			for (String sql : new String[] {
				"INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (1,'R')",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'Camarero uno')",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTAIVA,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN)"
					+ " VALUES ('A101','Camiseta',10,12.10,1,'1',0,0,0,4,0,FALSE)",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTAIVA,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN)"
					+ " VALUES ('A102','Gorra',5,6.05,1,'1',0,0,0,4,0,FALSE)",
				"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A101',1,20,0)",
				"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A102',1,30,0)",
				"INSERT INTO COMANZONAS (ALMACEN,NUMERO,NOMBRE,CLIENTE) VALUES (1,1,'Terraza',1)" })
				s.executeUpdate(sql);
		}
		// Opens register 1 of warehouse 1 for today. The returned statement is closed at once
		// because only the call's effect is needed.
		call("CALL TPV_CAJASPVH (?,?,?)", 1, 1, TODAY).close();
		// Commits the setup. Without it, a rollback or any connection other than con would not see
		// these rows.
		con.commit();
	}

	/**
	 * execute rather than executeQuery, so the same helper serves calls with and without a result.
	 * The statement is returned open, and the caller reads getResultSet and must close it.
	 */
	static PreparedStatement call(String sql, Object... args) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ps.execute();
		return ps;
	}

	/**
	 * Each value goes through String.valueOf, so a null becomes "null", and trim drops the padding
	 * of CHAR columns. A row of A101 with 2 units comes out as "A101 2.00".
	 */
	static List<String> rows(String sql) throws SQLException
	{
		List<String> out = new ArrayList<>();
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
			{
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(String.valueOf(rs.getObject(i)).trim());
				out.add(String.join(" ", row));
			}
		}
		return out;
	}

	@Test
	void anOrdersLinesAreChargedAsATicket() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// Table 7's total, 30.25, is the sum of its lines: 2 × 12.10 + 6.05.
			s.executeUpdate("INSERT INTO COMANDAS (ALMACEN,ZONA,MESA,CAMARERO,TOTAL) VALUES (1,1,7,1,30.25)");
			s.executeUpdate("INSERT INTO COMANLIN (ALMACEN,ZONA,MESA,LINEA,ARTICULO,UNIDADES,PRECIO) VALUES (1,1,7,1,'A101',2,12.10)");
			s.executeUpdate("INSERT INTO COMANLIN (ALMACEN,ZONA,MESA,LINEA,ARTICULO,UNIDADES,PRECIO) VALUES (1,1,7,2,'A102',1,6.05)");
		}
		con.commit();
		// Stock is read just before charging, so the check at the end does not depend on what
		// earlier tests left.
		List<String> stock = rows("SELECT STOCKUNI FROM ARTICALM ORDER BY ARTICULO");
		// The order read in the window of register 1 of warehouse 1 can be charged: its "Ticket" button is on.
		AppContext context = (AppContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppContext.class }, (p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con : null);
		ManagementParams params = new ManagementParams(con);
		// The window is built and used on the event thread. SQLException is wrapped because a
		// Runnable cannot throw it.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				OrderWindow window = new OrderWindow(context, params, 1, 1);
				assertTrue(window.mainPanel.refreshSafely());
				assertTrue(window.mainPanel.find(1, 1, 7));
				assertTrue(window.ticketButton.isEnabled());
				new OrderFinishDialog(window, context).finalizeOrder();
			}
			catch (SQLException e)
			{
				throw new RuntimeException(e);
			}
		});
		con.commit();
		Integer ticket = Integer.valueOf(rows("SELECT MAX(CODIGO) FROM TICKETS").get(0));
		// The ticket is a sale (T) of the order's 30.25, with the table's waiter 1 as seller.
		assertEquals(List.of("T 30.25 1"), rows("SELECT TIPO,TOTAL,VENDEDOR FROM TICKETS WHERE CODIGO=" + ticket));
		assertEquals(List.of("A101 2.00", "A102 1.00"), rows("SELECT ARTICULO,UNIDADES FROM TICKETSLIN WHERE TICKET=" + ticket + " ORDER BY LINEA"));
		// Charging frees the table, and COMANPDTPAG keeps table 7 tied to the new ticket.
		assertEquals(List.of(), rows("SELECT MESA FROM COMANDAS"));
		assertEquals(List.of("7 " + ticket), rows("SELECT MESA,TICKET FROM COMANPDTPAG"));
		// Stock goes down by the units of the order: 2 of A101, 1 of A102.
		assertEquals(List.of(new BigDecimal(stock.get(0)).subtract(new BigDecimal(2)).toString(), new BigDecimal(stock.get(1)).subtract(BigDecimal.ONE).toString()),
			rows("SELECT STOCKUNI FROM ARTICALM ORDER BY ARTICULO"));
	}

	@Test
	void anAbandonedTicketIsListedNewestFirstAndReopened() throws Exception
	{
		// Two tickets left with a line each (TIPO A, abandoned): the list of the register's
		// abandoned tickets opens at the newest.
		Integer[] tickets = new Integer[2];
		// Each ticket is abandoned (TIPO A) with 3 units of A101 at 12.10, so each totals 36.30.
		for (int i = 0; i < 2; i++)
			try (PreparedStatement ps = call("CALL TPV_REGISTRAR (?,?)", "INSERT",
				new XArray(Arrays.asList(null, 1, 1, "A", TODAY, 1, 1, BigDecimal.ZERO, false, null, new BigDecimal(3), "A101"))))
			{
				ResultSet rs = ps.getResultSet();
				rs.next();
				tickets[i] = rs.getInt("TICKET");
			}
		con.commit();
		FormDescriptor list = new FormDescriptor(null, "Tickets aparcados", con, "TICKETS", "CODIGO,TIPO");
		list.addColumn("NUMERO", "Nº", 6, "FECHA,ALMACEN,CAJA,TIPO,NUMERO");
		list.addHidden("CODIGO");
		list.addHidden("TOTAL");
		FieldMap key = new FieldMap("FECHA", "ALMACEN", "CAJA", "TIPO", "NUMERO");
		key.put("FECHA", TODAY);
		key.put("ALMACEN", 1);
		key.put("CAJA", 1);
		key.put("TIPO", "A");
		// Integer.MAX_VALUE puts the search key past every ticket number of the day, so the list
		// opens at the highest, tickets[1].
		key.put("NUMERO", Integer.MAX_VALUE);
		// invokeLater, so the dialog the search shows does not block this thread, which then has
		// to find it and press its button.
		SwingUtilities.invokeLater(() -> list.search("NUMERO", key, true));
		JButton accept = null;
		// Polls about 10 seconds, every 100 ms, for a showing dialog whose content pane holds a
		// toolbar, and takes the toolbar's first component as the accept button.
		for (int i = 0; i < 100 && accept == null; i++)
		{
			Thread.sleep(100);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					for (java.awt.Component c : ((JDialog) w).getContentPane().getComponents())
						if (c instanceof javax.swing.JToolBar)
							accept = (JButton) ((javax.swing.JToolBar) c).getComponent(0);
		}
		SwingUtilities.invokeAndWait(accept::doClick);
		assertTrue(list.wasAccepted());
		assertEquals(tickets[1], list.getSelected().getInteger("CODIGO"));

		// Reopened on the register's day, the ticket keeps its line and total and takes more.
		try (PreparedStatement ps = call("CALL TPV_RECUPERAR (?,?,?,?,?,?,?,?,?,?,?)", tickets[1], 1, 1, "A", TODAY, 1, 1,
			new BigDecimal("36.30"), 1, 1, TODAY))
		{
			ResultSet rs = ps.getResultSet();
			rs.next();
			// setScale(2) because BigDecimal.equals also compares scale.
			assertEquals(new BigDecimal("36.30"), rs.getBigDecimal("TOTAL").setScale(2));
		}
		// One more A102 at 6.05 brings the reopened ticket to 36.30 + 6.05 = 42.35, and it stays
		// abandoned (A).
		call("CALL TPV_REGISTRAR (?,?)", "INSERT",
			new XArray(Arrays.asList(tickets[1], 1, 1, "A", TODAY, 1, 1, new BigDecimal("36.30"), false, null, BigDecimal.ONE, "A102"))).close();
		con.commit();
		assertEquals(List.of("A 42.35"), rows("SELECT TIPO,TOTAL FROM TICKETS WHERE CODIGO=" + tickets[1]));
		assertEquals(List.of("A101", "A102"), rows("SELECT ARTICULO FROM TICKETSLIN WHERE TICKET=" + tickets[1] + " ORDER BY LINEA"));
	}

	/**
	 * TPV > Punto de venta > Ejecutar > Cobros de facturas: the client's due items are listed to
	 * be paid, and the form takes the register from the open point of sale, opening no other.
	 */
	@Test
	void aClientsDueItemsAreListedUnderTheOpenPointOfSale() throws Exception
	{
		// Skipped without a display, since it starts the real main window.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		try (Statement s = con.createStatement())
		{
			// Client 1 has two unpaid items, 70 and 46, so the collection grid should list 2 rows.
			s.executeUpdate("INSERT INTO COBROS (CLIENTE,FECHAVEN,CODIGO,IMPORTE,DOCUMENTO,SITUACION,RECIBIDO,CAMBIO) VALUES "
				+ "(1,'2026-12-20',1,70,'Factura V/1','0',FALSE,1),(1,'2027-01-20',2,46,'Factura V/1','0',FALSE,1)");
		}
		con.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
		try
		{
			PaymentCollectionReport[] collections = new PaymentCollectionReport[1];
			SwingUtilities.invokeAndWait(() -> {
				// The point of sale is opened first, so that Cobros de facturas finds an open
				// register to use.
				frame.openProcess("TPV");
				collections[0] = (PaymentCollectionReport) frame.openProcess("CAJASCOB");
			});
			SwingUtilities.invokeAndWait(() -> {
				PaymentCollectionForm form = collections[0].collectionForm;
				form.customerCode.setValue((Object) 1);
				try
				{
					form.onAccept();
				}
				catch (SQLException e)
				{
					throw new RuntimeException(e);
				}
				assertEquals(2, form.collectionsGrid.getRows().size());
			});
			// Exactly one "Punto de venta" frame shows that the collections form opened no second
			// point of sale.
			SwingUtilities.invokeAndWait(() -> assertEquals(1,
				Arrays.stream(frame.getDesktop().getAllFrames()).filter(f -> f.getTitle().startsWith("Punto de venta")).count()));
		}
		finally
		{
			// Disposed in finally, so a failed assertion does not leave the main window open for
			// later tests.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
