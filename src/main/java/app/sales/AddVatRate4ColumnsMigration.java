/*
 * Introduces a fourth VAT rate across sales and purchases: point-of-sale cash headers get IVAPOR4
 * and their three existing rates are redefined as DECIMAL NOT NULL, sales invoices get BRUTO4, and
 * purchase invoices get BRUTO4 plus three matching discount amounts. Each new column is filled
 * with zero for existing rows right after it is added.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddVatRate4ColumnsMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      addIvaRateColumns(s);
      addBruto4ToVenFacturas(s);
      addRate4ToComFacturas(s);
    }
  }

  private final void addIvaRateColumns(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE CAJASPVH (" +
      "ALTER IVAPOR1 DECIMAL NOT NULL," +
      "ALTER IVAPOR2 DECIMAL NOT NULL," +
      "ALTER IVAPOR3 DECIMAL NOT NULL," +
      "ADD 11 IVAPOR4 DECIMAL NOT NULL)");
    s.executeUpdate("COMMENT ON CAJASPVH.IVAPOR4 IS 'Porcentaje IVA tipo 4'");
    s.executeUpdate("UPDATE CAJASPVH SET IVAPOR4=0");
  }

  private final void addBruto4ToVenFacturas(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE VENFACTURAS (ADD 17 BRUTO4 DECIMAL(2) NOT NULL)");
    s.executeUpdate("UPDATE VENFACTURAS SET BRUTO4=0");
  }

  private final void addRate4ToComFacturas(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE COMFACTURAS (" +
        "ADD 29 IDPPAG4 DECIMAL(2) NOT NULL," +
        "ADD 25 IDESP4 DECIMAL(2) NOT NULL," +
        "ADD 21 IDCOM4 DECIMAL(2) NOT NULL," +
        "ADD 17 BRUTO4 DECIMAL(2) NOT NULL)");
    // One zero fill covers all four new purchase columns in a single pass.
    s.executeUpdate("UPDATE COMFACTURAS SET BRUTO4=0,IDCOM4=0,IDESP4=0,IDPPAG4=0");
  }
}
