/*
 * Sets PCOSTE to one given value on the rows of a caller-named table that match a key value and an
 * optional FECHA range. A query selects the key columns of the matching rows, and an UPDATE keyed
 * on those same columns runs once per selected row. Both statements come from the same split key
 * list, so their columns line up.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Sets the cost price (PCOSTE) of the rows of a table matching a key value within a date range.
 */
public class ArticleCostUpdate extends ConnectionBase {

  private PreparedStatement historyQuery;
  private PreparedStatement costUpdate;

  @Override
  public void run(XArray in) throws SQLException {

    /* Parameter In:
    array:XArray
    tabla:String
    clave:String
    vos:Object
    desde:XDate
    hasta:XDate
    pcoste:BigDecimal
     */

    Iterator<?> it = in.iterator();
    String tabla = (String) it.next();
    String clave = (String) it.next();
    Object vos = it.next();
    XDate desde = XDate.get(it.next());
    XDate hasta = XDate.get(it.next());
    BigDecimal pcoste = (BigDecimal) it.next();
    assert !it.hasNext();

    // Releases any statements left from a previous call, since both fields are reassigned below.
    close();
    selectHistory(tabla, clave, vos, desde, hasta);
    prepareCostUpdate(tabla, clave, pcoste);
    applyCosts();
  }

  /**
   * The split key list is read by position: element 0 is the column matched to vos, element 1 must
   * be FECHA, and elements 2 onward are the columns selected. For example, fields A,FECHA,B,C with
   * both dates give SELECT B,C FROM t ORDER BY A,FECHA INDEX A=?,FECHA>?,FECHA<?.
   */
  private void selectHistory(String tabla, String clave, Object vos, XDate desde, XDate hasta)
      throws SQLException {

    String[] fields = splitList(clave);
    checkIdentifiers(tabla, fields);
    assert fields[1].equals("FECHA");
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT " + fields[2]);
    for (int col = 3; col < fields.length; ++col) {
      sql.append("," + fields[col]);
    }

    sql.append(" FROM " + tabla + " ");
    sql.append("ORDER BY " + fields[0] + ",FECHA ");
    sql.append("INDEX " + fields[0] + "=?");
    if (desde != null) {
      sql.append(",FECHA>?");
    }
    if (hasta != null) {
      sql.append(",FECHA<?");
    }
    int index = 1;
    historyQuery = prepareStatement2(sql.toString());
    // Placeholders are numbered in the order the conditions were appended. Both date bounds are
    // exclusive, and each is left out when null.
    historyQuery.setObject(index++, vos);
    if (desde != null) {
      historyQuery.setObject(index++, desde);
    }
    if (hasta != null) {
      historyQuery.setObject(index++, hasta);
    }
  }

  private void prepareCostUpdate(String tabla, String clave, BigDecimal pcoste)
      throws SQLException {

    String[] fields = splitList(clave);
    checkIdentifiers(tabla, fields);
    assert fields[1].equals("FECHA");
    StringBuilder sql = new StringBuilder();
    sql.append("UPDATE " + tabla + " SET PCOSTE=? ");
    sql.append("WHERE " + fields[2] + "=?");
    for (int col = 3; col < fields.length; ++col) {
      sql.append(" AND " + fields[col] + "=?");
    }
    costUpdate = prepareStatement2(sql.toString());
    // PCOSTE is bound once here, while placeholders 2 onward are refilled for each row in
    // applyCosts.
    costUpdate.setObject(1, pcoste);
  }

  private void applyCosts() throws SQLException {
    try (ResultSet rs = historyQuery.executeQuery()) {

      int cols = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        for (int col = 1; col <= cols; ++col) {
          // Result column col goes to update placeholder col + 1, so the selected columns must
          // match the WHERE columns in number and order.
          costUpdate.setObject(col + 1, rs.getObject(col));
        }
        // A selected row that matches nothing in the update aborts the run with an exception.
        if (costUpdate.executeUpdate() == 0) {
          throw new SQLException();
        }
      }
    }
  }

  private static void checkIdentifiers(String tabla, String[] fields) throws SQLException {
    checkIdentifier(tabla);
    for (String field : fields) {
      checkIdentifier(field);
    }
  }

  /**
   * Accepts only non-empty names made of letters, digits, underscores and dots, because names are
   * concatenated into the SQL text. A_1 passes, while A-1 or null throws.
   */
  private static void checkIdentifier(String name) throws SQLException {
    boolean valid = name != null && !name.isEmpty();
    for (int i = 0; valid && i < name.length(); ++i) {
      char c = name.charAt(i);
      valid = Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }
    if (!valid) {
      throw new SQLException("Identificador no válido: " + name);
    }
  }

  @Override
  public void close() throws SQLException {
    closeResource(historyQuery);
    historyQuery = null;
    closeResource(costUpdate);
    costUpdate = null;
  }
}
