package app.sales;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lib.util.XDate;

/**
 * Dates as day, month and year. The default and the long form give four-digit years
 * (31-12-2024), the short form two (31-12-24); a pattern of SimpleDateFormat, with the
 * language of the month names, comes from a document format. Null prints blank.
 */
public class DateFormatter extends ColumnFormat {

    private final SimpleDateFormat pattern;

    public DateFormatter() { this(true); }

    public DateFormatter(boolean longYear) {
        pattern = new SimpleDateFormat(longYear ? "dd-MM-yyyy" : "dd-MM-yy");
    }

    public DateFormatter(String pattern, String language) {
        this.pattern = (pattern == null || pattern.trim().isEmpty()) ? new SimpleDateFormat("dd-MM-yyyy")
            : new SimpleDateFormat(pattern.trim(), language == null ? new Locale("es") : new Locale(language.trim().toLowerCase()));
    }

    public String format(XDate date) { return date == null ? "" : pattern.format(date); }

    @Override
    public String format(Object value) {
        if (value == null) return "";
        if (value instanceof Date) return pattern.format((Date) value);
        return format(XDate.get(value));
    }

    @Override
    public String toString() { return pattern.format(new XDate(20281228)); }
}
