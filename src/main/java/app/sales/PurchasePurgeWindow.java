package app.sales;

///<summary> Ventana para depurar los documentos de compras de un proveedor o de todos. </summary>
public class PurchasePurgeWindow extends BaseDialog3 {

  /**
   * Session used for the year check and the supplier code length.
   */
  Session exercise; // Ejercicio actual.

  NumberField fiscalYear = new NumberField(4); // Ejercicio de trabajo.
  /**
   * The supplier field is created in the constructor because its width depends on the session's
   * code length.
   */
  TextField supplier; // Proveedor para el que se debe depurar. Nulo para depurar en todos los proveedores.
  TextField supplierName = new TextField(30);
  CheckBox invoicesAndDeliveries = new CheckBox("Facturas y albaranes"); // Si debe depurar facturas y albaranes.
  CheckBox pendingDeliveries = new CheckBox("Albaranes pendientes"); // Si debe depurar albaranes pendientes.
  CheckBox receivedOrders = new CheckBox("Pedidos recibidos"); // Si debe depurar pedidos recibidos.
  CheckBox pendingOrders = new CheckBox("Pedidos pendientes"); // Si debe depurar pedidos pendientes.
  CheckBox purchaseOffers = new CheckBox("Ofertas de compra"); // Si debe depurar ofertas de compra.

  public PurchasePurgeWindow(AppContext c, Session s) {
    super(c, "Depuración de compras");
    exercise = s;

    // The supplier is a numeric code as wide as the session's code length.
    supplier = new NumberField(exercise.getCodeLength());

    new PurchasePurgeDialog(this);
  }
}
