/*
 * Sells one unit as a point-of-sale note and then pays the note off in two cash collections, on a
 * freshly created database with the registered procedures. The register is opened and the note is
 * made through TPV_REGISTRAR and then TPV_FINALIZAR with "N". Each NOTAS_COBRAR call must give a
 * type T ticket of its amount, tied to the note through ACTNOTA and with no card bank. Once both
 * are committed, the note has ENTREGADO equal to its total and is no longer pending.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** Collection of a point-of-sale note (NOTAS_COBRAR), on a database made as `Main new` makes it. */
class NoteCollectTest
{
	@TempDir
	static Path dir;

	/**
	 * Binds the arguments by 1-based position and runs the statement as a query, so callers can
	 * read the procedure's result row.
	 */
	static ResultSet call(Connection con, String sql, Object... args) throws Exception
	{
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps.executeQuery();
	}

	static XArray list(Object... values)
	{
		XArray a = new XArray();
		for (Object v : values)
			a.add(v);
		return a;
	}

	@Test
	void cashCollectionPaysTheNoteWithAPaymentTicketOfTheAmount() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		Connection con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		XDate today = new XDate();
		call(con, "CALL TPV_CAJASPVH (?,?,?)", 1, 1, today);
		con.createStatement().executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,NOMBRE) VALUES (1,'Luis')");
		// A sale of one unit of article 1, left as a note of client 1.
		ResultSet r = call(con, "CALL TPV_REGISTRAR (?,?)", "INSERT",
			list(null, 1, 1, "A", today, 1, 1, BigDecimal.ZERO, true, 1, BigDecimal.ONE, "1"));
		r.next();
		Integer note = (Integer) r.getObject("TICKET");
		BigDecimal total = r.getBigDecimal("TOTAL");
		call(con, "CALL TPV_FINALIZAR (?,?,?,?)", "N", note, list(1, 1, today, 1, 1, total), list(1, 1, total, null));
		con.commit();
		// Two cash collections: part of it, then the rest.
		BigDecimal part = new BigDecimal("5.00");
		// The second amount is the total less 5.00, so the two collections add up to exactly the
		// note's total, which the ENTREGADO and PENDIENTE checks below rely on.
		for (BigDecimal amount : new BigDecimal[] { part, total.subtract(part) })
		{
			r = call(con, "CALL NOTAS_COBRAR (?,?,?,?,?,?,?,?,?)", 1, 1, 1, today, 1, amount, null, null, null);
			r.next();
			ResultSet t = call(con, "SELECT TIPO,TOTAL,ACTNOTA,BANTARJETA FROM TICKETS WHERE CODIGO=?", r.getObject("TICKET"));
			t.next();
			assertEquals("T", t.getString("TIPO"));
			// compareTo rather than equals, since 5.00 and a stored 5 differ in scale but not in
			// value.
			assertEquals(0, amount.compareTo(t.getBigDecimal("TOTAL")));
			assertEquals(note, t.getObject("ACTNOTA"));
			assertEquals(null, t.getObject("BANTARJETA"));
		}
		con.commit();
		r = call(con, "SELECT ENTREGADO,PENDIENTE FROM TICKETS WHERE CODIGO=?", note);
		r.next();
		assertEquals(0, total.compareTo(r.getBigDecimal("ENTREGADO")));
		assertEquals(false, r.getBoolean("PENDIENTE"));
	}
}
