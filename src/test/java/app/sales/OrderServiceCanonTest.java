package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;
import lib.util.XMap;

/** Ventas > Pedidos > Servicio of an order with a canon line and a line after it. */
class OrderServiceCanonTest
{
	@TempDir
	Path dir;
	Connection db;
	OrderServiceFrame frame;
	ServeOrderFrame service;

	/** P/1: 1 Taladro x 2, 2 its canon line Ecotasa U x 2, 3 Martillo x 1 (75,00), its lines listed in Servicio; Taladro taken with 1 of its 2 units. */
	@BeforeEach
	void takeTaladroOneOfTwo() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		UserRights rights = UserRights.load(db, "DBA");
		AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db : m.getReturnType() == UserRights.class ? rights : null);
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES "
				+ "('4','Taladro percutor',30,1,'1',0,0,0,18,0,FALSE),('5','Ecotasa RAEE',1.5,1,'1',0,0,0,1,0,FALSE),('3','Martillo',12,1,'1',0,0,0,6,0,FALSE)");
			s.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,FACTOR,TIPO,COMPRA,VENTA,INVISIBLE,VALVENTA) VALUES ('4','5',1,'U',TRUE,TRUE,FALSE,TRUE)");
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('4',1,100,0),('5',1,100,0),('3',1,100,0)");
			s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,FPEDIDO,FORMAPAGO,CAMBIO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO,SERVIDO,DTOCOM,DTOESP,DTOPPAG) "
				+ "VALUES (2026,'P',1,1,CURRENT_DATE,1,1,0,0,0,0,FALSE,0,0,0)");
		}
		// The order's lines as its window's line form writes them: the program adds Taladro's canon line as line 2.
		for (Object[] l : new Object[][] { { "4", 2, 30 }, { "3", 1, 12 } })
			try (PreparedStatement ps = db.prepareStatement("CALL FRM_PEDIDOS_LIN ('INSERT',?,?)"))
			{
				XMap r = new XMap();
				for (Object[] v : new Object[][] { { "ANYO", 2026 }, { "SERIE", "P" }, { "NUMERO", 1 }, { "CLIENTE", 1 }, { "ARTICULO", l[0] },
					{ "UNIDADES", new BigDecimal((Integer) l[1]) }, { "CAJAS", 0 }, { "PRECIO", new BigDecimal((Integer) l[2]) }, { "DESCUENTO", BigDecimal.ZERO },
					{ "ALMACEN", 1 }, { "FECHA", new XDate() }, { "UNISERVIDO", BigDecimal.ZERO }, { "UNIANULADO", BigDecimal.ZERO }, { "SERVIDO", false } })
					r.put(v[0], v[1]);
				ps.setObject(1, "VENPEDLIN");
				ps.setObject(2, r);
				ps.execute();
			}
		db.commit();

		frame = new OrderServiceFrame(context, new ManagementParams(db));
		service = frame.linesPanel;
		service.showInitialValues();
		service.year.setObject(2026);
		service.series.setObject("P");
		service.number.setObject(1);
		service.warehouse.setObject(1);
		service.acceptPressed();
		// Taladro's row taken with 1 of its 2 units by the line's Unidades and Aceptar, which move on to the next line
		// (Martillo, marked for the line editor): the rows marked are served from the list.
		DocumentWindowsTest.first(service, JTable.class).setRowSelectionInterval(0, 0);
		StartTest.find(service, ScaledNumberField.class).get(0).setObject(BigDecimal.ONE);
		service.acceptPressed();
	}

	/** Taladro served 1 of 2, Anular resto not ticked: 'Total servido' shows 30,00, the note gets Taladro and its canon line (31,50), the order keeps the rest pending (43,50). */
	@Test
	void aLineServedInPartGetsItsCanonLineAndKeepsItsRest() throws Exception
	{
		// Back in the list, Martillo's row, which the line editor moved on to and gave nothing, is left.
		DocumentWindowsTest.first(service, ColumnSet.class).showList();
		// 'Total servido' counts Taladro's 1 unit alone: the note's amount without its canon line.
		assertEquals("30.00", service.totalField.getDecimal().toString());
		frame.headerPanel.newNoteSwitch.setSelected(true);
		frame.headerPanel.year.setObject(2026);
		frame.headerPanel.series.setObject("V");
		frame.headerPanel.date.setObject(new XDate());
		frame.serveLines(db, DocumentWindowsTest.first(service, ColumnSet.class).getSelectedRows());

		assertEquals("1 4 1.00; 2 5 1.00; 31.50; 1 1.00 0.00 false; 2 1.00 0.00 false; 3 0.00 0.00 false; 31.50 43.50 0.00; ",
			seen("SELECT LINEA,ARTICULO,UNIDADES FROM VENALBLIN ORDER BY LINEA", "SELECT TOTALBARAN FROM VENALBARANES",
				"SELECT LINEA,UNISERVIDO,UNIANULADO,SERVIDO FROM VENPEDLIN ORDER BY LINEA", "SELECT TOTSERVIDO,TOTPENDIENTE,TOTANULADO FROM VENPEDIDOS"));
	}

	/**
	 * Taladro's 1 served from the list into V/1, then in the same window the rows left, none marked (0,00;
	 * Taladro's row, served in part, came back marked before), both marked into V/2: 'Total servido' counts the rows marked,
	 * 30,00 then 42,00, as the note form shows it for V/2 at 43,50 with its canon line.
	 */
	@Test
	void aSecondNoteInTheSameWindowTotalsOnlyTheRowsMarked() throws Exception
	{
		DocumentWindowsTest.first(service, ColumnSet.class).showList();
		assertEquals("30.00", serveFromTheList());
		assertEquals("0.00 0", service.totalField.getDecimal() + " " + DocumentWindowsTest.first(service, JTable.class).getSelectedRowCount());
		DocumentWindowsTest.first(service, JTable.class).setRowSelectionInterval(0, 1);
		assertEquals("42.00", serveFromTheList());
		assertEquals("1 31.50; 2 43.50; 75.00 0.00; ", seen("SELECT NUMERO,TOTALBARAN FROM VENALBARANES ORDER BY NUMERO", "SELECT TOTSERVIDO,TOTPENDIENTE FROM VENPEDIDOS"));
	}

	/** Aceptar in the list: the note form opens (modal), takes series V and its Aceptar; gives back the 'Total servido' that the form showed. */
	String serveFromTheList() throws Exception
	{
		Thread accept = new Thread(service::acceptPressed);
		accept.start();
		StartTest.waitFor(() -> frame.headerPanel.isShowing() ? frame.headerPanel : null);
		String total = String.valueOf(frame.headerPanel.totalServed.getObject());
		EventQueue.invokeAndWait(() -> frame.headerPanel.series.setObject("V"));
		DocumentWindowsTest.click(frame.headerPanel, "Aceptar");
		accept.join(30000);
		return total;
	}

	/** The rows that the queries read, their values trimmed. */
	String seen(String... queries) throws Exception
	{
		StringBuilder seen = new StringBuilder();
		try (Statement s = db.createStatement())
		{
			for (String q : queries)
				try (ResultSet rs = s.executeQuery(q))
				{
					while (rs.next())
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
							seen.append(String.valueOf(rs.getObject(i)).trim()).append(i < rs.getMetaData().getColumnCount() ? " " : "; ");
				}
		}
		return seen.toString();
	}
}
