/*
 * Process window for manual invoicing. It takes its config from the management parameters and then
 * builds a list pane and a form pane, both given this dialog.
 */
package app.sales;

public class ManualInvoicingDialog extends ProcessBase
{
  ManagementParams context;

  AppConfig dataSource;

  ManualInvoicingFrame listPane;

  SalesInvoiceForm2 formPane;


  public ManualInvoicingDialog (AppContext parent, ManagementParams context)
  {
    super (parent, "Ventas - Facturación manual");
    this.context = context;
    dataSource = context.getConfig ();
    listPane = new ManualInvoicingFrame (this);
    formPane = new SalesInvoiceForm2 (this, parent);
  }


  protected String getCode ()
  {
    return ("VENFACTURAS_EMITIR");
  }
}
