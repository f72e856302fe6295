/*
 * Migration step that creates the PVCANJES table, keyed by CODIGO and unique on year, series,
 * number and code, then adds the CANJEADO column to TICKETS. It also comments both on the
 * database.
 */
package app.sales;

import java.sql.SQLException;

/** Crea PVCANJES, las facturas por las que se canjean tickets, y el enlace TICKETS.CANJEADO. */
public class CanjeSchemaUpgrade extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      s.executeUpdate("CREATE TABLE PVCANJES ("
          + "CODIGO INTEGER NOT NULL,"
          + "ANYO   INTEGER NOT NULL,"
          + "SERIE  CHAR(2) NOT NULL,"
          + "NUMERO INTEGER NOT NULL,"
          + "PRIMARY KEY (CODIGO),"
          + "UNIQUE (ANYO,SERIE,NUMERO,CODIGO))");
      s.executeUpdate("COMMENT ON PVCANJES IS 'Canjes de tickets por factura'");
      // PVCANJES must already exist here because the new foreign key refers to it; CANJEADO is
      // nullable, so existing tickets are left unlinked.
      s.executeUpdate("ALTER TABLE TICKETS (ADD CANJEADO INTEGER,"
          + "ADD FOREIGN KEY (CANJEADO) REFERENCES PVCANJES)");
      s.executeUpdate("COMMENT ON TICKETS.CANJEADO IS 'Canje por factura del ticket'");
    }
  }
}
