package app.sales;

import data.jdbc.ConnectionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Finds the next free number of a table under a key: the last column of the list is the number,
 * the columns before it are the key whose values are given.
 */
public class NextNumberFinder extends ConnectionBase {

  /**
   * @param exclusive whether the rows read are locked until the end of the transaction
   * @param table table name
   * @param columns key columns followed by the number column, comma separated
   * @param keyValues values of the key columns
   * @return the highest number under the key plus one, or 1 when there is none
   */
  public Integer nextNumber(boolean exclusive, String table, String columns, XArray keyValues)
      throws SQLException {
    String[] names = columns.split(",");
    String number = names[names.length - 1];
    StringBuilder sql = new StringBuilder("SELECT ");
    if (exclusive)
      sql.append("EXCLUSIVE ");
    sql.append(number).append(" FROM ").append(table).append(" ORDER BY ");
    for (int i = 0; i < names.length - 1; i++)
      sql.append(names[i]).append(',');
    sql.append(number).append(" DESC");
    for (int i = 0; i < names.length - 1; i++)
      sql.append(i == 0 ? " INDEX " : ",").append(names[i]).append("=?");
    try (PreparedStatement st = prepareStatement2(sql.toString())) {
      st.setFetchSize(1);
      for (int i = 0; i < names.length - 1; i++)
        st.setObject(i + 1, keyValues.get(i));
      try (ResultSet rs = st.executeQuery()) {
        return rs.next() ? rs.getInt(1) + 1 : 1;
      }
    }
  }
}
