/*
 * Adds a required NOMBRE and CARRITO to PARWEB with column comments. Neither column has a default,
 * so each existing row is filled with the name 'TIENDA' and CARRITO on.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class WebStoreLinkMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            s.executeUpdate("ALTER TABLE PARWEB ("
                    + "ADD 2  NOMBRE CHAR(20) NOT NULL,"
                    + "ADD 21 CARRITO BIT NOT NULL)");
            s.executeUpdate("COMMENT ON PARWEB.NOMBRE IS 'Nombre del enlace a la tienda'");
            s.executeUpdate("COMMENT ON PARWEB.CARRITO IS 'Ver carrito sin usuario conectado'");
            s.executeUpdate("UPDATE PARWEB SET NOMBRE='TIENDA',CARRITO=TRUE");
        }
    }
}
