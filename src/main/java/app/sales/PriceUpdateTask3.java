/*
 * Background task that calls the PRECIOS_ACTUALIZAR database procedure with the parameters
 * gathered by an update dialog. It shows each row the procedure returns as progress until the
 * result ends or the task stops running.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

class PriceUpdateTask3 extends BackgroundTask {
  /**
   * Positional values bound in order to the procedure's placeholders.
   */
  private XArray    params;
  final PriceUpdateWindow owner;

  PriceUpdateTask3(PriceUpdateWindow parent, XArray params) {
    super(parent);
    owner = parent;
    this.params = params;
  }

  /** {@inheritDoc} */
  @Override
  public void execute() throws SQLException {
    StringBuilder command = new StringBuilder();
    // One placeholder per parameter. For example, 11 parameters give "CALL PRECIOS_ACTUALIZAR (?"
    // followed by ten ",?" and ")".
    command.append("CALL PRECIOS_ACTUALIZAR (?");
    for (int i = 1; i < params.size(); i++)
      command.append(",?");
    command.append(")");
    // Try-with-resources closes the statement whether the loop ends normally or by exception.
    try (var cmd = openConnection().prepareStatement(command.toString());) {
      for (int i = 0; i < params.size(); i++)
        cmd.setObject(i + 1, params.get(i));
      ResultSet rs = cmd.executeQuery();
      // isRunning is checked before each fetch, so a stop request ends progress reporting after
      // the current row. Column 1 of each row is shown as the point reached.
      while (isRunning() && rs.next())
        showProgress("Realizado hasta:  " + rs.getString(1));
    }
  }
}
