/*
 * Point-of-sale process for collecting invoice payments. It owns the collection form. On each
 * activation it copies the store, cash register and date from the running "TPV" process, which the
 * form and its dialogs read, and then shows the form.
 */
package app.sales;

import lib.util.XDate;

public class PaymentCollectionReport extends BaseDialog3
{
  Session params;
  PaymentCollectionForm collectionForm;
  Integer storeId;
  Integer cashierId;
  XDate date;


  public PaymentCollectionReport(AppContext context, Session params)
  {
    super(context, "TPV - Cobros de facturas");
    this.params = params;
    collectionForm = new PaymentCollectionForm(this);
  }


  @Override
  public void onActivate()
  {
    // The "TPV" process must be a PosWindow, otherwise the cast throws ClassCastException. The
    // values are refreshed on every activation, not only once.
    PosWindow pos = (PosWindow) getContext().getProcess("TPV");
    storeId = pos.getWarehouseId();
    cashierId = pos.getCashRegisterId();
    date = pos.getDate();
    collectionForm.showWindow();
  }
}
