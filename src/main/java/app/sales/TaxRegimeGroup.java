/*
 * An S1 or S2 regime code with its list of VatBreakdown items, as built by readVatBreakdown.
 */
package app.sales;

import java.util.List;

public class TaxRegimeGroup {

  // fields ................................................................ //

  protected String regime;
  protected List items;

  // methods ............................................................... //

  protected TaxRegimeGroup () {}

}
