package app.sales;

import java.sql.SQLException;

/** Añade a CLIENTES el segundo periodo de vacaciones que se salta al calcular los vencimientos. */
public class DueDateSchemaUpgrade extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("ALTER TABLE CLIENTES (ADD VACINID2 INTEGER,ADD VACINIM2 INTEGER,"
          + "ADD VACFIND2 INTEGER,ADD VACFINM2 INTEGER)");
      s.executeUpdate("COMMENT ON CLIENTES.VACINID2 IS 'Vencimientos: segundo periodo de vacaciones, día inicial'");
    }
  }
}
