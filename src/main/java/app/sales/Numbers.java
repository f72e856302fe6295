package app.sales;

import java.math.BigDecimal;

/**
 * Decimal constants shared by the whole program: zero as the start of sums and the value of empty
 * amounts, one as the neutral factor, and one hundred as the base of percentages. Classes that
 * work with amounts implement it to name them directly.
 */
public interface Numbers
{
	BigDecimal ZERO = BigDecimal.ZERO;
	BigDecimal ONE = BigDecimal.ONE;
	BigDecimal HUNDRED = BigDecimal.valueOf(100);
}
