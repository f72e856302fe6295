/*
 * Decides whether an article can be sold from stock. hasStock treats a null article, or one
 * without stock control, as available; otherwise warehouse stock minus the units still pending on
 * unserved order lines must be positive. run wraps that answer in a one-column row for nextRow,
 * while other classes call hasStock directly. Statements are prepared on first use, and the stock
 * statement is rebuilt when switching between one warehouse and all warehouses.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Finds out whether an article has stock available.
 */
public class StockCheck extends TypedConnection {
  private PreparedStatement articleStatement;
  private PreparedStatement stockStatement;
  private PreparedStatement pendingStatement;
  private boolean hasWarehouse;

  private boolean ready;
  private final SQLRow result = newRowOf(rowType);

  private static final SQLRowType rowType;
  static {
    rowType = new SQLRowType();
    rowType.add("STOCK", Types.BIT);
  }

  @Override
  public void run(XArray request) throws SQLException {
    int i = 0;
    final String article = (String)request.get(i++);
    final Integer warehouse = (Integer)request.get(i++);
    assert i == request.size();

    result.set("STOCK", hasStock(article, warehouse));
    ready = true;
  }

  public boolean hasStock(String article, Integer warehouse) throws SQLException {
    return
      article == null || isUnlimited(article) ||
      hasEnoughStock(article, warehouse);
  }

  // Articles without stock control, or not checked for the web, always count as available
  private boolean isUnlimited(String article) throws SQLException {
    if (articleStatement == null)
      articleStatement = prepareStatement2("SELECT PSTOCKN,WSTOCK FROM ARTICULOS WHERE CODIGO=?");

    articleStatement.setObject(1, article);
    ResultSet resultSet = articleStatement.executeQuery();
    // An article that does not exist has no stock
    if (!resultSet.next()) return false;
    // A null PSTOCKN or a false WSTOCK marks the article as unlimited; ready and result are also
    // updated here.
    ready = resultSet.getObject("PSTOCKN") == null || !resultSet.getBoolean("WSTOCK");
    if (ready) result.set("STOCK", true);
    return ready;
  }

  private boolean hasEnoughStock(String article, Integer warehouse) throws SQLException {
    BigDecimal total = sumWarehouseStock(article, warehouse);
    // The result must be strictly positive: a stock of 10 with 10 pending gives 0, which counts as
    // no stock, while 7 pending leaves 3, which counts as available.
    return total.subtract(sumPendingUnits(article)).signum() > 0;
  }

  private BigDecimal sumWarehouseStock(String article, Integer warehouse) throws SQLException {
    // The statement text depends on whether a warehouse is given
    boolean hasCondition = warehouse != null;
    // The SQL text and the parameter count differ between the two modes, so a cached statement
    // from the other mode is closed and prepared again.
    if (hasWarehouse != hasCondition) {
      closeResource(stockStatement);
      stockStatement = null;
      hasWarehouse = hasCondition;
    }

    if (stockStatement == null) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT STOCKUNI FROM ARTICALM ");
      // Without a warehouse, all ARTICALM rows of the article are summed across every warehouse.
      if (warehouse == null)
        query.append("ORDER BY ARTICULO,ALMACEN INDEX ARTICULO=?");
      else query.append("WHERE ARTICULO=? AND ALMACEN=?");
      stockStatement = prepareStatement2(query.toString());
    }

    stockStatement.setObject(1, article);
    if (warehouse != null) stockStatement.setObject(2, warehouse);
    final ResultSet resultSet = stockStatement.executeQuery();
    // When no rows match, the sum stays at zero.
    BigDecimal total = Numbers.ZERO;
    while (resultSet.next()) total = total.add(resultSet.getBigDecimal(1));
    return total;
  }

  private BigDecimal sumPendingUnits(String article) throws SQLException {
    if (pendingStatement == null) {
      // Each unserved line adds its ordered units minus its served and cancelled units.
      pendingStatement = prepareStatement2("SELECT UNIDADES-UNISERVIDO-UNIANULADO "+
      "FROM VENPEDLIN ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA "+
      "INDEX SERVIDO=FALSE,ARTICULO=?");
    }
    pendingStatement.setObject(1, article);
    final ResultSet resultSet = pendingStatement.executeQuery();
    BigDecimal total = Numbers.ZERO;
    while (resultSet.next()) total = total.add(resultSet.getBigDecimal(1));
    return total;
  }

  @Override
  public SQLRow nextRow() {
    // Returns the row once for each time ready is set, then null.
    boolean result = ready;
    ready = false;
    return result ? this.result : null;
  }

  @Override
  public void close() throws SQLException {
    closeResource(articleStatement); articleStatement = null;
    closeResource(stockStatement); stockStatement = null;
    closeResource(pendingStatement); pendingStatement = null;
  }
}
