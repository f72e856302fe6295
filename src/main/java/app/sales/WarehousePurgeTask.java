package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

///<summary> Procedimiento para depurar el almacen. </summary>
class WarehousePurgeTask extends BackgroundTask {

  final WarehousePurgeWindow owner;

  WarehousePurgeTask(WarehousePurgeWindow owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  public void execute() throws SQLException {
    // Ejecutar el procedimiento almacenado que depura el almacen.
    try (PreparedStatement s = connection().prepareStatement("CALL DEPURAR_ALMACEN (?,?,?,?,?,?)")) {
      int i = 1;
      // Parameter order must match DEPURAR_ALMACEN: year, then the five flags in the order they
      // are shown.
      s.setObject(i++, owner.fiscalYear.getObject());
      s.setObject(i++, owner.manufacturings.getObject());
      s.setObject(i++, owner.adjustments.getObject());
      s.setObject(i++, owner.transfers.getObject());
      s.setObject(i++, owner.unusedSeries.getObject());
      s.setObject(i++, owner.unusedArticles.getObject());
      // Each row holds one message in column 1; reading stops early once the task is no longer
      // running.
      ResultSet r = s.executeQuery();
      // Mostrar los mensajes transmitidos por el procedimiento almacenado.
      while (isRunning() && r.next()) {
        addMessage(r.getString(1));
      }
    }
  }
}
