/*
 * Adds a NOT NULL time column to CAJASALB.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/*
 * Añade la hora al archivo CAJASALB.
 */
public class CashRegisterTimeMigration extends MigrationStep {
   // constructor
   public CashRegisterTimeMigration() {
   }
   
   @Override public void migrate() throws SQLException {
      try (Statement c= createStatement()) {
         // añadir la hora
         c.executeUpdate(
            "ALTER TABLE CAJASALB (ADD 6 HORA TIME NOT NULL)"
         );
         // Every existing row gets 12:00, since the new column cannot hold null.
         c.executeUpdate("UPDATE CAJASALB SET HORA='12:00'");
      }
   }
}
