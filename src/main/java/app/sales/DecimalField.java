package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.SwingConstants;

/**
 * Decimal field: {@code length} digits in all, {@code scale} of them after the decimal comma
 * (a point is taken as the comma too), and a leading minus sign when negatives are allowed.
 * Gives a BigDecimal with that scale.
 */
public class DecimalField extends InputField {

  private final int length;
  private final int scale;
  private final boolean negative;
  private boolean nullable = true;

  public DecimalField(int length) {
    this(length, 2, true);
  }

  public DecimalField(int length, boolean negative) {
    this(length, 2, negative);
  }

  public DecimalField(int length, int scale) {
    this(length, scale, true);
  }

  public DecimalField(int length, int scale, boolean negative) {
    super(length + (scale > 0 ? 1 : 0) + (negative ? 1 : 0));
    this.length = length;
    this.scale = scale;
    this.negative = negative;
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  public boolean allowsNegative() {
    return negative;
  }

  /** With nullable off, an empty field reads as zero. */
  public void setNullable(boolean b) {
    nullable = b;
  }

  @Override
  protected boolean accepts(String text) {
    String s = negative && text.startsWith("-") ? text.substring(1) : text;
    return s.matches("\\d{0," + (length - scale) + "}" + (scale > 0 ? "([.,]\\d{0," + scale + "})?" : ""));
  }

  @Override
  protected Object parse(String text) {
    String s = text.trim();
    if (s.isEmpty() || s.equals("-"))
      return super.parse("");
    if (!accepts(s))
      throw new IllegalArgumentException("Importe no válido: " + s);
    BigDecimal d = new BigDecimal(s.replace(',', '.'));
    return scale < 0 ? d : d.setScale(scale, RoundingMode.UNNECESSARY);
  }

  @Override
  protected Object convert(Object o) {
    if (o == null)
      return null;
    if (o instanceof String)
      return parse((String) o);
    BigDecimal d = o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    // A negative scale (VAT percentages: DecimalField(2, -1, false)) keeps the value's own decimals.
    return scale < 0 ? d : d.setScale(scale, RoundingMode.HALF_UP);
  }

  @Override
  protected String format(Object v) {
    return v == null ? "" : ((BigDecimal) v).toPlainString().replace('.', ',');
  }

  @Override
  public Object getObject() {
    Object o = super.getObject();
    return o == null && !nullable ? BigDecimal.ZERO.setScale(scale) : o;
  }

  @Override
  public BigDecimal getValue() {
    return (BigDecimal) getObject();
  }

  public BigDecimal getDecimal() {
    return (BigDecimal) getObject();
  }

  public BigDecimal getBigDecimal() {
    return getDecimal();
  }

  public BigDecimal decimalValue() {
    return getDecimal();
  }

  public BigDecimal getNumber() {
    return getDecimal();
  }

  /** The last committed value, without the text being typed. */
  public BigDecimal getStoredValue() {
    return (BigDecimal) value;
  }

  public void setDecimal(BigDecimal d) {
    setObject(d);
  }

  public BigDecimal getAmount() {
    return getDecimal();
  }

  public void setAmount(BigDecimal d) {
    setObject(d);
  }
}
