/*
 * Creates the CENTROSTRAB work-centre table with its Social Security account code and legal text,
 * then links each OPERARIOS row to an optional centre and adds an affiliation number column.
 */
package app.sales;

import java.sql.SQLException;

public class CreateWorkCentersTableMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("CREATE TABLE CENTROSTRAB (" +
        "CODIGO   INTEGER NOT NULL," +
        "NOMBRE   CHAR(40) NOT NULL," +
        "CCCSS    CHAR(15) NOT NULL," +
        "TXTLEGAL LONG CHAR NOT NULL," +
        "PRIMARY KEY (CODIGO)," +
        "UNIQUE (NOMBRE,CODIGO))");

      s.executeUpdate("COMMENT ON CENTROSTRAB IS 'Centros de trabajo'");
      s.executeUpdate("COMMENT ON CENTROSTRAB.CCCSS " +
        "IS 'Código de cuenta de cotización a la Seguridad Social'");

      // Both new OPERARIOS columns are nullable, so existing operators need no fill; the foreign
      // key needs CENTROSTRAB, which is why the table is created first.
      s.executeUpdate("ALTER TABLE OPERARIOS (" +
        "ADD 4 CENTRO INTEGER," +
        "ADD 5 NAFSS CHAR(15)," +
        "ADD " + "FOREIGN KEY (CENTRO) REFERENCES CENTROSTRAB)");

      s.executeUpdate("COMMENT ON OPERARIOS.NAFSS " +
        "IS 'Nº de afiliación a la Seguridad Social'");
    }
  }
}
