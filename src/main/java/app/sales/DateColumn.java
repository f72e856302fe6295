package app.sales;

/** Date column; the name its callers use for DateFormatter. */
public class DateColumn extends DateFormatter {
    public DateColumn() { super(); }
    public DateColumn(String pattern, String language) { super(pattern, language); }
}
