package app.sales;

/** Whole-number column; the name its callers use for IntegerFormat. */
public class FormatCell extends IntegerFormat {
    public FormatCell(int digits) { super(digits); }
}
