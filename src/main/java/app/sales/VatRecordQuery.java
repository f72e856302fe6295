package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * IVA_SELECT (year, series, number, contact type): the customs (DUA) record that an input VAT
 * record (IVASOP) refers to, as TRDUANYO, TRDUSERIE and TRDUNUMERO; no row when there is no such
 * VAT record.
 */
public class VatRecordQuery extends TypedConnection {

  private SQLRow row;

  public VatRecordQuery() {
    defineColumns("TRDUANYO INTEGER, TRDUSERIE CHAR, TRDUNUMERO INTEGER");
  }

  @Override
  public void run(XArray args) throws SQLException {
    row = null;
    try (PreparedStatement st = prepareStatement2("SELECT TRDUANYO,TRDUSERIE,TRDUNUMERO FROM IVASOP"
        + " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CONTIP=?")) {
      for (int i = 0; i < 4; i++)
        st.setObject(i + 1, args.get(i));
      try (ResultSet rs = st.executeQuery()) {
        if (rs.next()) {
          row = newRow();
          row.set("TRDUANYO", rs.getObject(1));
          row.set("TRDUSERIE", rs.getObject(2));
          row.set("TRDUNUMERO", rs.getObject(3));
        }
      }
    }
  }

  @Override
  public SQLRow nextRow() {
    SQLRow r = row;
    row = null;
    return r;
  }
}
