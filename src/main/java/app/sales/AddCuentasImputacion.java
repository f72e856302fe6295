/*
 * Upgrade step that alters CUENTAS and APUNTES. CUENTAS gains an IMPUTACION column that references
 * IMPUTACIONES. The APUNTES index on (IMPUTACION,FECHA) is replaced by one that starts with
 * CUENTA.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddCuentasImputacion extends BaseUpgrade {
    @Override
    public void apply() throws SQLException {
        // Both alterations share one Statement, which is closed when apply returns or throws.
        try (Statement statement = createStatement()) {
            alterCuentas(statement);
            alterApuntes(statement);
        }
    }

    private void alterCuentas(Statement statement) throws SQLException {
        statement.executeUpdate("""
            ALTER TABLE CUENTAS (\
            ADD 2 IMPUTACION CHAR(4),\
            ADD FOREIGN KEY (IMPUTACION) REFERENCES IMPUTACIONES,\
            ADD UNIQUE (IMPUTACION,CODIGO))""");
    }

    private void alterApuntes(Statement statement) throws SQLException {
        statement.executeUpdate("""
            ALTER TABLE APUNTES (\
            DROP INDEX (IMPUTACION,FECHA),\
            ADD  INDEX (CUENTA,IMPUTACION,FECHA))""");
    }
}
