/*
 * One invoice line: amount is the value of the source document, and share is its prorated part of
 * the invoice total.
 */
package app.sales;

import java.math.BigDecimal;

public class InvoiceLine {

  // fields ................................................................. //

  protected String description;
  protected BigDecimal quantity;
  protected BigDecimal amount;
  protected BigDecimal extra;
  protected BigDecimal share;
  protected BigDecimal adjustment;

  // methods ................................................................ //

  protected InvoiceLine () {}

}
