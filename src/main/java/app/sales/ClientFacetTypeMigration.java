/*
 * Sets FACETIPO to F or J for each client found in CONTACTOS, then calls RECOVER_GEST for CLIENTES
 * and prints each MESSAGE it returns. The fill loop runs whether or not the column was just added,
 * so any values already present are overwritten. The recovery call runs only after every update
 * has succeeded.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ClientFacetTypeMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        addFacetTypeColumn();
        recoverTableData();
    }

    private void addFacetTypeColumn() throws SQLException {
        try (Statement s = createStatement()) {
            try (PreparedStatement u = prepareStatement("UPDATE CLIENTES SET FACETIPO=? WHERE CODIGO=?")) {
                // The column is NOT NULL with no default, so every client row must be set by the
                // loop below.
                // FacturaeSchemaUpgrade (a base step) may have added it already, as it stands in
                // the accounting database's CLIENTES.
                if (!columnExists("CLIENTES", "FACETIPO")) {
                s.executeUpdate("ALTER TABLE CLIENTES (ADD 79 FACETIPO CHAR NOT NULL)");
                s.executeUpdate("COMMENT ON CLIENTES.FACETIPO IS 'Factura-e: persona J:Jurídica / F:Física'");
                }
                ResultSet rsContactos = s.executeQuery("SELECT CODIGO,DNICIF FROM CONTACTOS "
                        + "ORDER BY TIPO,DNICIF,CODIGO INDEX TIPO='C'");
                // Rows come from CONTACTOS limited to TIPO='C'. A DNICIF that TaxIdChecker judges
                // a natural person gives F, and any other value gives J.
                while (rsContactos.next()) {
                    u.setObject(1, TaxIdChecker.isNaturalPerson(rsContactos.getString("DNICIF")) ? "F" : "J");
                    u.setObject(2, rsContactos.getObject("CODIGO"));
                    // A contact with no matching CLIENTES row updates zero rows and aborts the
                    // whole migration with a message-less SQLException.
                    if (u.executeUpdate() == 0) {
                        throw new SQLException();
                    }
                }
            }
        }
    }

    private void recoverTableData() throws SQLException {
        try (Statement s = createStatement()) {
            ResultSet rsRecover = s.executeQuery("CALL RECOVER_GEST ('UPDATE','CLIENTES')");
            while (rsRecover.next()) {
                System.out.println(rsRecover.getString("MESSAGE"));
            }
        }
    }

}
