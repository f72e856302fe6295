package app.sales;

import java.sql.SQLException;

/** Añade a AVISOS la fecha de finalización y su marca de no facturar, y a TICKETS las observaciones. */
public class TaskAndTicketSchemaUpgrade extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("ALTER TABLE AVISOS (ADD FECHAFIN DATE,ADD NOFACTFIN BIT NOT NULL)");
      s.executeUpdate("UPDATE AVISOS SET NOFACTFIN=FALSE");
      s.executeUpdate("COMMENT ON AVISOS.NOFACTFIN IS 'No facturar al finalizar'");
      s.executeUpdate("ALTER TABLE TICKETS (ADD OBSERV LONG CHAR)");
    }
  }
}
