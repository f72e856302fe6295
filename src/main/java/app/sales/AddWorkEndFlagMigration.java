/*
 * Adds the TRABAJOFFIN flag to sales invoice forms, sets it for every existing form and records
 * its meaning as a column comment.
 */
package app.sales;

import java.sql.SQLException;

public class AddWorkEndFlagMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("ALTER TABLE FORVENFAC (ADD 29 TRABAJOFFIN BIT NOT NULL)");
      // TRUE selects the finalization date per the column comment below, so existing forms start
      // with that choice.
      s.executeUpdate("UPDATE FORVENFAC SET TRABAJOFFIN=TRUE");
      s.executeUpdate("COMMENT ON FORVENFAC.TRABAJOFFIN IS 'FALSE: fecha trabajo, TRUE: fecha finalización'");
    }
  }
}
