package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** The grids: rows typed in a grid kept in memory, a grid's rows kept when an edit is dropped, a re-read list. */
class GridFaultsTest
{
	@TempDir
	static Path dir;
	static Connection con;

	@BeforeAll
	static void database() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
	}

	@AfterAll
	static void close() throws Exception
	{
		if (frame != null)
			java.awt.EventQueue.invokeAndWait(frame::dispose);
		con.close();
	}

	static MainFrame2 frame;

	/** The list that the main window gives a command, as F4 opens it, read as its search reads it (no values but those given). */
	static FormDescriptor list(String command, FieldMap values) throws Exception
	{
		start();
		FormDescriptor[] list = new FormDescriptor[1];
		java.awt.EventQueue.invokeAndWait(() -> {
			list[0] = frame.findListing(command);
			list[0].load("", values);
		});
		return list[0];
	}

	/** Fact's main window, started once. */
	static void start() throws Exception
	{
		org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		if (frame == null)
		{
			Fact.main(new String[] { "localhost/gest", "DBA", "" });
			frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
		}
	}

	static String rows(FormDescriptor list, String... columns)
	{
		List<String> l = new ArrayList<>();
		for (FieldMap r : list.getRows())
		{
			List<String> v = new ArrayList<>();
			for (String c : columns)
				v.add(String.valueOf(r.get(c)).trim());
			l.add(String.join("|", v));
		}
		return l.toString();
	}

	/** Ventas > Albaranes > Mantenimiento, F4 on Agencia: 'Agencias de transporte' holds the contacts of type A that ATRANSPORTES holds, not client 1 of the same code; the one chosen fills Agencia. */
	@Test
	void theAgenciesListHoldsOnlyTheAgencies() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('A',1,'Transportes Rapidos SL','ES'),('A',2,'Gestoria Lopez SL','ES')");
			s.executeUpdate("INSERT INTO ATRANSPORTES (CODIGO) VALUES (1)");
		}
		start();
		SalesDeliveryNoteForm2[] note = { null };
		RecordFormFaultsTest.onEdt(() -> note[0] = ((DeliveryNoteMaster) frame.openModule("VENALBARANES")).model);
		String[] listed = { "" };
		java.awt.EventQueue.invokeLater(() -> note[0].transportAgency.getActionMap().get("list").actionPerformed(null));
		DialogHookJoinsTest.when("Agencias de transporte", d -> {
			javax.swing.JTable t = DialogHookJoinsTest.first(d, javax.swing.JTable.class);
			for (int i = 0; i < t.getRowCount(); i++)
				listed[0] += String.valueOf(t.getValueAt(i, 1)).trim() + ", ";
			t.setRowSelectionInterval(0, 0);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		RecordFormFaultsTest.onEdt(() -> assertEquals("Transportes Rapidos SL, : 1", listed[0] + ": " + note[0].transportAgency.getObject()));
	}

	/** Almacén > Artículos > Mantenimiento, Series / almacén, F4 on Serie: the article's lots with the stock that STOCK_ARTSERIE gives (ArticleEditor.createSeriesDialog's source). */
	@Test
	void theSeriesListReadsTheStockOfItsSource() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE,CADUCIDAD) VALUES ('1','L1','2027-01-10'),('1','L2','2026-12-20')");
			s.executeUpdate("INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ,CEROUNI) VALUES ('1','L1',1,10,0,FALSE),('1','L2',1,4,0,FALSE)");
		}
		FormDescriptor lots = list("ARTSERIES", new FieldMap().put("ARTICULO", (Object) "1"));
		assertEquals("[L1|10, L2|4]", rows(lots, "SERIE", "S.STOCKUNI"));
	}

	/** Trabajos > Avisos > Mantenimiento, F4 on the key: the notices with their client's name, through the joins that b(column, key, "TABLE ALIAS") gives. */
	@Test
	void theNoticesListJoinsTheClientsName() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO AVISOS (ANYO,NUMERO,SITUACION,CLIENTE) VALUES (2026,7,'1',1)");
		}
		assertEquals("[7|Ventas contado]", rows(list("AVISOS", new FieldMap()), "NUMERO", "CX.NOMBREF"));
	}

	/** Trabajos > Proyectos > Mantenimiento, F4 on the key: the projects but those hidden (f("NOT OCULTO")). */
	@Test
	void theProjectsListLeavesOutTheHiddenOnes() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE,CLIENTE,OCULTO) VALUES (1,'Reforma',1,FALSE),(2,'Oculto',1,TRUE)");
		}
		assertEquals("[1|Reforma|Ventas contado]", rows(list("PROYECTOS", new FieldMap()), "CODIGO", "NOMBRE", "CX.NOMBREF"));
	}

	/**
	 * Compras > Facturas > Recepción, Confirmar vencimientos (and the sizes and colours of an order
	 * line): a cell of a grid kept in memory is typed in through the row's own field, the totals
	 * follow, and Down past the last row adds a row that counts once something is typed in it.
	 */
	@Test
	void anEditableGridRowIsTypedAndReadBack()
	{
		CodeTable dues = new CodeTable(null);
		dues.addColumn("FECHA", "Fecha");
		dues.addDecimalColumn("IMPORTE", "Importe", 12, 2);
		int[] changes = { 0 };
		dues.setChangeListener(() -> changes[0]++);
		dues.build();
		FieldMap due = dues.newRow();
		due.set("FECHA", new XDate(20270111));
		due.set("IMPORTE", new BigDecimal("75.40"));
		dues.setRows(new ArrayList<>(List.of(due)));
		type(dues, 0, 1, "37,70");
		assertEquals(new BigDecimal("37.70"), dues.getCell(0, 2));
		assertEquals(new XDate(20270111), dues.getCell(0, 1));
		assertTrue(changes[0] > 0);
		dues.grid.changeSelection(0, 1, false, false);
		dues.grid.getActionMap().get("selectNextRow").actionPerformed(new ActionEvent(dues.grid, 0, "selectNextRow"));
		assertEquals(2, dues.grid.getRowCount());
		assertEquals(1, dues.getRowCount());
		type(dues, 1, 0, "10-02-2027");
		type(dues, 1, 1, "37,70");
		assertEquals(2, dues.getRowCount());
		assertEquals(new XDate(20270210), dues.getCell(1, 1));
		assertEquals(new BigDecimal("37.70"), dues.getCell(1, 2));
	}

	static void type(CodeTable table, int row, int column, String text)
	{
		assertTrue(table.grid.editCellAt(row, column));
		((TextField) table.grid.getEditorComponent()).setText(text);
		assertTrue(table.grid.getCellEditor().stopCellEditing());
	}

	/** TPV > Punto de venta: the payment left with Cancelar drops the sale grid's edit, not its lines. */
	@Test
	void aCancelledPaymentKeepsTheSalesLines() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,ARTICULO,UNIDADES) VALUES (77,1,'1',1)");
			s.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,ARTICULO,UNIDADES) VALUES (77,2,'1',2)");
		}
		// The sale's grid as the point of sale builds it, over the lines of its ticket.
		ColumnSet sale = new ColumnSet(9, con, "TICKETSLIN", "TICKET,LINEA", 1, false);
		sale.addColumn("LINEA", "Línea", 4);
		sale.addColumn("ARTICULO", "Artículo", 15);
		FieldMap ticket = new FieldMap("TICKET");
		ticket.put("TICKET", 77);
		sale.load(ticket);
		assertEquals(2, sale.getRowCount());
		sale.discard();
		assertEquals(2, sale.getRowCount());
		assertTrue(sale.hasLines());
	}

	/**
	 * Ventas > TicketBAI > Envío: the list given one invoice at a time from the pending key
	 * (ENVIAR=TRUE) is read again after the send, and an invoice sent leaves it.
	 */
	@Test
	void aReReadListDropsARowThatIsGone() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			for (int n = 1; n <= 2; n++)
				s.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,ENVIAR) VALUES (2026,'T'," + n + ",1,CURRENT_DATE,TRUE)");
		}
		ColumnSet pending = new ColumnSet(9, con, "VENFACTURAS", "ANYO,SERIE,NUMERO", 1, true)
		{
			@Override
			public boolean processRow(FieldMap key, boolean ascending)
			{
				try (PreparedStatement ps = con.prepareStatement("SELECT ANYO,SERIE,NUMERO FROM VENFACTURAS WHERE ENVIAR=? ORDER BY NUMERO"))
				{
					ps.setObject(1, key.get("ENVIAR"));
					ResultSet rs = ps.executeQuery();
					while (rs.next())
					{
						FieldMap row = newRow();
						row.loadRow(rs);
						addRow(row, ascending);
					}
				}
				catch (SQLException e)
				{
					throw new RuntimeException(e);
				}
				reload();
				return true;
			}
		};
		pending.addColumn("ANYO", "Año", 4);
		pending.addColumn("SERIE", "S", 2);
		pending.addColumn("NUMERO", "Nº", 6);
		FieldMap key = new FieldMap("ENVIAR", "ANYO", "SERIE", "NUMERO");
		key.put("ENVIAR", true);
		pending.setSearchKey("ANYO", key);
		assertEquals(2, pending.getRowCount());
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("UPDATE VENFACTURAS SET ENVIAR=FALSE WHERE NUMERO=1");
		}
		pending.reloadData();
		assertEquals(1, pending.getRowCount());
		assertEquals(2, pending.getRow(0).get("NUMERO"));
	}

	/**
	 * Ventas > TicketBAI > Envío, series P with invoices 1 to 4 pending: the list shown from the key of invoice 3 on, as
	 * the grid loads the page after a row, holds 3 and 4, not the invoices before it.
	 */
	@Test
	void theSendListFromAnInvoiceOnHoldsTheInvoicesAfterIt() throws Exception
	{
		start();
		try (Statement s = con.createStatement())
		{
			for (int n = 1; n <= 4; n++)
			{
				s.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,ENVIAR) VALUES (2026,'P'," + n + ",1,CURRENT_DATE,TRUE)");
				s.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CLIENTE,BASEEX,GASTOSF,IVABIM1,IVAIMP1,RECIMP1,IVABIM2,IVAIMP2,RECIMP2,IVABIM3,IVAIMP3,RECIMP3,IVABIM4,IVAIMP4,RECIMP4) "
					+ "VALUES (2026,'P'," + n + ",1,0,0,10,2.10,0,0,0,0,0,0,0,0,0,0)");
			}
		}
		String[] seen = new String[1];
		ManagementParams params = new ManagementParams(con);
		java.awt.EventQueue.invokeAndWait(() -> {
			InvoiceSendFrame sender = new InvoiceSendDialog(frame, params).sender;
			FieldMap key = new FieldMap("ENVIAR", "ANYO", "SERIE", "NUMERO");
			key.put("ENVIAR", true);
			key.put("ANYO", 2026);
			key.put("SERIE", "P");
			key.put("NUMERO", 3);
			sender.invoiceGrid.setFilter("SERIE='P'");
			sender.invoiceGrid.setSearchKey("ANYO", key);
			List<Object> numbers = new ArrayList<>();
			for (FieldMap r : sender.invoiceGrid.getRows())
				numbers.add(r.get("NUMERO"));
			seen[0] = numbers.toString();
		});
		// The other cases read the pending invoices of every series.
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("DELETE FROM IVAREP WHERE SERIE='P'");
			s.executeUpdate("DELETE FROM VENFACTURAS WHERE SERIE='P'");
		}
		assertEquals("[3, 4]", seen[0]);
	}
}
