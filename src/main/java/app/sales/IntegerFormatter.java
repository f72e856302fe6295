package app.sales;

/** Whole-number column; the name its callers use for IntegerFormat. */
public class IntegerFormatter extends IntegerFormat {
    public IntegerFormatter(int digits) { super(digits); }
}
