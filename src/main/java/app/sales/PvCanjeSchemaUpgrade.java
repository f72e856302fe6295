package app.sales;

import java.sql.SQLException;

/** Añade a PARTPV la serie de IVA de las facturas por canje de tickets. */
public class PvCanjeSchemaUpgrade extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("ALTER TABLE PARTPV (ADD IVASCANJEADA CHAR(2))");
      s.executeUpdate("COMMENT ON PARTPV.IVASCANJEADA IS 'Serie de IVA de la factura canjeada'");
    }
  }
}
