/*
 * Adds columns to several tables in one migration: a nullable FORPRESUP reference on clients, a
 * mail-signature text on representatives, an expiry label and flag on transfer forms, and a
 * barcode label and flag on both order and budget forms. apply opens one statement, passes it
 * through each helper in turn and closes it when the try block ends.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddBarcodeAndPedidoColumnsMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      addFacturaPresupColumn(s);
      addRepresentanteMailColumn(s);
      addCaducidadColumns(s);

      // The two numbers are the positions given to CBARRAS and XCBARRAS in each table, so each
      // form table gets its own pair.
      addBarcodeColumns(s, "FORVENPED", 23, 57);
      addBarcodeColumns(s, "FORPRESUP", 19, 51);
    }
  }

  private final void addFacturaPresupColumn(Statement s) throws SQLException {
    s.executeUpdate(
        "ALTER TABLE CLIENTES (ADD 83 FORPRESUP INTEGER," +
          "ADD FOREIGN KEY (FORPRESUP) REFERENCES FORPRESUP ON DELETE SET NULL)");
  }

  private final void addRepresentanteMailColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE REPRESENTANTES (ADD 12 MAILFIRMA LONG CHAR)");
    s.executeUpdate("COMMENT ON REPRESENTANTES.MAILFIRMA IS 'Texto de la firma en el e-mail'");
  }

  private final void addCaducidadColumns(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE FORTRASPASOS (ADD 9  CADUCIDAD CHAR(30) NOT NULL," +
      "ADD 20 XCADUCIDAD BIT NOT NULL)");
    s.executeUpdate("UPDATE FORTRASPASOS SET CADUCIDAD='Caducidad',XCADUCIDAD=FALSE");
  }

  private final void addBarcodeColumns(Statement s, String forTable, int position, int xPosition) throws SQLException {
    s.executeUpdate("ALTER TABLE " + forTable + " (ADD " + xPosition + " XCBARRAS BIT NOT NULL,ADD " +
      position + " CBARRAS CHAR(30) NOT NULL)");
    // Fills every existing row with the caption 'Código barras' and the flag cleared, so the new
    // NOT NULL columns hold a value.
    s.executeUpdate("UPDATE " + forTable + " SET CBARRAS='Código barras',XCBARRAS=FALSE");
  }
}
