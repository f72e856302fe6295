package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import lib.util.XMap;

/** Lines numbered without holes in a handler attached to another, and a new row that starts from the row read. */
class CanonLineHolesTest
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
			// Taladro with the unit canon Ecotasa; Martillo and Llave without.
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTAIVA,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES"
				+ " ('T4','Taladro',30,30,1,'1',0,0,0,4,0,FALSE),('C1','Ecotasa',1.5,1.5,1,'1',0,0,0,4,0,FALSE),"
				+ "('M4','Martillo',12,12,1,'1',0,0,0,4,0,FALSE),('L4','Llave',20,20,1,'1',0,0,0,4,0,FALSE)");
			s.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,FACTOR,TIPO,COMPRA,VENTA,INVISIBLE,VALVENTA) VALUES ('T4','C1',1,'U',TRUE,TRUE,FALSE,TRUE)");
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('T4',1,100,0),('C1',1,100,0),('M4',1,100,0),('L4',1,100,0)");
			s.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (1,'R')");
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'Luis Vendedor')");
		}
		PosTicketTest.con = con;
		PosTicketTest.call("CALL TPV_CAJASPVH (?,?,?)", 1, 1, TODAY).close();
		con.commit();
	}

	static String rows(String sql) throws Exception
	{
		List<String> out = new ArrayList<>();
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
				out.add(rs.getString(1));
		}
		return String.join(", ", out);
	}

	/** A command of the point of sale's ticket (PosPanel through TPV_REGISTRAR), with the ticket's total as the window holds it. */
	static Integer ticket(String action, Integer ticket, Object... line) throws Exception
	{
		BigDecimal total = ticket == null ? BigDecimal.ZERO : new BigDecimal(rows("SELECT TOTAL FROM TICKETS WHERE CODIGO=" + ticket));
		List<Object> args = new ArrayList<>(Arrays.asList(ticket, 1, 1, "A", TODAY, 1, 1, total));
		args.addAll(Arrays.asList(line));
		try (PreparedStatement ps = PosTicketTest.call("CALL TPV_REGISTRAR (?,?)", action, new XArray(args)); ResultSet rs = ps.getResultSet())
		{
			rs.next();
			return rs.getInt("TICKET");
		}
	}

	/**
	 * TPV > Punto de venta: a line deleted after a canon article's canon line, then the canon article's line changed and
	 * deleted (the ticket's lines handler is attached to TPV_REGISTRAR): the ticket's total is its lines', the canon's stock
	 * taken off once, the lines numbered in order.
	 */
	@Test
	void aTicketLineDeletedAfterACanonLineLeavesNoHole() throws Exception
	{
		Integer t = ticket("INSERT", null, false, null, BigDecimal.ONE, "M4");
		ticket("INSERT", t, false, null, new BigDecimal(2), "T4");
		ticket("INSERT", t, false, null, new BigDecimal(3), "L4");
		ticket("INSERT", t, false, null, BigDecimal.ONE, "M4");
		// Borrar > Línea actual on Llave's line, the fourth.
		ticket("DELETE", t, 4);
		String lines = "SELECT LINEA||' '||ARTICULO||' '||UNIDADES FROM TICKETSLIN WHERE TICKET=" + t + " ORDER BY LINEA";
		String state = "SELECT T.TOTAL||' '||CAST((SELECT SUM(UNIDADES*PRECIOFIN) FROM TICKETSLIN WHERE TICKET=T.CODIGO) AS DECIMAL(10,2))||' '||A.STOCKUNI FROM TICKETS T,ARTICALM A WHERE T.CODIGO=" + t + " AND A.ARTICULO='C1'";
		List<String> seen = new ArrayList<>(List.of(rows(lines)));
		// Taladro to 3, then deleted.
		ticket("UPDATE", t, 2, 2, "T4", "Taladro", null, new BigDecimal(3), 0, new BigDecimal(30), BigDecimal.ZERO, false);
		seen.add(rows(lines) + " | " + rows(state));
		ticket("DELETE", t, 2);
		seen.add(rows(lines) + " | " + rows(state));
		assertEquals(List.of("1 M4 1.00, 2 T4 2.00, 3 C1 2.00, 4 M4 1.00", "1 M4 1.00, 2 T4 3.00, 3 C1 3.00, 4 M4 1.00 | 118.50 118.50 97.00",
			"1 M4 1.00, 2 M4 1.00 | 24.00 24.00 100.00"), seen);
	}

	/**
	 * TPV > Punto de venta, Borrar > Línea actual on the ticket's first line, then on the canon article's line, the first
	 * left: the lines stay numbered from 1 (the ticket's lines handler, attached, opens its table in the index's order).
	 */
	@Test
	void aTicketsFirstLineDeletedLeavesNoHole() throws Exception
	{
		Integer t = ticket("INSERT", null, false, null, BigDecimal.ONE, "M4");
		ticket("INSERT", t, false, null, new BigDecimal(2), "T4");
		ticket("INSERT", t, false, null, BigDecimal.ONE, "L4");
		String lines = "SELECT LINEA||' '||ARTICULO FROM TICKETSLIN WHERE TICKET=" + t + " ORDER BY LINEA";
		ticket("DELETE", t, 1);
		String seen = rows(lines);
		ticket("DELETE", t, Integer.valueOf(rows("SELECT MIN(LINEA) FROM TICKETSLIN WHERE TICKET=" + t)));
		assertEquals("1 T4, 2 C1, 3 L4 | 1 L4 20.00", seen + " | " + rows(lines) + " " + rows("SELECT TOTAL FROM TICKETS WHERE CODIGO=" + t));
	}

	/** A line written or deleted through the form's procedure, as BaseForm.call does. */
	static void form(String procedure, String action, Object... values) throws Exception
	{
		XMap row = new XMap();
		for (int i = 0; i < values.length; i += 2)
			row.put(values[i], values[i + 1]);
		try (PreparedStatement ps = con.prepareStatement("CALL " + procedure + " ('" + action + "',?)"))
		{
			ps.setObject(1, row);
			ps.execute();
		}
	}

	/**
	 * Ventas > Albaranes > Mantenimiento, Borrar of a note whose canon article's line has a line after its canon line:
	 * DeliveryNote.refreshLines deletes each line once, by the keys it read before: no line is left, each article's stock back.
	 */
	@Test
	void aNoteDeletedDeletesEachLineOnce() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN) VALUES (2026,'V',7,1,CURRENT_DATE,1,0)");
		}
		String stock = "SELECT LISTAGG(ARTICULO||' '||STOCKUNI,', ') WITHIN GROUP (ORDER BY ARTICULO) FROM ARTICALM WHERE ARTICULO IN ('M4','T4','L4')";
		String before = rows(stock);
		for (Object[] l : new Object[][] { { "M4", 1, 12 }, { "T4", 2, 30 }, { "L4", 1, 20 } })
			form("FRM_VENALBLIN", "INSERT", "ANYO", 2026, "SERIE", "V", "NUMERO", 7, "CLIENTE", 1, "FECHA", TODAY,
				"ARTICULO", l[0], "ALMACEN", 1, "UNIDADES", new BigDecimal((Integer) l[1]), "CAJAS", 0, "PRECIO", new BigDecimal((Integer) l[2]),
				"DESCUENTO", BigDecimal.ZERO, "TIPOLIN", "N");
		assertEquals("1 M4, 2 T4, 3 C1, 4 L4", rows("SELECT LISTAGG(LINEA||' '||ARTICULO,', ') WITHIN GROUP (ORDER BY LINEA) FROM VENALBLIN WHERE NUMERO=7"));
		form("FRM_VENALBARANES", "DELETE", "ANYO", 2026, "SERIE", "V", "NUMERO", 7);
		assertEquals("0 | " + before, rows("SELECT COUNT(*) FROM VENALBLIN WHERE NUMERO=7") + " | " + rows(stock));
	}

	/** A quote of three lines (Ventas > Presupuestos), 12 x 1 + 30 x 2 + 20 x 1 at prices other than the articles'. */
	static void quote(int number) throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("MERGE INTO PRESUPSERIES (CODIGO,NOMBRE) VALUES ('Q1','Presupuestos'),('Q2','Obras')");
			s.executeUpdate("INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,MONEDA,CAMBIO,SITUACION,TOTAL) VALUES (2026,'Q1'," + number
				+ ",1,DATE '2026-12-14',1,1,1,'0',102)");
			s.executeUpdate("INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,TIPOIVA) VALUES"
				+ " (2026,'Q1'," + number + ",1,'M4','Martillo',1,10,0,0,0,0,1),(2026,'Q1'," + number + ",2,'L4','Llave',2,25,0,0,0,0,1),"
				+ "(2026,'Q1'," + number + ",3,'M4','Martillo',3,14,0,0,0,0,1)");
		}
	}

	/** Ventas > Presupuestos > Menú > Duplicar el presupuesto (DuplicateBudgetDialog): the copy has the quote's client, currency, lines and total. */
	@Test
	void aQuoteIsDuplicatedWithItsLines() throws Exception
	{
		quote(1);
		PosTicketTest.call("CALL PRESUPUESTOS_MENU (?,?)", "DUPLICAR", new XArray(Arrays.asList(2026, "Q1", 1, "Q2", TODAY))).close();
		assertEquals("1 Martillo 1.00 10.0000, 2 Llave 2.00 25.0000, 3 Martillo 3.00 14.0000", rows("SELECT LINEA||' '||NOMBRE||' '||UNIDADES||' '||PRECIO"
			+ " FROM PRESUPLIN WHERE SERIE='Q2' AND NUMERO=1 ORDER BY LINEA"));
		assertEquals("1 1 0 102.00", rows("SELECT CLIENTE||' '||MONEDA||' '||SITUACION||' '||TOTAL FROM PRESUPUESTOS WHERE SERIE='Q2' AND NUMERO=1"));
	}

	/** Ventas > Presupuestos > Menú > Actualizar precios de artículos: each line takes its article's price, the total theirs. */
	@Test
	void aQuotesPricesAreUpdated() throws Exception
	{
		quote(5);
		PosTicketTest.call("CALL PRESUPUESTOS_MENU (?,?)", "PRECIOS", new XArray(Arrays.asList(2026, "Q1", 5))).close();
		assertEquals("1 12.0000, 2 20.0000, 3 12.0000 | 88.00", rows("SELECT LISTAGG(LINEA||' '||PRECIO,', ') WITHIN GROUP (ORDER BY LINEA) FROM PRESUPLIN"
			+ " WHERE SERIE='Q1' AND NUMERO=5") + " | " + rows("SELECT TOTAL FROM PRESUPUESTOS WHERE SERIE='Q1' AND NUMERO=5"));
	}
}
