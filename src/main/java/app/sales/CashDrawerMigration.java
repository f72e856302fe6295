/*
 * Drops the FAX and XFAX columns from FORPRESUP, then adds a required ABRIRCAJON flag to CAJASPV.
 * Both changes run in that order on one shared statement.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CashDrawerMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            dropFaxFields(s);
            addCashDrawerField(s);
        }
    }

    private void dropFaxFields(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE FORPRESUP (DROP FAX,DROP XFAX)");
    }

    private void addCashDrawerField(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE CAJASPV (ADD 18 ABRIRCAJON BIT NOT NULL)");
        s.executeUpdate("COMMENT ON CAJASPV.ABRIRCAJON IS 'Abrir cajón portamonedas'");
        // ABRIRCAJON is NOT NULL with no default, so each existing row copies its own PRNDIRECTO
        // value into it.
        s.executeUpdate("UPDATE CAJASPV SET ABRIRCAJON=PRNDIRECTO");
    }
}
