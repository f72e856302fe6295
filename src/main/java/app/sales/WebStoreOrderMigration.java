/*
 * Extends web-store ordering: VENPEDIDOS gets an order time and a unique key, PARWEB gets three
 * settings, and CAJASPV gets an order series. VENPEDTPV is then created to link orders to tickets.
 * The four steps run in this order on one shared statement, and an SQLException in any step stops
 * the steps after it.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class WebStoreOrderMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            addOrderHourField(s);
            addWebStoreSettings(s);
            addTerminalSeriesField(s);
            createTerminalOrderTable(s);
        }
    }

    private void addOrderHourField(Statement s) throws SQLException {
        // HPEDIDO is nullable, so existing orders need no value.
        s.executeUpdate("ALTER TABLE VENPEDIDOS ("
                + "ADD 6 HPEDIDO TIME,"
                + "ADD UNIQUE (SERIE,SERVIDO,FPEDIDO,NUMERO))");
    }

    private void addWebStoreSettings(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE PARWEB ("
                + "ADD 18 WEBIVAINCL BIT NOT NULL,"
                + "ADD 19 WEBCOMPRA CHAR NOT NULL,"
                + "ADD 21 ABIERTA BIT NOT NULL)");
        s.executeUpdate("COMMENT ON PARWEB.WEBIVAINCL IS 'IVA incluido en tienda web'");
        s.executeUpdate("COMMENT ON PARWEB.WEBCOMPRA IS 'C:cobro inmediato, P:sólo realizar pedido'");
        s.executeUpdate("COMMENT ON PARWEB.ABIERTA IS 'Tienda abierta'");
        // All three settings are NOT NULL with no default, so existing rows get tax included,
        // WEBCOMPRA 'C' and the store open.
        s.executeUpdate("UPDATE PARWEB SET WEBIVAINCL=TRUE,WEBCOMPRA='C',ABIERTA=TRUE");
    }

    /**
     * PEDSERIE is nullable. A non-null value must match a VENPEDSER row.
     */
    private void addTerminalSeriesField(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE CAJASPV ("
                + "ADD 7 PEDSERIE CHAR(2),"
                + "ADD FOREIGN KEY (PEDSERIE) REFERENCES VENPEDSER)");
    }

    private void createTerminalOrderTable(Statement s) throws SQLException {
        // The order key and TICKET are both unique, so each order has at most one ticket and each
        // ticket at most one order. The link disappears when either side is deleted.
        s.executeUpdate("CREATE TABLE VENPEDTPV ("
                + "ANYO   INTEGER NOT NULL,"
                + "SERIE  CHAR(2) NOT NULL,"
                + "NUMERO INTEGER NOT NULL,"
                + "TICKET INTEGER NOT NULL,"
                + "PRIMARY KEY (ANYO,SERIE,NUMERO),"
                + "FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES VENPEDIDOS ON DELETE CASCADE,"
                + "FOREIGN KEY (TICKET) REFERENCES TICKETS ON DELETE CASCADE,"
                + "UNIQUE (TICKET))");
        s.executeUpdate("COMMENT ON VENPEDTPV IS 'Relación 1:1 de pedidos servidos mediante tickets'");
    }
}
