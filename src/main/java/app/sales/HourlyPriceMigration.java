/*
 * Adds a nullable PRECIOHORA decimal column, with a comment, to CTOSACT and to TRABAJOS, giving
 * each table its own number for the ADD clause.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class HourlyPriceMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            addHourlyPriceField(s, "CTOSACT", 7);
            addHourlyPriceField(s, "TRABAJOS", 23);
        }
    }

    /**
     * tableName and columnNumber are concatenated straight into the SQL text, so they must be
     * plain identifiers and integers like the literals passed in migrate.
     */
    private void addHourlyPriceField(Statement s, String tableName, int columnNumber) throws SQLException {
        s.executeUpdate("ALTER TABLE " + tableName + " (ADD " + columnNumber + " PRECIOHORA DECIMAL(2))");
        s.executeUpdate("COMMENT ON " + tableName + ".PRECIOHORA IS 'Precio fijo por hora'");
    }
}
