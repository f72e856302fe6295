/*
 * Prepares sales invoices for TicketBAI cancellations: each invoice's HORA is copied into
 * IVAREP.HORAREG before HORA is dropped from VENFACTURAS, a TBAINUL table is created for
 * cancelled-invoice records, and PARVENTAS gets a cancellation URL column. The copy must run
 * before the drop, since the drop removes the data it reads.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddTicketBaiCancelationMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      copyHoraToRegistro(s);
      createTbaiAnuladoTable(s);
      addTbaiBajaColumn(s);
    }
  }

  private final void copyHoraToRegistro(Statement s) throws SQLException {
    try (var us = prepareStatement("UPDATE IVAREP SET HORAREG=? WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
      // The select lists HORA first and then the key, matching the update's parameter order, so
      // column i is bound to parameter i.
      var rs = s.executeQuery("SELECT HORA,ANYO,SERIE,NUMERO FROM VENFACTURAS");
      while (rs.next()) {
        for (int i = 1; i <= 4; i++)
          us.setObject(i, rs.getObject(i));
        // The update count is not checked, so an invoice with no IVAREP row is passed over without
        // error.
        us.executeUpdate();
      }
      s.executeUpdate("ALTER TABLE VENFACTURAS (DROP HORA)");
    }
  }

  private final void createTbaiAnuladoTable(Statement s) throws SQLException {
    // Each cancelled-invoice record is keyed by invoice, must also exist in IVANUL, is deleted
    // along with its VENFACTURAS invoice, and links to the TBAIENV send it belongs to.
    s.executeUpdate("CREATE TABLE TBAINUL (" +
        "ANYO   INTEGER NOT NULL," +
        "SERIE  CHAR(2) NOT NULL," +
        "NUMERO INTEGER NOT NULL," +
        "ENVIO  INTEGER NOT NULL," +
        "XMLENV LONG BINARY NOT NULL," +
        "XMLRES LONG BINARY NOT NULL," +
        "PRIMARY KEY (ANYO,SERIE,NUMERO)," +
        "FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVANUL," +
        "FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES VENFACTURAS ON DELETE CASCADE," +
        "FOREIGN KEY (ENVIO) REFERENCES TBAIENV," +
        "UNIQUE (ENVIO,ANYO,SERIE,NUMERO))");
    s.executeUpdate("COMMENT ON TBAINUL IS 'Registro TicketBAI de facturas anuladas'");
  }

  private final void addTbaiBajaColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE PARVENTAS (ADD 22 TBAIBAJA LONG CHAR)");
    s.executeUpdate("COMMENT ON PARVENTAS.TBAIBAJA IS 'TicketBAI: URL anulación'");
  }
}
