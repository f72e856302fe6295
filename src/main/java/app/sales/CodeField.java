package app.sales;

/**
 * Numeric code field (client, year, number...): digits only, no sign unless asked for.
 */
public class CodeField extends NumberField {

  public CodeField(int digits) {
    this(digits, false);
  }

  public CodeField(int digits, boolean negative) {
    super(digits, negative);
  }
}
