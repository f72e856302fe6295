package app.sales;

import java.math.BigDecimal;

/**
 * A VAT type (a row of IVATIPOS): its code, the VAT percentage and the equivalence surcharge
 * percentage.
 */
public class TaxRate
{
	final int code;
	private final BigDecimal rate;
	private final BigDecimal surcharge;

	public TaxRate(int code, BigDecimal rate, BigDecimal surcharge)
	{
		this.code = code;
		this.rate = rate == null ? BigDecimal.ZERO : rate;
		this.surcharge = surcharge == null ? BigDecimal.ZERO : surcharge;
	}

	public BigDecimal getRate() { return rate; }
	public BigDecimal getVatPercent() { return rate; }
	public BigDecimal value() { return rate; }
	public BigDecimal percentage() { return rate; }
	public BigDecimal rate() { return rate; }

	public BigDecimal getSurcharge() { return surcharge; }
	public BigDecimal getSurchargeRate() { return surcharge; }
	public BigDecimal getSurchargePercent() { return surcharge; }
}
