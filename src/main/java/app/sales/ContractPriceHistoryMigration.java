/*
 * Creates CTOSLINANT to hold earlier prices per contract line and date, and these rows cascade
 * away with their CTOSLIN line. It then replaces the plain index on COMALBLIN with a unique
 * constraint over a wider key.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ContractPriceHistoryMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            s.executeUpdate("CREATE TABLE CTOSLINANT ("
                    + "CONTRATO  INTEGER NOT NULL,"
                    + "LINEA     INTEGER NOT NULL,"
                    + "FECHA     DATE NOT NULL,"
                    + "PRECIO    DECIMAL NOT NULL,"
                    + "PRIMARY KEY (CONTRATO,LINEA,FECHA),"
                    + "FOREIGN KEY (CONTRATO,LINEA) REFERENCES CTOSLIN ON DELETE CASCADE)");
            s.executeUpdate("COMMENT ON CTOSLINANT IS 'Precios anteriores'");
            // Because NUMERO and LINEA are part of the key, several rows may share PROVEEDOR,
            // ARTICULO and FECHA as long as NUMERO or LINEA differ.
            s.executeUpdate("ALTER TABLE COMALBLIN ("
                    + "DROP INDEX (PROVEEDOR,ARTICULO,FECHA),"
                    + "ADD UNIQUE (PROVEEDOR,ARTICULO,FECHA,NUMERO,LINEA))");
        }
    }
}
