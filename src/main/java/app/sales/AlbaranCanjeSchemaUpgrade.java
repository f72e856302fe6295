package app.sales;

import java.sql.SQLException;

/** Añade a PARTPV la serie de los albaranes de canje de tickets. */
public class AlbaranCanjeSchemaUpgrade extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("ALTER TABLE PARTPV (ADD ALBSCANJE CHAR(2))");
      s.executeUpdate("COMMENT ON PARTPV.ALBSCANJE IS 'Serie del albarán de canje'");
    }
  }
}
