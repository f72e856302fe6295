/*
 * Adds a PROVEEDOR label and an XPROVEEDOR flag to FORTRABAJOS. Both are NOT NULL, so existing
 * rows are then filled with the flag false and the label 'Nº proveedor'.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class SupplierWorkOrderMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            addSupplierFields(s);
        }
    }

    private void addSupplierFields(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE FORTRABAJOS ("
                + "ADD 8 PROVEEDOR CHAR(30) NOT NULL,"
                + "ADD 31 XPROVEEDOR BIT NOT NULL)");
        s.executeUpdate("UPDATE FORTRABAJOS SET PROVEEDOR='Nº proveedor',XPROVEEDOR=FALSE");
    }
}
