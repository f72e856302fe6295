/*
 * Adds NOT NULL times to AVISOS and AVISOSLIN and a format reference to VENPEDSER.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ScheduleTimeMigration extends MigrationStep {
   // constructor
   public ScheduleTimeMigration() {
   }
   
   @Override public void migrate() throws SQLException {
      try (Statement c= createStatement()) {
         alterSchedules(c);
      }
   }
   
   private void alterSchedules(Statement c) throws SQLException {
      // AVISOS
      c.executeUpdate(
         "ALTER TABLE AVISOS (ADD 3 HORA TIME NOT NULL)"
      );
      // Existing notices get 00:00, since HORA cannot be null.
      c.executeUpdate("UPDATE AVISOS SET HORA='00:00'");

      // AVISOSLIN
      c.executeUpdate(
         "ALTER TABLE AVISOSLIN (ADD 4 HORA TIME NOT NULL)"
      );
      c.executeUpdate("UPDATE AVISOSLIN SET HORA='00:00'");

      // VENPEDSER
      c.executeUpdate(
         "ALTER TABLE VENPEDSER (ADD FORMATO INTEGER,"+
                               "ADD FOREIGN KEY (FORMATO) REFERENCES FORVENPED)"
      );
   }
}
