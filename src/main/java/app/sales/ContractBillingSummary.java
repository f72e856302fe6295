/*
 * Computes a billing summary for one contract as a single row holding the last billed-to date, a
 * finished flag and a total. run takes the contract number, and calculate fills the shared row
 * from the contract's lines plus one lookup on the contract itself. nextRow then hands that row
 * out once and returns null afterwards. Both statements are prepared on first use and reused until
 * close releases them.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ContractBillingSummary extends TypedConnection {

	private PreparedStatement contractsStatement;
	private PreparedStatement contractEndStatement;
	/**
	 * Set by calculate and cleared by nextRow, so each calculation yields exactly one row.
	 */
	private boolean changed;

	@Override
	public void run(XArray that) throws SQLException {
		Iterator<?> i = that.iterator();
		Integer contractNumber = (Integer) i.next();
		assert !i.hasNext();
		assert contractNumber != null;
		calculate(contractNumber);
	}

	public void calculate(Integer contractNumber) throws SQLException {
		computeTotals(contractNumber);
		changed = true;
	}

	private void computeTotals(Integer contractNumber) throws SQLException {
		XDate fechaHasta = null;
		BigDecimal total = Numbers.ZERO;
		boolean any = false;
		boolean allClosed = true;
		if (contractsStatement == null) {
			contractsStatement = prepareStatement2(
					"SELECT UNIDADES,PRECIO,DESCUENTO,FECHABAJ,F.FACHASTA " +
					"FROM CTOSLIN,CONTRATOS_FACHASTA(CONTRATO,LINEA) F ORDER BY CONTRATO,LINEA " +
					"INDEX CONTRATO=?");
		}
		contractsStatement.setObject(1, contractNumber);
		ResultSet rs = contractsStatement.executeQuery();
		while (rs.next()) {
			any = true;
			XDate fechaBaja = (XDate) rs.getObject("FECHABAJ");
			XDate fechaFactHasta0 = (XDate) rs.getObject("F.FACHASTA");
			// Keeps the latest non-null billed-to date across all lines; a null never replaces an
			// earlier value.
			if (fechaFactHasta0 != null &&
					(fechaHasta == null || fechaFactHasta0.compareTo(fechaHasta) > 0)) {
				fechaHasta = fechaFactHasta0;
			}
			// A line counts toward the total unless its FECHABAJ and billed-to date are both set
			// and equal, meaning it was billed up to its end; any counted line means not all lines
			// are closed.
			if (fechaBaja == null || fechaFactHasta0 == null || !fechaBaja.equals(fechaFactHasta0)) {
				total = total.add(lineAmount(rs));
				allClosed = false;
			}
		}
		// With open lines the contract can still count as finished if its own end date is on or
		// before the latest billed-to date. With no rows, any stays false, so FINALIZADO is false
		// even though allClosed is still true.
		if (!allClosed) {
			allClosed = isFinishedBy(contractNumber, fechaHasta);
		}
		row.set("FACHASTA", fechaHasta);
		row.set("FINALIZADO", Boolean.valueOf(allClosed && any));
		row.set("TOTAL", total.multiply(Numbers.ONE));
	}

	private BigDecimal lineAmount(ResultSet rs) throws SQLException {
		BigDecimal units = rs.getBigDecimal("UNIDADES");
		BigDecimal price = rs.getBigDecimal("PRECIO");
		BigDecimal discount = rs.getBigDecimal("DESCUENTO");
		// compareTo rather than equals, so a unit count of 1.00 also takes the shortcut; e.g. 1
		// unit at 12.50 with zero discount returns 12.50 unchanged.
		if (units.compareTo(Numbers.ONE) == 0 && discount.signum() == 0) {
			return price;
		} else {
			return ArticlePricing.applyDiscountTotal(units, price, discount);
		}
	}

	private boolean isFinishedBy(Integer contractNumber, XDate fechaHasta) throws SQLException {
		if (contractEndStatement == null) {
			contractEndStatement = prepareStatement2(
					"SELECT FECHABAJ FROM CONTRATOS WHERE CODIGO=?");
		}
		contractEndStatement.setObject(1, contractNumber);
		ResultSet rs = contractEndStatement.executeQuery();
		rs.next();
		XDate fechaBaja = (XDate) rs.getObject("FECHABAJ");
		// False when either date is null.
		return fechaBaja != null && fechaHasta != null && fechaBaja.compareTo(fechaHasta) <= 0;
	}

	@Override
	public SQLRow nextRow() {
		boolean wasChanged = changed;
		changed = false;
		return wasChanged ? row : null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(contractsStatement);
		contractsStatement = null;
		closeResource(contractEndStatement);
		contractEndStatement = null;
	}

	private final SQLRow row = newRowOf(rowType);

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("FACHASTA", Types.DATE);
		rowType.add("FINALIZADO", Types.BIT);
		rowType.add("TOTAL", Types.DECIMAL);
	}
}
