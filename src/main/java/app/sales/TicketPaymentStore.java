package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;
import lib.util.ObjectEquality;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * TPV_ACTNOTA: a payment on account of a note (a ticket of type N) at a point of sale. The note
 * must still owe what the caller saw; the payment becomes a ticket of the open register day that
 * points at the note (ACTNOTA) and covers at most what the note owes, and the note's delivered
 * amount grows by it. The ticket takes the next number of its register and year. Gives back the code of the new ticket (TICKET).
 */
public class TicketPaymentStore extends TypedConnection {

	private SQLRow result;

	public TicketPaymentStore() {
		defineColumns("TICKET INTEGER");
	}

	@Override
	public void run(XArray params) throws SQLException {
		Iterator<?> it = params.iterator();
		Integer almacen = (Integer) it.next(), caja = (Integer) it.next();
		XDate fecha = XDate.get(it.next());
		Integer vendedor = (Integer) it.next(), cliente = (Integer) it.next(), nota = (Integer) it.next();
		it.next(); it.next(); it.next(); // series, number and group of the note: shown to the user only
		BigDecimal pendiente = (BigDecimal) it.next(), entregado = (BigDecimal) it.next();
		Integer tarjeta = (Integer) it.next();
		String titular = (String) it.next(), autoriz = (String) it.next();
		result = null;
		try (PreparedStatement ps = prepareStatement2("SELECT EXCLUSIVE CERRADA FROM CAJASPVH WHERE ALMACEN=? AND NUMERO=? AND FECHA=?")) {
			ps.setObject(1, almacen);
			ps.setObject(2, caja);
			ps.setObject(3, fecha);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe la caja.");
			if (rs.getBoolean("CERRADA"))
				throw new SQLException("La caja está cerrada.");
		}
		BigDecimal total, delivered;
		try (PreparedStatement ps = prepareStatement2("SELECT EXCLUSIVE TIPO,CLIENTE,TOTAL,ENTREGADO FROM TICKETS WHERE CODIGO=?")) {
			ps.setObject(1, nota);
			ResultSet rs = ps.executeQuery();
			if (!rs.next() || !"N".equals(rs.getString("TIPO")))
				throw new SQLException("No se ha encontrado la nota.");
			total = rs.getBigDecimal("TOTAL");
			delivered = rs.getBigDecimal("ENTREGADO") == null ? Numbers.ZERO : rs.getBigDecimal("ENTREGADO");
			if (!ObjectEquality.isEqual(cliente, rs.getObject("CLIENTE")) || total.subtract(delivered).compareTo(pendiente) != 0)
				throw new SQLException("La nota ha sido modificada.");
		}
		if (entregado == null || entregado.signum() <= 0)
			throw new SQLException("El importe entregado debe ser mayor que cero.");
		BigDecimal paid = entregado.min(pendiente);
		Integer ticket = AsientoReverser.nextCode(getConnection(), "SELECT MAX(CODIGO) FROM TICKETS");
		int year = fecha.getAnyo();
		Integer number = AsientoReverser.nextCode(getConnection(),
			"SELECT MAX(NUMERO) FROM TICKETS WHERE ANYO=? AND ALMACEN=? AND CAJA=? AND TIPO='T'", year, almacen, caja);
		try (PreparedStatement ps = prepareStatement2("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,"
				+ "VENDEDOR,CLIENTE,TOTAL,ENTREGADO,ACTNOTA,BANTARJETA,BANTITULAR,BANAUTORIZ) VALUES (?,?,?,?,'T',?,?,?,?,?,?,?,?,?,?,?)")) {
			Object[] v = { ticket, year, almacen, caja, number,
				fecha, new XTime(), vendedor, cliente, paid, entregado, nota, tarjeta, titular, autoriz };
			for (int i = 0; i < v.length; i++)
				ps.setObject(i + 1, v[i]);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = prepareStatement2("UPDATE TICKETS SET ENTREGADO=?,PENDIENTE=? WHERE CODIGO=?")) {
			BigDecimal now = delivered.add(paid);
			ps.setObject(1, now);
			ps.setObject(2, total.compareTo(now) != 0);
			ps.setObject(3, nota);
			ps.executeUpdate();
		}
		result = newRow();
		result.set("TICKET", ticket);
	}

	/** The new ticket's code, once per run. */
	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}
}
