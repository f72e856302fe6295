/*
 * Reports whether a given item appears on any COMPEDIDOS order linked to a given document (year,
 * series, number), as a single row with the boolean column PEDIDO. run resets the row to false and
 * marks it pending. It then walks the orders whose PRESANYO, PRESSERIE and PRESNUMERO match and
 * probes COMPEDLIN for a line with that item on each one, stopping at the first hit. Both
 * statements are prepared on first use and kept until close. nextRow hands out the row once per
 * run.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class OrderFlag extends TypedConnection {
  private PreparedStatement orderStmt;
  private PreparedStatement lineStmt;
  private boolean pending;
  /**
   * The static rowType is already filled when this initialiser runs, because static initialisation
   * finishes before any instance is created.
   */
  private final SQLRow row = newRowOf(rowType);
    
  private static final SQLRowType rowType = new SQLRowType();
  
  static {
    rowType.add("PEDIDO", Types.BIT);
  }

  @Override
  public void run(XArray param) throws SQLException {
    int paramIndex = 0;
    Integer anyo = (Integer) param.get(paramIndex++);
    String serie = (String) param.get(paramIndex++);
    Integer numero = (Integer) param.get(paramIndex++);
    String articulo = (String) param.get(paramIndex++);
    // Exactly four parameters are expected: year, series, number and item.
    assert paramIndex == param.size();
    
    row.set("PEDIDO", false);
    // These are set before the null check, so a call with no item still yields one row with PEDIDO
    // false.
    pending = true;
    
    if (articulo == null) {
      return;
    }
    
    ResultSet result = queryOrders(anyo, serie, numero);
    while (result.next()) {
      if (hasLine(result, articulo)) {
        row.set("PEDIDO", true);
        // The first matching order decides the answer, and the remaining orders are not probed.
        break;
      }
    }
  }
  
  private ResultSet queryOrders(Integer anyo, 
                                String serie,
                                Integer numero) throws SQLException {
    if (orderStmt == null) {
      orderStmt = prepareStatement2("SELECT ANYO,SERIE,NUMERO FROM COMPEDIDOS " +
                                    "ORDER BY PRESANYO,PRESSERIE,PRESNUMERO," + 
                                             "ANYO,SERIE,NUMERO " +
                                    "INDEX PRESANYO=?,PRESSERIE=?,PRESNUMERO=?");
    }
    
    int paramIndex = 1;
    orderStmt.setObject(paramIndex++, anyo);
    orderStmt.setObject(paramIndex++, serie);
    orderStmt.setObject(paramIndex++, numero);
    return orderStmt.executeQuery();
  }
  
  private boolean hasLine(ResultSet order, String articulo) throws SQLException {
    if (lineStmt == null) {
      lineStmt = prepareStatement2("SELECT ARTICULO FROM COMPEDLIN " +
                                   "ORDER BY ANYO,SERIE,NUMERO,ARTICULO,LINEA " + 
                                   "INDEX ANYO=?,SERIE=?,NUMERO=?,ARTICULO=?");
      // Only the existence of a line matters, so a single fetched row is enough.
      lineStmt.setFetchSize(1);
    }
    
    int paramIndex = 1;
    lineStmt.setObject(paramIndex++, order.getObject("ANYO"));
    lineStmt.setObject(paramIndex++, order.getObject("SERIE"));
    lineStmt.setObject(paramIndex++, order.getObject("NUMERO"));
    lineStmt.setObject(paramIndex++, articulo);
    // True when at least one COMPEDLIN row has the order's keys and this item.
    return lineStmt.executeQuery().next();
  }

  @Override
  public SQLRow nextRow() {
    // Returns the row on the first call after run and null on later calls, so a reader sees
    // exactly one row per run.
    boolean pending = this.pending;
    this.pending = false;
    return pending ? row : null;
  }

  @Override
  public void close() throws SQLException {
    closeResource(orderStmt);
    orderStmt = null;
    closeResource(lineStmt);
    lineStmt = null;
  }
}
