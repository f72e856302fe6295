/*
 * Keeps an order's total in COMANDAS in step with each line change on COMANLIN. Each of
 * insertLine, updateLine and deleteLine first reads the order's stored TOTAL into the result row
 * through loadTotal. It then adds the line's signed amount through saveTotal, which writes the sum
 * back, and only after that lets the base class store the line change.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Keeps the order total in COMANDAS in step with the lines that are
 * inserted, modified or deleted.
 */
public class ComandaRowLoader extends RecordForm {

  /**
   * Prepared on first use and reused; close releases it and resets it to null so the next use
   * prepares it again.
   */
  private PreparedStatement totalQuery;
  private PreparedStatement totalUpdate;

  @Override
  protected void defineColumns(SQLRowType type) {
    super.defineColumns(type);
    type.add("TOTAL", Types.DECIMAL);
  }

  @Override
  public void initKeys() throws SQLException {
    String keys = "ALMACEN,ZONA,MESA,LINEA";
    bindTable("COMANLIN", keys, keys);
  }

  @Override
  public void insertLine() throws SQLException {
    SQLRow line = currentRow();
    loadTotal(line);
    saveTotal(line, lineAmount(line));
    super.insertLine();
  }

  @Override
  public void updateLine() throws SQLException {
    SQLRow line = currentRow();
    loadTotal(line);
    // Only the difference is added: a new line of 3 × 2.00 = 6.00 against an old one of 2 × 2.00 =
    // 4.00 adds 2.00 to the total.
    saveTotal(line, lineAmount(line).subtract(lineAmount(previousRow())));
    super.updateLine();
  }

  @Override
  public void deleteLine() throws SQLException {
    // The deleted line's values come from previousRow, and its amount is subtracted.
    SQLRow line = previousRow();
    loadTotal(line);
    saveTotal(line, lineAmount(line).negate());
    super.deleteLine();
  }

  private void loadTotal(SQLRow line) throws SQLException {
    if (totalQuery == null) {
      String sql =
          "SELECT EXCLUSIVE TOTAL FROM COMANDAS"
          + " WHERE ALMACEN=? AND ZONA=? AND MESA=?";
      totalQuery = prepareStatement2(sql);
    }
    int i = 1;
    totalQuery.setObject(i++, line.get("ALMACEN"));
    totalQuery.setObject(i++, line.get("ZONA"));
    totalQuery.setObject(i++, line.get("MESA"));
    ResultSet rs = totalQuery.executeQuery();
    // Assumes the order row exists; the result row's TOTAL takes the value read here and saveTotal
    // adds to it.
    rs.next();
    resultRow().set("TOTAL", rs);
  }

  private void saveTotal(SQLRow line, BigDecimal amount) throws SQLException {
    SQLRow order = resultRow();
    order.add("TOTAL", amount);
    if (totalUpdate == null) {
      String sql =
          "UPDATE COMANDAS SET TOTAL=?"
          + " WHERE ALMACEN=? AND ZONA=? AND MESA=?";
      totalUpdate = prepareStatement2(sql);
    }
    int i = 1;
    totalUpdate.setObject(i++, order.get("TOTAL"));
    totalUpdate.setObject(i++, line.get("ALMACEN"));
    totalUpdate.setObject(i++, line.get("ZONA"));
    totalUpdate.setObject(i++, line.get("MESA"));
    if (totalUpdate.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  //**************
  // Utilidades
  //**************

  private BigDecimal lineAmount(SQLRow line) {
    // Units times price, rounded half up to two decimals, so 3 × 2.335 = 7.005 becomes 7.01.
    return BigDecimal.valueOf(line.getInt("UNIDADES"))
      .multiply(line.getBigDecimal("PRECIO"))
      .setScale(2, RoundingMode.HALF_UP);
  }

  //***********
  // Cierre
  //***********

  @Override
  public void close() throws SQLException {
    super.close();
    closeResource(totalQuery);
    totalQuery = null;
    closeResource(totalUpdate);
    totalUpdate = null;
  }

}
