/*
 * Fonts for printed pages, sized in page units and measured against one shared render context that
 * has no scaling, so widths and heights come out the same whatever screen or printer later draws
 * them. Each named constant is built once at class load, and FontResolver reaches them by their
 * field names through reflection. measure gives every text width: wrap uses it to break text into
 * lines, and the height helpers derive the padding and baseline of a line from the metrics read
 * once per style. The glyph methods work from a graphics object's own font instead.
 */
package app.sales;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.util.LinkedList;

/**
 * Font of printed documents and reports, measured in page units (points). The named styles
 * are the ones the pages use.
 */
public final class FontStyle {

  /**
   * The identity transform keeps measurements in unscaled page units, and the two true flags turn
   * on antialiasing and fractional metrics, so widths are not rounded to whole units. This field
   * must stay above the constants. Static initializers run in textual order, and every constructor
   * call below uses FRC; placed after them, it would still be null and getLineMetrics would fail
   * while the class loads.
   */
  private static final FontRenderContext FRC = new FontRenderContext(new AffineTransform(), true, true);

  /**
   * Many constants share family, style and size but are distinct instances. FontResolver looks
   * them up by the upper-cased field name, so renaming or removing a field changes what a page
   * format naming it resolves to: a name that no longer matches falls back to NORMAL.
   */
  public static final FontStyle ADDRESS = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle AMOUNT = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle ARTICLE_BODY = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle ARTICLE_CODE = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle BASE = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle BODY = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle BODY_COMPACT = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle BODY_LARGE = new FontStyle("SansSerif", Font.PLAIN, 12);
  public static final FontStyle BODY_MEDIUM = new FontStyle("SansSerif", Font.PLAIN, 11);
  public static final FontStyle BODY_SMALL = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle BODY_SMALLER = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle BOLD = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle BOLD_LEFT = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle CAPTION = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle CENTER = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle CODE = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle CODE_COMPACT = new FontStyle("Monospaced", Font.PLAIN, 8);
  public static final FontStyle CODE_CONDENSED = new FontStyle("Monospaced", Font.PLAIN, 7);
  public static final FontStyle CODE_LARGE = new FontStyle("Monospaced", Font.PLAIN, 12);
  public static final FontStyle CODE_MEDIUM = new FontStyle("Monospaced", Font.PLAIN, 11);
  public static final FontStyle CODE_TEXT = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle COMPACT = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle COMPACT_CODE = new FontStyle("Monospaced", Font.PLAIN, 8);
  public static final FontStyle CONDENSED = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle COPY = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle COPY_LABEL = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle CURRENCY = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle DEFAULT = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle DETAIL = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle DETAIL_CODE = new FontStyle("Monospaced", Font.PLAIN, 8);
  public static final FontStyle DETAIL_DENSE = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle DETAIL_TEXT = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle DOCUMENT = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle DUE_DATE = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle EMPHASIS = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle FIELD = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle FILTER_TEXT = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle FOOTER = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle GROUP = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle GROUP_HEADER = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle GROUP_NUMBER = new FontStyle("Monospaced", Font.BOLD, 9);
  public static final FontStyle GROUP_TITLE = new FontStyle("SansSerif", Font.BOLD, 12);
  public static final FontStyle HEADER = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle HEADER_VALUE = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle HEADING = new FontStyle("SansSerif", Font.BOLD, 14);
  public static final FontStyle HIGHLIGHT = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle INDENTED = new FontStyle("SansSerif", Font.PLAIN, 9);
  /**
   * Font.PLAIN is zero, so PLAIN | ITALIC is just italic.
   */
  public static final FontStyle ITALIC = new FontStyle("SansSerif", Font.PLAIN | Font.ITALIC, 9);
  public static final FontStyle ITEM_HEADER = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle LABEL = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle LABEL_CODE = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle LABEL_NAME = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle LABEL_PRICE = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle LARGE = new FontStyle("SansSerif", Font.PLAIN, 12);
  public static final FontStyle LARGE_BOLD = new FontStyle("SansSerif", Font.BOLD, 12);
  public static final FontStyle LEFT = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle LETTERHEAD = new FontStyle("SansSerif", Font.BOLD, 14);
  public static final FontStyle LINE_NAME = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle LINE_NUMBER = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle LINE_TEXT = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle LIST = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle LISTING = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle LIST_CODE = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle TABLE_BODY = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle PRICE_LIST_WIDE_BODY = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle MEDIUM = new FontStyle("SansSerif", Font.PLAIN, 10);
  public static final FontStyle MEDIUM_BOLD = new FontStyle("SansSerif", Font.BOLD, 10);
  public static final FontStyle MONOSPACED = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle PRICE_LIST_WIDER_BODY = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle NAME = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle NARROW = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle NARROW_BODY = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle NORMAL = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle NORMAL_BODY = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle NORMAL_BOLD = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle NOTE = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle NOTES = new FontStyle("SansSerif", Font.PLAIN | Font.ITALIC, 8);
  public static final FontStyle NOTE_TEXT = new FontStyle("SansSerif", Font.PLAIN | Font.ITALIC, 8);
  public static final FontStyle NUMBER = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle SPLIT_TOTAL_BOX = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle PLAIN = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle PURCHASE_BOOK = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle PURCHASE_TAX_ID = new FontStyle("Monospaced", Font.PLAIN, 7);
  public static final FontStyle ITALIC_TEXT = new FontStyle("SansSerif", Font.PLAIN | Font.ITALIC, 9);
  public static final FontStyle REDUCED_ARTICLE_BODY = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle REDUCED_CODE = new FontStyle("Monospaced", Font.PLAIN, 8);
  public static final FontStyle REDUCED_PARTY_BODY = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle REGULAR = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle RIGHT = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle SALES_BOOK = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle SALES_CODE = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle SALES_DETAIL = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle SALES_NAME = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle SALES_TAX_ID = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle SMALL = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle SMALLER = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle SMALLEST = new FontStyle("SansSerif", Font.PLAIN, 6);
  public static final FontStyle SMALL_BASE = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle SMALL_BOLD = new FontStyle("SansSerif", Font.BOLD, 8);
  public static final FontStyle SMALL_CODE = new FontStyle("Monospaced", Font.PLAIN, 8);
  public static final FontStyle SMALL_DENSE = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle SPLIT_TOTAL = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle STANDARD = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle SUBHEADING = new FontStyle("SansSerif", Font.BOLD, 12);
  public static final FontStyle SUBTITLE = new FontStyle("SansSerif", Font.BOLD, 12);
  public static final FontStyle SUMMARY = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle TABLE = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle TABLE_KEY = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle TABLE_TEXT = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle TABLE_TITLE = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle TEXT = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle TEXT_COMPACT = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle TEXT_SMALL = new FontStyle("SansSerif", Font.PLAIN, 8);
  public static final FontStyle TEXT_SMALLER = new FontStyle("SansSerif", Font.PLAIN, 7);
  public static final FontStyle TITLE = new FontStyle("SansSerif", Font.BOLD, 14);
  public static final FontStyle TITLE_LARGE = new FontStyle("SansSerif", Font.BOLD, 18);
  public static final FontStyle TITLE_MEDIUM = new FontStyle("SansSerif", Font.BOLD, 14);
  public static final FontStyle TITLE_SMALL = new FontStyle("SansSerif", Font.BOLD, 11);
  public static final FontStyle TOTAL = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle TOTAL_HALF = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle VALUE = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle WIDE_TABLE_TEXT = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle WRAP = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle CODE_COLUMN = new FontStyle("Monospaced", Font.PLAIN, 9);
  public static final FontStyle PRICE_LIST_WIDE_CODE = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle PRICE_LIST_WIDER_CODE = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle DOCUMENT_BODY = new FontStyle("SansSerif", Font.PLAIN, 9);
  /**
   * FontResolver upper-cases the name before the lookup, so a format naming "body" gets BODY, not
   * this field; the lower-case fields are reachable only by direct reference.
   */
  public static final FontStyle body = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle emphasis = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle header = new FontStyle("SansSerif", Font.BOLD, 9);
  public static final FontStyle standard = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle FAMILY_HEADING = new FontStyle("SansSerif", Font.PLAIN, 9);
  public static final FontStyle TOTAL_BOX = new FontStyle("SansSerif", Font.PLAIN, 9);

  private final Font font;
  private final LineMetrics metrics;

  public FontStyle(String family, int style, float size) {
    // The Font constructor takes a whole-number size, so the font is made at size 1 and deriveFont
    // sets the float size. A size of 8.5 would therefore stay 8.5 rather than becoming 8.
    font = new Font(family, style, 1).deriveFont(size);
    // Metrics are read once for a fixed sample with a tall letter and a descending letter, so
    // every height of this style is the same whatever text is later drawn.
    metrics = font.getLineMetrics("Ag", FRC);
  }

  public Font getFont() {
    return font;
  }

  /** Width of the text in page units. */
  public float measure(String s) {
    // Null measures as zero width. Other text is measured by its bounds under the shared context,
    // so the result is in page units and may be fractional.
    return s == null ? 0f : (float) font.getStringBounds(s, FRC).getWidth();
  }

  /**
   * stringWidth, width and measureWidth all delegate to measure; the double versions only widen
   * its float.
   */
  public double stringWidth(String s) {
    return measure(s);
  }

  public double width(String s) {
    return measure(s);
  }

  public float measureWidth(String s) {
    return measure(s);
  }

  /**
   * Ascent and descent are rounded separately, so their sum can differ by one from getHeight,
   * which takes the ceiling of the unrounded sum.
   */
  public int getAscent() {
    return Math.round(metrics.getAscent());
  }

  public int getDescent() {
    return Math.round(metrics.getDescent());
  }

  /** Height of the text without leading. */
  public int getHeight() {
    // Say ascent 8.6 and descent 1.9: the sum 10.5 is raised to 11, so the text never overflows
    // the height given.
    return (int) Math.ceil(metrics.getAscent() + metrics.getDescent());
  }

  /** Distance from one line to the next. */
  public int lineHeight() {
    // Unlike getHeight, this includes the font's leading, so it is at least as large.
    return (int) Math.ceil(metrics.getHeight());
  }

  public int getLineHeight() {
    return lineHeight();
  }

  /** Baseline from the top of a line. */
  public int getBaseline() {
    // The baseline sits below the padding plus the ascent, which centres the text vertically in
    // the line.
    return getAscent() + getPadding();
  }

  /** Space above and below the text in a line. */
  public int getPadding() {
    // Integer division drops an odd unit, which then falls below the text. Say lineHeight 13 and
    // getHeight 11 gives padding 1; lineHeight 12 and getHeight 11 gives padding 0.
    return (lineHeight() - getHeight()) / 2;
  }

  /** Splits the text into lines no wider than the width, at spaces where it can. */
  public LinkedList<String> wrap(int width, String text) {
    // Null text gives an empty list, while empty text gives one empty line.
    LinkedList<String> lines = new LinkedList<>();
    if (text == null)
      return lines;
    // The -1 limit keeps trailing empty parts, so "a\n" gives two lines, "a" and "". Both \n and
    // \r\n end a paragraph.
    for (String para : text.split("\r?\n", -1)) {
      StringBuilder line = new StringBuilder();
      // Splitting on single spaces with -1 keeps empty words, so runs of spaces are kept as extra
      // spaces in the lines.
      for (String word : para.split(" ", -1)) {
        // Say each word is 20 units wide and a space is 4, with width 50. "aa bb" measures 44 and
        // stays; "aa bb cc" measures 68, so "aa bb" is emitted and "cc" starts the next line.
        String next = line.length() == 0 ? word : line + " " + word;
        // A break only happens when the line already holds something. A first word wider than the
        // width is kept here and then cut by the loop below.
        if (line.length() > 0 && measure(next) > width) {
          lines.add(line.toString());
          line = new StringBuilder(word);
        } else
          line = new StringBuilder(next);
        // Cuts an over-wide line into pieces by characters, each the longest prefix that fits. A
        // piece is at least one character long, so each pass shortens the line and the loop ends;
        // a single character wider than the width is left whole.
        while (line.length() > 1 && measure(line.toString()) > width) {
          int n = line.length() - 1;
          // Shrinks from the end one character at a time, measuring each prefix, so a long
          // unbroken word costs one measurement per character.
          while (n > 1 && measure(line.substring(0, n)) > width)
            n--;
          lines.add(line.substring(0, n));
          // The rest of the cut word stays in the line, and the next word is joined to it with a
          // space.
          line.delete(0, n);
        }
      }
      // Every paragraph adds its last line even when it is empty, so blank lines in the text
      // survive as empty strings.
      lines.add(line.toString());
    }
    return lines;
  }

  /** Glyphs of the text in the current font of the graphics. */
  public static GlyphVector createGlyphVector(Graphics2D g, String text) {
    // This uses the graphics' current font and render context, not this style's font or FRC, so
    // the glyphs follow whatever font was last set on g.
    return g.getFont().createGlyphVector(g.getFontRenderContext(), text);
  }

  public static GlyphVector createGlyphs(Graphics2D g, String text) {
    return createGlyphVector(g, text);
  }
}
