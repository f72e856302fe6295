/*
 * Form with two check boxes, each starting from a purchase setting. On accept it closes and starts
 * PriceUpdateTask with the boxes' current states.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class PriceUpdateForm extends BaseWindow2
{
  private CheckBox updatePricesCheck;
  private CheckBox confirmPricesCheck;
  final PriceBreakdownReport report;

  PriceUpdateForm(PriceBreakdownReport report)
  {
    super(report);
    updatePricesCheck = new CheckBox("Actualizar precios de venta");
    confirmPricesCheck = new CheckBox("Confirmar cambios de precios");
    this.report = report;
    // The sales-price box starts from isApplySales, and the confirm box starts from
    // isConfirmPurchase.
    bindOption(updatePricesCheck, Boolean.valueOf(report.breakdowns.isApplySales()));
    bindOption(confirmPricesCheck, Boolean.valueOf(report.breakdowns.isConfirmPurchase()));
    FormPanel panel = new FormPanel();
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    panel.addCell(updatePricesCheck);
    panel.addCell(confirmPricesCheck);
    panel.startRow("Pulse");
    panel.append(AppIcons.ACCEPT);
    panel.append("para comenzar la actualización de precios . . .");
    getContentPane().add(panel);
  }


  @Override
  public void onAccept()
  {
    closeDialog();
    // The confirm box becomes the task's selectOnly flag. When it is checked, the procedure runs
    // in 'SELECT' mode and the update flag is not sent.
    new PriceUpdateTask(report, updatePricesCheck.isSelected(), confirmPricesCheck.isSelected());
  }
}
