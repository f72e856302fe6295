/*
 * Sums stock across all warehouses for one item and series in ARTSERALM and reports total units, a
 * box count and the latest non-null entry date as a single row. run reads the item, the series and
 * an optional factor, and computeStock queries and aggregates them. The statement is prepared once
 * and kept until close, and nextRow returns the row once.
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
import lib.util.XDate;

// Servicio para comprobar el nivel de stock de cada articulo/serie,
// y la fecha de su ultima entrada de actividad.

public class StockLevel extends TypedConnection {
  private PreparedStatement levelStmt;
  private boolean pending;
  private final SQLRow row = newRowOf(rowType);
    
  private static final SQLRowType rowType = new SQLRowType();
  
  static {
    rowType.add("STOCKUNI", Types.DECIMAL);
    rowType.add("STOCKCAJ", Types.INTEGER);
    rowType.add("FECHAENT", Types.DATE);
  }

  @Override
  public void run(XArray param) throws SQLException {    
    int paramIndex = 0;
    String articulo = (String) param.get(paramIndex++);
    String serie = (String) param.get(paramIndex++);
    BigDecimal factor = null;
    // The factor is optional, so a two-entry list leaves it null when it is passed on to boxCount.
    if (paramIndex < param.size()) {
      factor = (BigDecimal) param.get(paramIndex++);
    }
    assert paramIndex == param.size();

    computeStock(articulo, serie, factor);
  }
  
  public void computeStock(String articulo, String serie, BigDecimal factor) throws SQLException {  
    if (levelStmt == null) {
      levelStmt = prepareStatement2("SELECT STOCKUNI,STOCKCAJ,FECHAENT FROM ARTSERALM " + 
                                    "ORDER BY ARTICULO,SERIE,ALMACEN INDEX ARTICULO=?,SERIE=?");
    }
    
    levelStmt.setObject(1, articulo);
    levelStmt.setObject(2, serie);
    ResultSet result = levelStmt.executeQuery();
    
    // Totals start at zero, so an item with no ARTSERALM rows reports 0 units and a null entry
    // date.
    BigDecimal unidades = Numbers.ZERO;
    int cajas = 0;
    XDate entrada = null;
    
    while (result.next()) {
      unidades = unidades.add(result.getBigDecimal(1));
      cajas += result.getInt(2);
      XDate fecha = (XDate) result.getObject(3);
      
      // Keeps the latest date and skips nulls. For example, dates of 3 March, null and 1 March
      // leave 3 March.
      if (fecha != null && (entrada == null || entrada.compareTo(fecha) < 0)) {
        entrada = fecha;
      }
    }
    
    row.set("STOCKUNI", unidades);
    // The box count is derived from units, factor and the summed boxes by StockLookup.boxCount.
    row.set("STOCKCAJ", StockLookup.boxCount(unidades, factor, cajas));
    row.set("FECHAENT", entrada);
    // Marks the row for one read through nextRow, and a further computeStock marks it again.
    pending = true;
  }

  @Override
  public SQLRow nextRow() {
    // The local copy lets the flag be cleared before returning, so a second call gets null.
    boolean pending = this.pending;
    this.pending = false;
    return pending ? row : null;
  }

  @Override
  public void close() throws SQLException {
    closeResource(levelStmt);
    levelStmt = null;
  }
}
