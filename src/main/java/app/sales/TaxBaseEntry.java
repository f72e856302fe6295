/*
 * A tax base amount with its E2, E5 or E6 code, as built by readTaxBases.
 */
package app.sales;

import java.math.BigDecimal;

public class TaxBaseEntry {

  // fields ................................................................ //

  protected String code;
  protected BigDecimal base;

  // methods ............................................................... //

  protected TaxBaseEntry () {}

}
