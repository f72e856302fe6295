package app.sales;

/**
 * Input field of the typed kinds (number, date, time...), also usable as a plain text field.
 */
public class InputField extends TextField {

  public InputField(int columns) {
    super(columns);
  }
}
