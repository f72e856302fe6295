/*
 * Extends the query report with five percentage columns, DESCUENTO1 to DESCUENTO5, each labelled
 * with its tariff number.
 */
package app.sales;

import java.util.Map;

public class FamilyListing extends QueryReport
{
  public FamilyListing(AppContext ctx)
    {
	  super(ctx, "Listado de familias", "FAMILIAS", -10, 30, 2);
    }
  
  @Override
  protected void collectColumns(Map columns)
    {
  	for (int n = 1; n <= 5; ++n)
  	  columns.put("DESCUENTO" + n, "% Descuento tarifa " + n);
    }
}
