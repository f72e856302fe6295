/*
 * Creates OPERHORAS for per-worker time entries holding start and end times, coordinates and
 * notes. It then gives OPERARIOS a password column and a web flag. Both steps share one statement,
 * and the table is built first.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class HourTrackingMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            createHourTable(s);
            addWorkerWebFields(s);
        }
    }

    /**
     * An entry is keyed by worker, date and start time, so a worker may have several entries in a
     * day but never two with the same start. HORAFIN and the other end fields are nullable, so a
     * row can be stored with only its start data. Entries are deleted along with their worker.
     */
    private void createHourTable(Statement s) throws SQLException {
        s.executeUpdate("CREATE TABLE OPERHORAS ("
                + "OPERARIO INTEGER NOT NULL,"
                + "FECHA    DATE NOT NULL,"
                + "HORAINI  TIME NOT NULL,"
                + "HORAFIN  TIME,"
                + "LATINI   DECIMAL,"
                + "LATFIN   DECIMAL,"
                + "LONINI   DECIMAL,"
                + "LONFIN   DECIMAL,"
                + "OBSINI   LONG CHAR,"
                + "OBSFIN   LONG CHAR,"
                + "PRIMARY KEY (OPERARIO,FECHA,HORAINI),"
                + "FOREIGN KEY (OPERARIO) REFERENCES OPERARIOS ON DELETE CASCADE"
                + ")");
        s.executeUpdate("COMMENT ON OPERHORAS.LATINI IS 'Latitud inicio'");
        s.executeUpdate("COMMENT ON OPERHORAS.LATFIN IS 'Latitud fin'");
        s.executeUpdate("COMMENT ON OPERHORAS.LONINI IS 'Longitud inicio'");
        s.executeUpdate("COMMENT ON OPERHORAS.LONFIN IS 'Longitud fin'");
    }

    private void addWorkerWebFields(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE OPERARIOS ("
                + "ADD 8 HORAPASS LONG BINARY,"
                + "ADD 9 HORAWEB BIT NOT NULL)");
        s.executeUpdate("COMMENT ON OPERARIOS.HORAPASS IS 'Contraseña para fichar'");
        s.executeUpdate("COMMENT ON OPERARIOS.HORAWEB IS 'Permitir fichar por Internet'");
        // HORAWEB is NOT NULL with no default, so existing workers get false. HORAPASS stays null.
        s.executeUpdate("UPDATE OPERARIOS SET HORAWEB=FALSE");
    }
}
