/*
 * Adds a required OCULTO flag to WARTICULOS, then sets it false on each existing row, since the
 * column is NOT NULL with no default.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class HiddenArticleMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            addHiddenField(s);
        }
    }

    private void addHiddenField(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE WARTICULOS (ADD OCULTO BIT NOT NULL)");
        s.executeUpdate("UPDATE WARTICULOS SET OCULTO=FALSE");
    }
}
