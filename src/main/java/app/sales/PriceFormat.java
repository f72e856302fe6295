package app.sales;

/** Unit price column: six integer digits and the price decimals. */
public class PriceFormat extends AmountFormatter {
    public PriceFormat() { super(6, 4); setMinDecimals(2); }
}
