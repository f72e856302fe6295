package app.sales;

/** Decimal column; the name its callers use for AmountFormatter. */
public class DecimalColumn extends AmountFormatter {
    public DecimalColumn(int digits, int decimals) { super(digits, decimals); }
    public DecimalColumn(int digits, int decimals, boolean signed) { super(digits, decimals, signed); }
}
