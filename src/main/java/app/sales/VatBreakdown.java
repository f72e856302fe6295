/*
 * One VAT slot: base, rate and amount, plus surcharge rate and amount, which are set only when the
 * customer has C.REQUIV.
 */
package app.sales;

import java.math.BigDecimal;

public class VatBreakdown {

  // fields ................................................................ //

  protected BigDecimal base;
  protected BigDecimal vatRate;
  protected BigDecimal vat;
  protected BigDecimal surchargeRate;
  protected BigDecimal surcharge;

  // methods ............................................................... //

  protected VatBreakdown () {}

}
