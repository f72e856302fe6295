/*
 * Adds a MARGEN column to price tariffs, then calls the RECOVER_GEST procedure on CLIENTES and
 * prints each line it returns.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddMarginAndRecoverClientesMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      addTarifaMargenColumn(s);
      runRecoverClientes(s);
    }
  }

  private final void addTarifaMargenColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE TARIFASPRE (ADD 2 MARGEN DECIMAL(2))");
  }

  private final void runRecoverClientes(Statement s) throws SQLException {
    // Only the first column of each returned row is read, and it goes to standard output.
    var rs = s.executeQuery("CALL RECOVER_GEST ('UPDATE','CLIENTES')");
    while (rs.next()) {
      System.out.println(rs.getString(1));
    }
  }
}
