package app.sales;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Keeps a document's exchange rate in step with its currency and date: when either changes, the
 * rate becomes the latest of the currency (CAMBIOS) on or before the date, and the rate's date is
 * shown beside it. Currency 1 is the company's own and has rate 1.
 */
class ExchangeRateLinker {

	private final BaseDialog form;
	private final NumberField currency;
	private final DateField date;
	private final DecimalField rate;
	private final DateField rateDate;

	ExchangeRateLinker(BaseDialog form, NumberField currency, DateField date, DecimalField rate, DateField rateDate) {
		this.form = form;
		this.currency = currency;
		this.date = date;
		this.rate = rate;
		this.rateDate = rateDate;
		currency.onChange(advance -> update());
		date.onChange(advance -> update());
	}

	private boolean update() {
		Integer code = currency.getValue();
		XDate day = date.getValue();
		if (code == null || day == null)
			return true;
		if (code == 1) {
			rate.setDecimal(BigDecimal.ONE);
			rateDate.setObject(null);
			return true;
		}
		try (PreparedStatement ps = form.getConnection().prepareStatement(
				"SELECT FECHA,CAMBIO FROM CAMBIOS WHERE MONEDA=? AND FECHA<=? ORDER BY FECHA DESC")) {
			ps.setObject(1, code);
			ps.setObject(2, day);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new SQLException("No se ha encontrado el cambio de la moneda " + code + ".");
			rate.setDecimal(rs.getBigDecimal("CAMBIO"));
			rateDate.setObject(rs.getObject("FECHA"));
			return true;
		} catch (SQLException e) {
			Dialogs.showError((Component) form, e);
			return false;
		}
	}
}
