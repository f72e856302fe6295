/*
 * Reads one card's accounts and commission rates with a statement the caller prepares, whose first
 * parameter is the card code, and then keeps running totals as sales are registered. A card code
 * with no matching row makes the constructor throw.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Resumen de cuentas por tarjeta para un cobro. */
class TarjetaAccount {

	Integer tarjetaId;
	String cuenta,ctaBanco,ctaComision;
	BigDecimal totalVentas=Numbers.ZERO,totalComision=Numbers.ZERO;
	private BigDecimal comisionPorcentaje,comisionFija;

	TarjetaAccount (PreparedStatement stmt, Integer tarjeta) throws SQLException {
		tarjetaId=tarjeta;
		stmt.setObject(1,tarjeta);
		ResultSet rs=stmt.executeQuery();
		if (!rs.next()) {
			throw new SQLException("No existe la tarjeta: "+tarjeta);
		}
		cuenta=rs.getString("CUENTA");
		ctaBanco=rs.getString("CTABANCO");
		ctaComision=rs.getString("CTACOMIS");
		comisionPorcentaje=rs.getBigDecimal("COMISPOR");
		comisionFija=rs.getBigDecimal("COMISFIX");
	}

	final void registrarVenta (BigDecimal importe) {
		// Each sale adds its amount to totalVentas and adds to totalComision the fixed fee plus
		// the percentage fee, rounded half-up to two decimals. Example: 200.00 at COMISPOR 1.5
		// gives 300.000/100 = 3.00, so with COMISFIX 0.10 the commission total grows by 3.10.
		BigDecimal comision=importe.multiply(comisionPorcentaje).divide(Numbers.HUNDRED,2,RoundingMode.HALF_UP);
		totalVentas=totalVentas.add(importe);
		totalComision=totalComision.add(comisionFija).add(comision);
	}
}
