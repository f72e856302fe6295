package app.sales;

/** Text column sized in characters; the name its callers use for TextFormat. */
public class TextFormatter extends TextFormat {
    public TextFormatter(int width) { super(width); }
}
