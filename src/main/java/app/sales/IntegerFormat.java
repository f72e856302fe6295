package app.sales;

/**
 * Whole numbers with at most the given number of digits, without grouping. Null prints blank.
 */
public class IntegerFormat extends ColumnFormat {

    private final int digits;

    public IntegerFormat(int digits) { this.digits = digits; }

    @Override
    public String format(Object value) {
        if (value == null) return "";
        if (value instanceof Number) return Long.toString(((Number) value).longValue());
        return value.toString().trim();
    }

    @Override
    public String toString() { return sample('9', digits); }
}
