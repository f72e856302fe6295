package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

///<summary> Procedimiento para depurar el registro horario. </summary>
class TimesheetPurgeTask extends BackgroundTask {

  final TimesheetPurgeWindow owner;

  TimesheetPurgeTask(TimesheetPurgeWindow owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  public void execute() throws SQLException {
    // Ejecutar el procedimiento almacenado que depura el registro horario.
    try (PreparedStatement s = connection().prepareStatement("CALL DEPURAR_OPERHORAS (?,?)")) {
      // DEPURAR_OPERHORAS takes the operator first, then the date limit.
      s.setObject(1, owner.operator.getObject());
      s.setObject(2, owner.untilDate.getObject());
      // Messages are read from column 1 while the task is running.
      ResultSet r = s.executeQuery();
      // Mostrar los mensajes transmitidos por el procedimiento almacenado.
      while (isRunning() && r.next()) {
        addMessage(r.getString(1));
      }
    }
  }
}
