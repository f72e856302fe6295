/*
 * Adds a nullable project reference to AVISOS as a foreign key to PROYECTOS, plus a uniqueness
 * rule over project, year and number, in one ALTER statement.
 */
package app.sales;

import java.sql.SQLException;

public class AddProyectoToAvisosMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("ALTER TABLE AVISOS (ADD 8 PROYECTO INTEGER" +
        ",ADD FOREIGN KEY (PROYECTO) REFERENCES PROYECTOS" +
        ",ADD UNIQUE (PROYECTO,ANYO,NUMERO))");
    }
  }
}
