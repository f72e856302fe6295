/*
 * Drops the foreign key from OPERHORAS.OPERARIO to OPERARIOS and adds the same reference back
 * within one ALTER statement, rebuilding the link.
 */
package app.sales;

import java.sql.SQLException;

public class ReplaceOperarioForeignKeyMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("ALTER TABLE OPERHORAS (DROP FOREIGN KEY (OPERARIO) REFERENCES OPERARIOS," +
        "ADD FOREIGN KEY (OPERARIO) REFERENCES OPERARIOS)");
    }
  }
}
