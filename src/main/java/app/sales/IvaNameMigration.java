/*
 * Adds the tax name column to PARWEB.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class IvaNameMigration extends MigrationStep {
   // constructor
   public IvaNameMigration() {
   }
   
   @Override public void migrate() throws SQLException {
      Statement c= createStatement();
      try {
      c.executeUpdate(
         "ALTER TABLE PARWEB (ADD 24 IVANOMBRE CHAR(5) NOT NULL)" // "IVA" o "IGIC"
      );
      c.executeUpdate(
         "COMMENT ON PARWEB.IVANOMBRE IS 'Nombre del IVA (IGIC en Canarias)'"
      );
      // Existing rows get 'IVA' because the new column is NOT NULL.
      c.executeUpdate("UPDATE PARWEB SET IVANOMBRE='IVA'");
      } finally {
         c.close();
      }
   }
}
