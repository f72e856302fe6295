/*
 * Process window for searching delivery-note lines; it keeps the config and builds its search
 * pane.
 */
package app.sales;

public class DeliveryLineSearchDialog extends ProcessBase
{
  AppConfig context;


  public DeliveryLineSearchDialog (AppContext parent, AppConfig context)
  {
    super (parent, "Búsqueda de líneas de albarán");
    this.context = context;
    new DeliveryLineSearchPane (this);
  }
}
