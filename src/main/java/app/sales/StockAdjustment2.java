/*
 * Brings the recorded stock of an item, with an optional series, in a warehouse on a date to
 * target unit and box counts by writing the difference as an adjustment line. apply first locks
 * tables through StockMovementWriter and reads current stock through StockLookup, then subtracts
 * that stock from the target. adjust then either merges the difference into an existing AJUSLIN
 * line with the same keys or inserts a new one, and adds an AJUSTES header for the warehouse and
 * date when none exists. Helpers and statements are created on first use, receive this
 * connection's settings through copyFrom, and are released by close.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class StockAdjustment2  extends ConnectionBase  {
  private PreparedStatement insertAdjustmentStmt;
  private PreparedStatement updateAdjustmentStmt;
  private PreparedStatement deleteAdjustmentStmt;
  private PreparedStatement queryLineStmt;
  
  private StockLookup stockLookup;
  private StockMovementWriter writer;
  private StockAdjustment adjustment;
  private String articulo;
  private String artSerie;
  private Integer almacen;
  private Integer tipo;
  private XDate fecha;
  private BigDecimal unidades;
  private int cajas;

  @Override
  public void run(XArray param) throws SQLException {
    final Iterator iterator = param.iterator();
    
    final String articulo = (String) iterator.next();
    final Object obj2 = iterator.next();
    final String artSerie;
    final Integer almacen;
    // When the second parameter is an Integer, no series was given and that value is already the
    // warehouse, so the list holds five entries instead of six.
    if (obj2 instanceof Integer) {
      artSerie = null;
      almacen = (Integer) obj2;
    }
    else {
      artSerie = (String) obj2;
      almacen = (Integer) iterator.next();
    }
    final XDate fecha = (XDate) iterator.next();
    final BigDecimal unidades = (BigDecimal) iterator.next();    
    final int cajas = (Integer) iterator.next();
    assert !iterator.hasNext();

    // run always records adjustments with type 1.
    apply(articulo, artSerie, almacen, fecha, 1, unidades, cajas);
  }
  
  public void apply(String articulo, 
                    String artSerie,
                    Integer almacen,
                    XDate fecha,
                    Integer tipo,
                    BigDecimal unidades,
                    int cajas) throws SQLException {
    this.articulo = articulo;
    this.artSerie = artSerie;
    this.almacen = almacen;
    this.fecha = fecha;
    this.tipo = tipo;
    // Locking comes first, ahead of the stock read and the writes that use it.
    prepareTracker();
    computeDifference(unidades, cajas);
    adjust();
  }
  
  private void computeDifference(BigDecimal unidades, int cajas) throws SQLException {
    if (stockLookup == null) {
      stockLookup = new StockLookup();
      stockLookup.copyFrom(this);        
    }
    
    stockLookup.addSerieStock(articulo, artSerie, almacen, fecha);
    // The row from the lookup is read right after addSerieStock, which queues it for this one
    // item, series, warehouse and date.
    SQLRow row = stockLookup.nextRow();
    BigDecimal unidadesStock = row.getBigDecimal("STOCKUNI");
    int cajasStock = row.getInt("STOCKCAJ");
    
    // Stores target minus current stock. For example, a target of 10 units with 7 in stock gives
    // 3, and a target of 5 gives -2.
    this.unidades = unidades.subtract(unidadesStock);
    this.cajas = cajas - cajasStock;
  }
  
  private void adjust() throws SQLException {
    // Aqui podemos borrar los ajustes (cabeceras y lineas) si resultan nulos.
    
    if (unidades.signum() != 0 || cajas != 0) {
      // The update's row count shows whether an AJUSTES header exists for this warehouse and date.
      // When none does, a header and a fresh line are inserted.
      if (updateAdjustment()) {
        ResultSet result = queryLine();
        // An existing line with the same keys absorbs the difference, so no second line is added.
        if (result.next()) {
          applyLine(result);
        } 
        else {
          insertLine();
        }
      }
      else {
        insertAdjustment();
        insertLine();
      }
    }
  }

  private boolean updateAdjustment() throws SQLException {
    if (updateAdjustmentStmt == null) {
      updateAdjustmentStmt = prepareStatement2("UPDATE AJUSTES WHERE ALMACEN=? AND FECHA=?");
    }
    
    updateAdjustmentStmt.setObject(1, almacen);
    updateAdjustmentStmt.setObject(2, fecha);
    return updateAdjustmentStmt.executeUpdate() > 0;
  }

  private ResultSet queryLine() throws SQLException {
    if (queryLineStmt == null) {
      queryLineStmt = prepareStatement2("SELECT EXCLUSIVE * FROM AJUSLIN " +
                                        "ORDER BY ALMACEN,FECHA,ARTICULO,ARTSERIE,TIPO,LINEA " + 
                                        "INDEX ALMACEN=?,FECHA=?,ARTICULO=?,ARTSERIE=?,TIPO=?");
      // Only the first matching line is used, so fetching one row is enough.
      queryLineStmt.setFetchSize(1);
    }
    
    int paramIndex = 1;
    queryLineStmt.setObject(paramIndex++, almacen);
    queryLineStmt.setObject(paramIndex++, fecha);
    queryLineStmt.setObject(paramIndex++, articulo);
    queryLineStmt.setObject(paramIndex++, artSerie);
    queryLineStmt.setObject(paramIndex++, tipo);
    return queryLineStmt.executeQuery();    
  }

  private void applyLine(ResultSet lineResult) throws SQLException {
    // The line's stored amounts are added to the new difference. For example, a line holding 4
    // units plus a difference of -4 gives 0, and 4 plus 3 gives 7.
    unidades = unidades.add(lineResult.getBigDecimal("UNIDADES"));
    cajas += lineResult.getInt("CAJAS");
    // Only when both units and boxes reach zero is the line deleted and the header delete
    // attempted. Otherwise the line is rewritten with the new totals.
    boolean adjustmentRemoved = (unidades.signum() == 0) && (cajas == 0);
    
    if (adjustment == null) {
      adjustment = new StockAdjustment();
      adjustment.copyFrom(this);
    }
    adjustment.defineKeys();
    final SQLRow rowOif = adjustment.previousRow();
    // newRow is copied from this previous row below, so columns not set there keep their stored
    // values.
    rowOif.set(lineResult);      
    
    if (adjustmentRemoved) {
      adjustment.deleteRecord();

      if (deleteAdjustmentStmt == null) {
        deleteAdjustmentStmt = prepareStatement2("DELETE FROM AJUSTES WHERE ALMACEN=? AND FECHA=?");
      }
      deleteAdjustmentStmt.setObject(1, almacen);
      deleteAdjustmentStmt.setObject(2, fecha);
      try {
        deleteAdjustmentStmt.executeUpdate();
      }
      catch (SQLException e) {
        // Si la cabecera no se puede borrar, se deja como esta.
      }
    }
    else {
      final SQLRow rowNew = adjustment.newRow();
      rowNew.set(rowOif);
      rowNew.set("ARTICULO", articulo);
      rowNew.set("ARTSERIE", artSerie);
      rowNew.set("TIPO", tipo);
      rowNew.set("UNIDADES", unidades);
      rowNew.set("CAJAS", cajas);
      adjustment.updateRecord();
    }
  }

  private void insertAdjustment() throws SQLException {
    if (insertAdjustmentStmt == null) {
      insertAdjustmentStmt = prepareStatement2("INSERT INTO AJUSTES (ALMACEN,FECHA) VALUES (?,?)");
    }
    
    insertAdjustmentStmt.setObject(1, almacen);
    insertAdjustmentStmt.setObject(2, fecha);
    insertAdjustmentStmt.executeUpdate();
  }
  
  /**
   * Runs both after a new header is inserted and when the header exists without a matching line.
   * In both cases unidades and cajas hold the difference from current stock.
   */
  private void insertLine() throws SQLException {
    if (adjustment == null) {
      adjustment = new StockAdjustment();
      adjustment.copyFrom(this);
    }
    
    adjustment.defineKeys();
    final SQLRow row = adjustment.newRow();
    row.set("ALMACEN", almacen);
    row.set("FECHA", fecha);
    row.set("ARTICULO", articulo);
    row.set("ARTSERIE", artSerie);
    row.set("TIPO", tipo);
    row.set("UNIDADES", unidades);
    row.set("CAJAS", cajas);
    adjustment.insertRecord();
  }
  
  private void prepareTracker() throws SQLException {
    if (writer == null) {
      writer = new StockMovementWriter();
      writer.copyFrom(this);
    }
    writer.lockTables();
  }

  @Override
  public void close() throws SQLException {
    closeResource(insertAdjustmentStmt);
    insertAdjustmentStmt = null;
    closeResource(updateAdjustmentStmt);
    updateAdjustmentStmt = null;
    closeResource(deleteAdjustmentStmt);
    deleteAdjustmentStmt = null;
    closeResource(queryLineStmt);
    queryLineStmt = null;
    // The helpers are closed along with the statements, because they were set up from this
    // connection by copyFrom.
    closeResource(stockLookup);
    closeResource(writer);
    closeResource(adjustment);
  }
}
