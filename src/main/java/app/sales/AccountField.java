package app.sales;

/**
 * Accounting account code: up to twelve digits, kept as text.
 */
public class AccountField extends TextField {

  /**
   * @param source the session or parameters of the window the field belongs to
   */
  public AccountField(Object source) {
    super(12);
  }

  @Override
  protected boolean accepts(String text) {
    return text.matches("\\d{0,12}");
  }
}
