/*
 * Creates OPERRFID, which links each OPERARIOS worker to at most one RFID number and each number
 * to at most one worker. The link is removed when its worker is deleted.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class RfidOperatorMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            createRfidTable(s);
        }
    }

    private void createRfidTable(Statement s) throws SQLException {
        s.executeUpdate("CREATE TABLE OPERRFID ("
                + "OPERARIO INTEGER NOT NULL,"
                + "RFID     BIGINT NOT NULL,"
                + "PRIMARY KEY (OPERARIO),"
                + "FOREIGN KEY (OPERARIO) REFERENCES OPERARIOS ON DELETE CASCADE,"
                + "UNIQUE (RFID))");
    }
}
