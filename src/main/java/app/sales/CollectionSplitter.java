/*
 * Splits one collection row in COBROS in two. It reads the row by its code, inserts a copy under
 * the next free code that holds the given fraction as IMPORTE, and then lowers the original's
 * IMPORTE by that fraction.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * COBRO_FRACCIONAR (collection, fraction): splits a collection (COBROS) in two. The collection
 * keeps its amount less the fraction, and a copy of it with the next code holds the fraction.
 */
public class CollectionSplitter extends ConnectionBase {

  @Override
  public void run(XArray args) throws SQLException {
    Object code = args.get(0);
    BigDecimal fraction = (BigDecimal) args.get(1);
    // The whole row is read so the copy repeats every column except the two it changes.
    try (PreparedStatement st = prepareStatement2("SELECT * FROM COBROS WHERE CODIGO=?")) {
      st.setObject(1, code);
      try (ResultSet rs = st.executeQuery()) {
        // When no row has the code, nothing is inserted or updated.
        if (!rs.next())
          throw new SQLException("No existe el cobro " + code + ".");
        int n = rs.getMetaData().getColumnCount();
        String[] columns = new String[n];
        for (int i = 0; i < n; i++)
          columns[i] = rs.getMetaData().getColumnLabel(i + 1);
        try (PreparedStatement insert = prepareInsert("COBROS", columns)) {
          // CODIGO comes from AsientoReverser.nextCode over MAX(CODIGO), IMPORTE is the fraction,
          // and every other column is copied from the original row.
          for (int i = 0; i < n; i++)
            insert.setObject(i + 1, columns[i].equalsIgnoreCase("CODIGO")
                ? AsientoReverser.nextCode(getConnection(), "SELECT MAX(CODIGO) FROM COBROS")
                : columns[i].equalsIgnoreCase("IMPORTE") ? fraction : rs.getObject(i + 1));
          insert.executeUpdate();
        }
      }
    }
    // Runs after the copy is inserted: an amount of 100 split by 30 leaves 70 here and 30 in the
    // copy.
    try (PreparedStatement st = prepareStatement2("UPDATE COBROS SET IMPORTE=IMPORTE-? WHERE CODIGO=?")) {
      st.setObject(1, fraction);
      st.setObject(2, code);
      st.executeUpdate();
    }
  }
}
