package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

///<summary> Procedimiento para depurar los documentos de compra de un proveedor o de todos. </summary>
class PurchasePurgeTask extends BackgroundTask {

  final PurchasePurgeWindow owner;

  PurchasePurgeTask(PurchasePurgeWindow owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  public void execute() throws SQLException {
    // Ejecutar el procedimiento almacenado que depura las compras.
    try (PreparedStatement s = connection().prepareStatement("CALL DEPURAR_COMPRAS (?,?,?,?,?,?,?)")) {
      int i = 1;
      // Parameter order must match DEPURAR_COMPRAS; the supplier is second and is null when all
      // suppliers are purged.
      s.setObject(i++, owner.fiscalYear.getObject());
      s.setObject(i++, owner.supplier.getObject());
      s.setObject(i++, owner.invoicesAndDeliveries.getObject());
      s.setObject(i++, owner.pendingDeliveries.getObject());
      s.setObject(i++, owner.receivedOrders.getObject());
      s.setObject(i++, owner.pendingOrders.getObject());
      s.setObject(i++, owner.purchaseOffers.getObject());
      // Shows one message per row from column 1 until the rows run out or the task stops.
      ResultSet r = s.executeQuery();
      // Mostrar los mensajes transmitidos por el procedimiento almacenado.
      while (isRunning() && r.next()) {
        addMessage(r.getString(1));
      }
    }
  }
}
