package app.sales;

/**
 * Turns a column value into its printed text. toString gives the widest text the format can
 * produce, which is what a report column is sized by.
 */
public abstract class ColumnFormat {

    public abstract String format(Object value);

    /** Repeats a sample character, for the width samples of the subclasses. */
    static String sample(char c, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(c);
        return b.toString();
    }
}
