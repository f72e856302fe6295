package app.sales;

/**
 * Text field that takes at most the given number of characters (a table cell editor).
 */
public class LengthField extends TextField {

  public LengthField(int length) {
    super(length);
  }
}
