/*
 * Adds a TRDUDAT flag to IVASOP and a TRDUDAT account column to PARIVA, comments each one and
 * fills existing rows. IVASOP rows get FALSE, and PARIVA rows get an account code looked up in
 * CUENTAS.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AddTrdudatColumn extends BaseUpgrade {
    @Override
    public void apply() throws SQLException {
        try (Statement statement = createStatement()) {
            statement.executeUpdate("ALTER TABLE IVASOP (ADD 53 TRDUDAT BIT NOT NULL)");
            statement.executeUpdate(
                "COMMENT ON IVASOP.TRDUDAT IS 'Pago DUA directo a la Agencia Tributaria'");
            statement.executeUpdate("UPDATE IVASOP SET TRDUDAT=FALSE");
            statement.executeUpdate("""
                ALTER TABLE PARIVA (ADD 9 TRDUDAT CHAR(10) NOT NULL,ADD FOREIGN KEY (TRDUDAT) \
                REFERENCES CUENTAS)""");
            statement.executeUpdate("COMMENT ON PARIVA.TRDUDAT IS " +
                "'Pago DUA directo a la Agencia Tributaria'");
            // The account code is looked up on a separate Statement before this update runs, and
            // is spliced into the SQL text.
            statement.executeUpdate("UPDATE PARIVA SET TRDUDAT='" + findAccountCode("475") + "'");
        }
    }

    /**
     * Returns the first CUENTAS code at the level given by PARCONT.NIVMOV (row CODIGO=1) that
     * sorts after minCode as a string. For example, with minCode "475" a code "4751" qualifies.
     */
    private String findAccountCode(String minCode) throws SQLException {
        try (Statement statement = createStatement()) {
            statement.setFetchSize(1);
            ResultSet resultSet = statement.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
            resultSet.next();
            int level = resultSet.getInt(1);
            resultSet = statement.executeQuery("SELECT CODIGO FROM CUENTAS " +
                "ORDER BY NIVEL,CODIGO INDEX NIVEL=" + level + ",CODIGO>'" + minCode + "'");
            resultSet.next();
            return resultSet.getString(1);
        }
    }
}
