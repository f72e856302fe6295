/*
 * Adds a UBICACION label and an XUBICACION flag to FORVENPED and FORVENALB. Each table receives
 * its own pair of numbers for the two ADD clauses.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class LocationFieldMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            addLocationFields(s, "FORVENPED", 23, 56);
            addLocationFields(s, "FORVENALB", 15, 65);
        }
    }

    private void addLocationFields(Statement s, String tableName, int columnNumber, int xColumnNumber) throws SQLException {
        s.executeUpdate("ALTER TABLE " + tableName + " ("
                + "ADD " + xColumnNumber + " XUBICACION BIT NOT NULL,"
                + "ADD " + columnNumber + " UBICACION CHAR(30) NOT NULL)");
        // Both columns are NOT NULL, so existing rows get the flag off and the label text
        // 'Ubicación'.
        s.executeUpdate("UPDATE " + tableName + " SET XUBICACION=FALSE,UBICACION='Ubicación'");
    }
}
