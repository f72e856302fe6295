package app.sales;

/**
 * The header form of a document in a currency: the currency (MONEDAS), its exchange rate and the
 * date of that rate.
 */
public class CurrencyForm extends BaseForm3 {

  protected TextField currency = new NumberField(2);
  protected TextField currencyName = new TextField(20);
  protected DecimalField exchangeRate = new DecimalField(9, 6, false);
  /** Date of the exchange rate; shown only. */
  protected TextField exchangeInfo = new DateField();

  public CurrencyForm(Object owner, String table, String title) {
    this(owner, table, title, 0, false);
  }

  public CurrencyForm(Object owner, String table, String title, int columns, boolean lazy) {
    super(owner, table, title, columns, lazy);
    addNameLookup(currency, currencyName, "MONEDAS", "Moneda");
    // A new document starts at the rate of the company's own currency.
    setDefaultValue(exchangeRate, java.math.BigDecimal.ONE);
    exchangeInfo.setEnabled(false);
  }
}
