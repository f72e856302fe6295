/*
 * Adds retention support: a general-conditions text on PARWEB, the RETBASE, RETPOR and RETIMP
 * amounts and a currency on PRESUPUESTOS, and the matching captions on budget forms. For
 * PRESUPUESTOS the columns are added first, then each existing budget is rewritten row by row with
 * zero retention and its client's currency.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddRetencionColumnsMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      addCondicionesColumn(s);
      addRetencionToPresupuestos(s);
      addRetencionToForPresup(s);
    }
  }

  private final void addCondicionesColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE PARWEB (ADD 38 CONDICIONES LONG CHAR)");
    s.executeUpdate("COMMENT ON PARWEB.CONDICIONES IS 'Condiciones generales'");
  }

  private final void addRetencionToPresupuestos(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE PRESUPUESTOS (" +
      "ADD 35 RETBASE DECIMAL(2) NOT NULL," +
      "ADD 36 RETPOR  DECIMAL(2) NOT NULL," +
      "ADD 37 RETIMP  DECIMAL(2) NOT NULL," +
      "ADD 38 MONEDA  INTEGER NOT NULL," +
      "ADD FOREIGN KEY (MONEDA) REFERENCES MONEDAS)");

    s.executeUpdate("COMMENT ON PRESUPUESTOS.RETBASE IS 'Base retención'");
    s.executeUpdate("COMMENT ON PRESUPUESTOS.RETPOR IS 'Porcentaje retención'");
    s.executeUpdate("COMMENT ON PRESUPUESTOS.RETIMP IS 'Importe retención'");

    // The update is keyed by ANYO, SERIE and NUMERO, so each call changes one budget; the key
    // parameters are bound in that order after MONEDA.
    try (var us = prepareStatement("UPDATE PRESUPUESTOS SET " +
        "RETBASE=0," +
        "RETPOR=0," +
        "RETIMP=0," +
        "MONEDA=? WHERE " +
        "ANYO=? AND " +
        "SERIE=? AND " +
        "NUMERO=?")) {
      // The join with CLIENTES gives each budget its client's MONEDA; a budget whose CLIENTE
      // matches no client code is not visited by this loop.
      var rs = s.executeQuery("SELECT " +
          "ANYO," +
          "SERIE," +
          "NUMERO," +
          "C.MONEDA FROM " +
          "PRESUPUESTOS,CLIENTES C WHERE " +
          "CLIENTE=C.CODIGO ORDER BY " +
          "ANYO," +
          "SERIE," +
          "NUMERO");
      while (rs.next()) {
        Object moneda = rs.getObject("C.MONEDA");
        // field counts the parameter index from 1, so a budget of year 2020, series A, number 7
        // whose client has currency 3 binds 3, 2020, A, 7.
        int field = 1;
        // Budgets whose client has no currency get currency 1
        us.setObject(field++, moneda == null ? Integer.valueOf(1) : moneda);
        us.setObject(field++, rs.getObject("ANYO"));
        us.setObject(field++, rs.getObject("SERIE"));
        us.setObject(field++, rs.getObject("NUMERO"));
        // An update that touches no row means the key read above matched no budget, and the
        // migration stops with an SQLException.
        if (us.executeUpdate() == 0)
          throw new SQLException();
      }
    }
  }

  private final void addRetencionToForPresup(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE FORPRESUP (" +
        "ADD 35 RETBASE CHAR(30) NOT NULL," +
        "ADD 36 RETPOR  CHAR(30) NOT NULL," +
        "ADD 37 RETIMP  CHAR(30) NOT NULL," +
        "ADD 38 TOTPAG  CHAR(30) NOT NULL)");
    // Existing forms get the Spanish captions for the four new columns.
    s.executeUpdate("UPDATE FORPRESUP SET RETBASE='Base retención'," +
        "RETPOR='% Ret',RETIMP='Importe retención'," +
        "TOTPAG='Total a pagar'");
  }
}
