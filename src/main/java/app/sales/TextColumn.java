package app.sales;

/** Text column sized in characters; the name its callers use for TextFormat. */
public class TextColumn extends TextFormat {
    public TextColumn(int width) { super(width); }
}
