package app.sales;

/**
 * Plain text column. Built from a width in characters, or from a sample text whose width sizes
 * the column; the value is printed as it is.
 */
public class TextFormat extends ColumnFormat {

    private final String sample;

    public TextFormat(int width) { sample = sample('X', width); }

    public TextFormat(Integer width) { this(width.intValue()); }

    public TextFormat(String sample) { this.sample = sample; }

    @Override
    public String format(Object value) { return value == null ? "" : value.toString().trim(); }

    @Override
    public String toString() { return sample; }
}
