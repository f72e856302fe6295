/*
 * Adds a due-date caption, its visibility flag and a date-format column to invoice forms, and a
 * free-text observations column to tariffs.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddVencimientoColumnsMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      addVencimientoToForComFac(s);
      addObservToTarifas(s);
    }
  }

  private final void addVencimientoToForComFac(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE FORCOMFAC (" +
        "ADD 54 XVENCIMIENTO BIT NOT NULL," +
        "ADD 20 VENCIMIENTO CHAR(30) NOT NULL," +
        "ADD 68 FFECHAVTO CHAR(30) NOT NULL)");
    // Existing forms get the due date shown by default, captioned 'Vencimiento', with a
    // day-month-year pattern using dashes.
    s.executeUpdate("UPDATE FORCOMFAC SET VENCIMIENTO='Vencimiento'," +
        "XVENCIMIENTO=TRUE,FFECHAVTO='dd-MM-yyyy'");
  }

  private final void addObservToTarifas(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE TARIFAS (" +
        "ADD 4 OBSERV LONG CHAR)");
  }
}
