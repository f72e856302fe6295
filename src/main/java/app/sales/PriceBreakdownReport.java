/*
 * Price-update process that keeps the purchase settings from the management params and opens the
 * form that starts the update.
 */
package app.sales;

public class PriceBreakdownReport extends BaseDialog3
{
  PurchaseSettings breakdowns;


  public PriceBreakdownReport(AppContext context, ManagementParams source)
  {
    super(context, "Desgloses - Actualización de precios");
    breakdowns = source.getPurchaseParams();
    new PriceUpdateForm(this);
  }
}
