/*
 * Process window that keeps the config and the popup menu its pane creates on first use.
 */
package app.sales;

public class DeliveryNoteMailDialog extends ProcessBase
{
  AppConfig context;

  PopupMenu menu;


  public DeliveryNoteMailDialog (AppContext parent, AppConfig context)
  {
    super (parent, "Envío de albaranes pendientes de facturar por e-mail");
    this.context = context;
    new DeliveryNoteMailPane (this);
  }
}
