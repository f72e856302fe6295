package app.sales;

///<summary> Ventana para depurar los documentos de ventas de un cliente o de todos. </summary>
public class SalesPurgeWindow extends BaseDialog3 {

  Session exercise; // Ejercicio actual.

  NumberField fiscalYear = new NumberField(4); // Ejercicio de trabajo.
  /**
   * Created in the constructor because its width depends on the session's code length.
   */
  TextField client; // Cliente para el que se debe depurar. Nulo para depurar en todos los clientes.
  TextField clientName = new TextField(30);
  CheckBox invoicesAndDeliveries = new CheckBox("Facturas, albaranes y trabajos"); // Si debe depurar facturas, albaranes y trabajos.
  CheckBox pendingDeliveries = new CheckBox("Albaranes pendientes"); // Si debe depurar albaranes pendientes.
  CheckBox servedOrders = new CheckBox("Pedidos servidos"); // Si debe depurar pedidos servidos.
  CheckBox pendingOrders = new CheckBox("Pedidos pendientes"); // Si debe depurar pedidos pendientes.
  CheckBox pendingJobs = new CheckBox("Trabajos pendientes y anulados"); // Si debe depurar trabajos pendientes y anulados.
  CheckBox notices = new CheckBox("Avisos"); // Si debe depurar avisos.
  CheckBox quotes = new CheckBox("Presupuestos"); // Si debe depurar presupuestos.
  CheckBox contracts = new CheckBox("Contratos"); // Si debe depurar contratos.
  /**
   * Only available when no client is given; SalesPurgeDialog clears and disables it otherwise.
   */
  CheckBox posSales = new CheckBox("TPV"); // Si debe depurar ventas en el TPV.

  public SalesPurgeWindow(AppContext c, Session s) {
    super(c, "Depuración de ventas");
    exercise = s;

    client = new NumberField(s.getCodeLength());

    new SalesPurgeDialog(this);
  }
}
