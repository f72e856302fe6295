/*
 * Schema migration step that creates the project expense table and adds an optional project link
 * to contracts, using three statements on one statement that is closed afterwards.
 */
package app.sales;

import java.sql.SQLException;

/** Crea PROYECGAS, los gastos de cada proyecto, y enlaza los contratos con su proyecto. */
public class ProjectSchemaUpgrade extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      // Deleting a project also deletes its expense lines, and each line number appears only once
      // per project.
      s.executeUpdate("CREATE TABLE PROYECGAS ("
          + "PROYECTO INTEGER NOT NULL,"
          + "FECHA    DATE NOT NULL,"
          + "LINEA    INTEGER NOT NULL,"
          + "NOMBRE   CHAR(40) NOT NULL,"
          + "IMPORTE  DECIMAL(2) NOT NULL,"
          + "OBSERV   LONG CHAR,"
          + "PRIMARY KEY (PROYECTO,LINEA),"
          + "UNIQUE (PROYECTO,FECHA,LINEA),"
          + "FOREIGN KEY (PROYECTO) REFERENCES PROYECTOS ON DELETE CASCADE)");
      s.executeUpdate("COMMENT ON PROYECGAS IS 'Gastos de proyectos'");
      // The new column allows null, so existing contracts have no project.
      s.executeUpdate("ALTER TABLE CONTRATOS (ADD PROYECTO INTEGER,"
          + "ADD FOREIGN KEY (PROYECTO) REFERENCES PROYECTOS)");
    }
  }
}
