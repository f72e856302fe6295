package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

///<summary> Procedimiento para depurar los documentos de venta de un cliente o de todos. </summary>
class SalesPurgeTask extends BackgroundTask {

  final SalesPurgeWindow owner;

  SalesPurgeTask(SalesPurgeWindow owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  public void execute() throws SQLException {
    // Ejecutar el procedimiento almacenado que depura las ventas.
    try (
      PreparedStatement s = connection().prepareStatement("CALL DEPURAR_VENTAS (?,?,?,?,?,?,?,?,?,?,?)")) {
      int i = 1;
      // Eleven parameters in the order DEPURAR_VENTAS expects: year, client (null means all), then
      // nine flags in the order shown on the form.
      s.setObject(i++, owner.fiscalYear.getObject());
      s.setObject(i++, owner.client.getObject());
      s.setObject(i++, owner.invoicesAndDeliveries.getObject());
      s.setObject(i++, owner.pendingDeliveries.getObject());
      s.setObject(i++, owner.servedOrders.getObject());
      s.setObject(i++, owner.pendingOrders.getObject());
      s.setObject(i++, owner.pendingJobs.getObject());
      s.setObject(i++, owner.notices.getObject());
      s.setObject(i++, owner.quotes.getObject());
      s.setObject(i++, owner.contracts.getObject());
      // The TPV flag is false whenever a client is set, because the validator clears it.
      s.setObject(i++, owner.posSales.getObject());
      // Reads column 1 of each row as a message until the task stops.
      ResultSet r = s.executeQuery();
      // Mostrar los mensajes transmitidos por el procedimiento almacenado.
      while (isRunning() && r.next()) {
        addMessage(r.getString(1));
      }
    }
  }
}
