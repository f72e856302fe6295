/*
 * Adds a required COSTEHORAF decimal to OPERARIOS. Since it has no default, each existing worker
 * is seeded with its own current COSTEHORA value, and both changes run on one statement.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class WorkerHourlyCostMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            addHourlyCostField(s);
        }
    }

    private void addHourlyCostField(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE OPERARIOS (ADD 8 COSTEHORAF DECIMAL(2) NOT NULL)");
        s.executeUpdate("COMMENT ON OPERARIOS.COSTEHORAF IS 'Coste por hora en días festivos'");
        s.executeUpdate("UPDATE OPERARIOS SET COSTEHORAF=COSTEHORA");
    }
}
