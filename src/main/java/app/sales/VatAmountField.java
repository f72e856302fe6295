package app.sales;

import java.math.BigDecimal;

import lib.util.ObjectHolder;
import lib.util.TextUtils;

/**
 * <p>VAT amount field.</p>
 */
public class VatAmountField extends StatusLabel implements ObjectHolder {
	
	/**
	 * <p>Default VAT amount.</p>
	 */
	private BigDecimal fallbackAmount;
	
	/**
	 * <p>VAT amount.</p> 
	 */
	private BigDecimal amount;
	
	/**
	 * <p>Creates amount field.</p>
	 * @param amount default amount
	 */
	public VatAmountField(BigDecimal amount) {
		super("", 0);
		this.fallbackAmount = amount;
		// Starts with no amount, so the label shows the default amount.
		setObject(null);
	}

	/** {@inheritDoc} */
	@Override
	public void setObject(Object o) {
		// Only a BigDecimal or null is accepted; anything else throws ClassCastException.
		amount = (BigDecimal) o;
		setText("IVA  "+TextUtils.toDisplayString(getAmount())+" %");
	}

	/** {@inheritDoc} */
	@Override
	public Object getObject() {
		return amount;
	}

	/**
	 * <p>Gets amount.</p>
	 * @return effective amount, or default amount if no amount was set
	 */
	public BigDecimal getAmount() {
		// getObject returns the raw value, which may be null, while this falls back to the
		// default.
		return amount==null ? fallbackAmount : amount;
	}

}
