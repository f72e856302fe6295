/*
 * Numeric input field. accepts checks typed text against a digit pattern. parse and convert build
 * an Integer or, when a scale is set, a BigDecimal. format writes the value back with a decimal
 * comma. The getters turn whatever value is held into the type asked for.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.SwingConstants;

/**
 * Whole-number field: takes at most {@code digits} digits (and a leading minus sign when
 * negatives are allowed) and gives an Integer. Built with a scale it takes that many decimals
 * and gives a BigDecimal.
 */
public class NumberField extends InputField {

  private final int digits;
  private final int scale;
  private final boolean negative;

  public NumberField(int digits) {
    this(digits, true);
  }

  public NumberField(int digits, boolean negative) {
    this(digits, 0, negative);
  }

  /**
   * @param length total digits, decimals included
   */
  public NumberField(int length, int scale, boolean negative) {
    // The width adds one place for the separator and one for the sign, so NumberField(8, 2, true)
    // is 10 wide.
    super(length + (scale > 0 ? 1 : 0) + (negative ? 1 : 0));
    this.digits = length;
    this.scale = scale;
    this.negative = negative;
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  public boolean allowsNegative() {
    return negative;
  }

  @Override
  protected boolean accepts(String text) {
    String intPart = negative && text.startsWith("-") ? text.substring(1) : text;
    if (scale == 0)
      return intPart.matches("\\d{0," + digits + "}");
    // With 8 digits and scale 2, this allows up to six integer digits, then '.' or ',' and up to
    // two decimals. A lone "-" passes, so the sign can be typed first.
    return intPart.matches("\\d{0," + (digits - scale) + "}([.,]\\d{0," + scale + "})?");
  }

  @Override
  protected Object parse(String text) {
    String s = text.trim();
    // Empty text or a lone sign means no value.
    if (s.isEmpty() || s.equals("-"))
      return super.parse("");
    if (!accepts(s))
      throw new IllegalArgumentException("Número no válido: " + s);
    if (scale == 0)
      return Integer.valueOf(s);
    // UNNECESSARY never rounds here, because accepts already capped the decimals: "1,5" gives
    // 1.50.
    return new BigDecimal(s.replace(',', '.')).setScale(scale, RoundingMode.UNNECESSARY);
  }

  @Override
  protected Object convert(Object o) {
    if (o == null)
      return null;
    if (o instanceof String)
      return parse((String) o);
    if (scale == 0)
      return ((Number) o).intValue();
    // HALF_UP rounds other values to the scale, so 2.345 at scale 2 gives 2.35.
    return new BigDecimal(o.toString()).setScale(scale, RoundingMode.HALF_UP);
  }

  @Override
  protected String format(Object v) {
    // A scaled value is shown with a comma, so 1.50 displays as "1,50".
    return v == null ? "" : scale == 0 ? v.toString() : ((BigDecimal) v).toPlainString().replace('.', ',');
  }

  @Override
  public Integer getValue() {
    return getInteger();
  }

  public Integer getInteger() {
    Object o = getObject();
    return o == null || o instanceof Integer ? (Integer) o : Integer.valueOf(((Number) o).intValue());
  }

  public Integer getNumber() {
    return getInteger();
  }

  /** The value as an int, 0 when empty. */
  public int getInt() {
    Integer i = getInteger();
    return i == null ? 0 : i;
  }

  public BigDecimal getDecimal() {
    Object o = getObject();
    // Whole values become decimals with no fraction, so an Integer 5 gives 5.
    return o == null || o instanceof BigDecimal ? (BigDecimal) o : BigDecimal.valueOf(((Number) o).longValue());
  }
}
