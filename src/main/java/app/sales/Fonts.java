package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Look of printed pages: the page units (points, 1/72 inch) and their conversion from the
 * millimetres that page formats store, the default page and margins, and the colours of text,
 * lines and shading. Callers name the same colour under several names.
 */
public final class Fonts {

  private static final Color TEXT = Color.black;
  private static final Color LINE = new Color(0x60, 0x60, 0x60);
  private static final Color SHADE = new Color(0xE6, 0xE6, 0xE6);
  // Black, but its own instance: see fill.
  private static final Color BAND = new Color(0, 0, 0);
  private static final Color BANNER = new Color(0xD0, 0xD8, 0xE8);
  private static final Color DRAFT = new Color(0xC0, 0xC0, 0xC0, 0x80);
  private static final Color HIGHLIGHT = new Color(0xFF, 0xF4, 0xC0);

  private Fonts() {
  }

  // Units ---------------------------------------------------------------

  /** Millimetres to page units, rounded. */
  public static int toPoints(int mm) {
    return (int) Math.round(mm * 72 / 25.4);
  }

  /** Page formats read their sizes as numbers of any type. */
  public static int toPoints(Number mm) {
    return (int) Math.round(mm.doubleValue() * 72 / 25.4);
  }

  public static int scale(int mm) {
    return toPoints(mm);
  }

  public static int toPixels(int mm) {
    return toPoints(mm);
  }

  public static int toPixels(Number mm) {
    return toPoints(mm.intValue());
  }

  public static int toUnits(int mm) {
    return toPoints(mm);
  }

  public static int toMargin(int mm) {
    return toPoints(mm);
  }

  public static int spacing(int mm) {
    return toPoints(mm);
  }

  /** Page units to millimetres, rounded. */
  public static int toMillimeters(int units) {
    return (int) Math.round(units * 25.4 / 72);
  }

  public static int toMillimetres(int units) {
    return toMillimeters(units);
  }

  public static int toMm(int units) {
    return toMillimeters(units);
  }

  // Page ----------------------------------------------------------------

  /** A4 in page units. */
  public static Dimension getPageSize() {
    return new Dimension(toPoints(210), toPoints(297));
  }

  /** 10 mm on every side. */
  public static Insets defaultMargins() {
    int m = toPoints(10);
    return new Insets(m, m, m, m);
  }

  public static Insets getDefaultMargins() {
    return defaultMargins();
  }

  public static Insets getMargins() {
    return defaultMargins();
  }

  public static Insets pageMargins() {
    return defaultMargins();
  }

  public static Insets getPageMargins() {
    return defaultMargins();
  }

  public static Insets margins() {
    return defaultMargins();
  }

  public static Insets marginInsets() {
    return defaultMargins();
  }

  // Styles --------------------------------------------------------------

  public static FontStyle standard() {
    return FontStyle.STANDARD;
  }

  public static FontStyle boxStyle() {
    return FontStyle.SMALL;
  }

  public static FontStyle boxFont() {
    return FontStyle.SMALL;
  }

  public static FontStyle getBoxFont() {
    return FontStyle.SMALL;
  }

  // Colours -------------------------------------------------------------

  public static Color labelFont() { return TEXT; }
  public static Color getValueFont() { return TEXT; }
  public static Color caption() { return TEXT; }
  public static Color textStyle() { return TEXT; }

  // Passed as the band under a total's caption or a footer, and also as a frame or a line: a
  // frame or a line draws them black, a fill with the shade (see fill).
  public static Color defaultColor() { return BAND; }
  public static Color bodyFont() { return BAND; }

  /** The colour that a fill draws with: the shade for BAND, else the colour itself. */
  static Color fill(Color color) {
    return color == BAND ? SHADE : color;
  }

  public static Color lineColor() { return LINE; }
  public static Color borderColor() { return LINE; }
  public static Color frameColor() { return LINE; }
  public static Color boxBorder() { return LINE; }
  public static Color border() { return LINE; }
  public static Color getBorder() { return LINE; }
  public static Color lineStyle() { return LINE; }
  public static Color defaultStroke() { return LINE; }

  public static Color textColor() { return SHADE; }
  public static Color defaultFont() { return SHADE; }
  public static Color getLabelFont() { return SHADE; }
  public static Color noteFont() { return SHADE; }
  public static Color regular() { return SHADE; }
  public static Color small() { return SHADE; }
  public static Color shadeColor() { return SHADE; }
  public static Color getShadeColor() { return SHADE; }
  public static Color shading() { return SHADE; }
  public static Color fillStyle() { return SHADE; }
  public static Color backgroundColor() { return SHADE; }
  public static Color background() { return SHADE; }
  public static Color headerBackground() { return SHADE; }

  public static Color defaultBackground() { return Color.white; }
  public static Color bannerColor() { return BANNER; }
  public static Color highlightColor() { return HIGHLIGHT; }
  public static Color getDraftColor() { return DRAFT; }
}
