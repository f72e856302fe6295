package app.sales;

/**
 * Ventana de configuración de la gestión (PARGEST).
 */
public class ShippingConfigForm extends BaseWindow {

  public ShippingConfigForm(AppContext context) {
    super(context);
    setResizable(true);
    // The form registers itself with this window as it is built.
    new WarehouseSettingsForm(this);
  }
}
