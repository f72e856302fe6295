/*
 * Schema upgrade for Factura-e generation. After SchemaSetup.prepare runs, it extends CLICUBAN,
 * IVAREPLIN, PARIVA, IVASREP and CLIENTES, creates and seeds TAXTYPES, and creates CLIFACEROL.
 * Order matters: PARIVA and IVASREP get foreign keys to TAXTYPES, so that table is created and
 * filled first. PARIVA's NOT NULL TAXTYPE is then set to a code that must exist there. All DDL
 * runs on one Statement. The CLIENTES and CLIFACEROL steps inspect the current schema, so those
 * two steps can run again.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Actualización para generación de Factura-e
 */
public class FacturaeSchemaUpgrade extends BaseUpgrade {
    @Override
    public void apply() throws SQLException {
        SchemaSetup.prepare(this);
        try (Statement statement = createStatement()) {
            alterCliCuban(statement);
            alterIvaRepLin(statement);
            createTaxTypes(statement);
            alterPariva(statement);
            alterIvasrep(statement);
            alterClientes(statement);
            createCliFaceRol(statement);
        }
    }

    /**
     * PAIS is dropped without copying its values into CODPAIS, which is added as a nullable column
     * with a foreign key to PAISES.
     */
    private void alterCliCuban(Statement statement) throws SQLException {
        statement.executeUpdate("""
            ALTER TABLE CLICUBAN (\
            DROP PAIS,\
            ADD 16 CODPAIS CHAR(2),\
            ADD FOREIGN KEY (CODPAIS) REFERENCES PAISES)""");
    }

    private void alterIvaRepLin(Statement statement) throws SQLException {
        statement.executeUpdate("""
            ALTER TABLE IVAREPLIN (\
            ADD 6 IVAPOR     DECIMAL,\
            ADD 7 REFERENCIA CHAR(20))""");
    }

    private void createTaxTypes(Statement statement) throws SQLException {
        statement.executeUpdate("""
            CREATE TABLE TAXTYPES (\
            CODIGO CHAR(2)  NOT NULL,\
            NOMBRE CHAR(30) NOT NULL,\
            OBSERV LONG CHAR,\
            PRIMARY KEY (CODIGO),\
            UNIQUE (NOMBRE,CODIGO))""");
        statement.executeUpdate("COMMENT ON TAXTYPES IS 'Facturae: tipos de impuestos'");
        // TAXTYPES is seeded through the same connection right after it is created, so the PARIVA
        // and IVASREP foreign keys added next can point at existing codes.
        DataSeeder.fillTaxTypes(getConnection());
    }

    private void alterPariva(Statement statement) throws SQLException {
        statement.executeUpdate("""
            ALTER TABLE PARIVA (\
            ADD TAXTYPE CHAR(2) NOT NULL,\
            ADD FOREIGN KEY (TAXTYPE) REFERENCES TAXTYPES)""");
        statement.executeUpdate("COMMENT ON PARIVA.TAXTYPE IS 'Facturae: tipo de impuesto'");
        // Every existing PARIVA row gets the same tax-type code, which must already be in TAXTYPES
        // for the foreign key to hold.
        statement.executeUpdate("UPDATE PARIVA SET TAXTYPE='01'");
    }

    private void alterIvasrep(Statement statement) throws SQLException {
        statement.executeUpdate("""
            ALTER TABLE IVASREP (\
            ADD 20 TAXTYPE  CHAR(2),\
            ADD 21 TXTLEGAL LONG CHAR,\
            ADD FOREIGN KEY (TAXTYPE) REFERENCES TAXTYPES)""");
        statement.executeUpdate("COMMENT ON IVASREP.TAXTYPE IS 'Facturae: tipo de impuesto'");
        statement.executeUpdate("COMMENT ON IVASREP.TXTLEGAL IS 'Facturae: texto legal'");
    }

    private void alterClientes(Statement statement) throws SQLException {
        // When FACETIPO exists, both columns and the foreign key are dropped and recreated, and
        // existing values are saved beforehand and restored afterwards.
        boolean hasFaceTipo = columnExists("CLIENTES", "FACETIPO");
        // Each saved row is ordered FACETIPO, FACEBANCO, CODIGO to match the parameter order of
        // the restoring UPDATE below.
        List<Object[]> saved = new ArrayList<>();
        if (hasFaceTipo) {
            try (ResultSet rows = statement.executeQuery("SELECT CODIGO,FACETIPO,FACEBANCO FROM CLIENTES")) {
                while (rows.next()) {
                    saved.add(new Object[] {rows.getObject("FACETIPO"), rows.getObject("FACEBANCO"),
                        rows.getObject("CODIGO")});
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE CLIENTES (");
        if (hasFaceTipo) {
            // The foreign key is dropped before its column.
            builder.append("DROP FOREIGN KEY (FACEBANCO) REFERENCES BANCOS,");
            builder.append("DROP FACETIPO,");
            builder.append("DROP FACEBANCO,");
        }
        builder.append("ADD 26 FACETIPO  CHAR NOT NULL,");
        builder.append("ADD 27 FACEBANCO INTEGER,");
        builder.append("ADD FOREIGN KEY (FACEBANCO) REFERENCES BANCOS)");
        // One ALTER statement does the drops and adds together; on a first run it only adds.
        statement.executeUpdate(builder.toString());
        statement.executeUpdate("""
            COMMENT ON CLIENTES.FACETIPO IS 'Factura-e: persona J:Jurídica / F:Física'""");
        statement.executeUpdate("""
            COMMENT ON CLIENTES.FACEBANCO IS 'Factura-e: banco para pago por transferencia'""");
        // FACETIPO is filled on the first run; on a rerun the saved values are restored.
        if (!hasFaceTipo) {
            fillFaceTipo(statement);
        } else {
            try (PreparedStatement restore = prepareStatement(
                    "UPDATE CLIENTES SET FACETIPO=?,FACEBANCO=? WHERE CODIGO=?")) {
                // Saved values are restored one client at a time by CODIGO. For example, saved
                // {'F', 3, 12} sets FACETIPO='F' and FACEBANCO=3 for client 12.
                for (Object[] row : saved) {
                    for (int i = 0; i < row.length; i++) {
                        restore.setObject(i + 1, row[i]);
                    }
                    restore.executeUpdate();
                }
            }
        }
    }

    /**
     * Sets FACETIPO for each client from the DNICIF of the CONTACTOS row with TIPO 'C' and the
     * same CODIGO. The value is F when TaxIdChecker judges it a natural person, otherwise J.
     * Clients without such a contact are not visited. Any update that touches no row raises
     * SQLException, which aborts the upgrade.
     */
    private void fillFaceTipo(Statement statement) throws SQLException {
        try (PreparedStatement update = prepareStatement("UPDATE CLIENTES SET FACETIPO=? WHERE CODIGO=?")) {
            ResultSet clients = statement.executeQuery(
                "SELECT CODIGO,C.DNICIF FROM CLIENTES,CONTACTOS C " +
                "WHERE 'C'=C.TIPO AND CODIGO=C.CODIGO ORDER BY CODIGO");
            while (clients.next()) {
                update.setObject(1, TaxIdChecker.isNaturalPerson(clients.getString("C.DNICIF"))
                    ? "F"
                    : "J");
                update.setObject(2, clients.getObject("CODIGO"));
                if (update.executeUpdate() == 0) {
                    throw new SQLException();
                }
            }
        }
    }

    private void createCliFaceRol(Statement statement) throws SQLException {
        // Returns early when CLIFACEROL already exists, leaving its definition and rows unchanged.
        if (tableExists("CLIFACEROL")) {
            return;
        }
        // Rows are removed along with their client through ON DELETE CASCADE, and each client has
        // at most one row per ROL.
        statement.executeUpdate("""
            CREATE TABLE CLIFACEROL (\
            CLIENTE   INTEGER NOT NULL,\
            ROL       CHAR(2) NOT NULL,\
            CENTRO    CHAR(10) NOT NULL,\
            NOMBRE    CHAR(40) NOT NULL,\
            DOMICILIO CHAR(80) NOT NULL,\
            CPOSTAL   CHAR(8) NOT NULL,\
            POBLACION CHAR(50) NOT NULL,\
            PROVINCIA CHAR(20) NOT NULL,\
            CODPAIS   CHAR(3) NOT NULL,\
            PRIMARY KEY (CLIENTE,ROL),\
            FOREIGN KEY (CLIENTE) REFERENCES CLIENTES ON DELETE CASCADE)""");
        statement.executeUpdate("COMMENT ON CLIFACEROL IS 'Factura-e: centros administrativos'");
    }
}
