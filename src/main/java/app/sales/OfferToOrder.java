/*
 * Turns an offer in COMOFERTAS into a purchase order and maintains offers as master rows. The
 * PEDIDO command reads the offer and inserts an order header in COMPEDIDOS. It copies either all
 * offer lines or only the chosen ones into COMPEDLIN, then stamps the offer with the new order's
 * year, series and number and returns that number in PEDNUMERO. Updates may change the supplier
 * only to one with the same currency. Deleting an offer also deletes its lines and attached files.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Inserta pedido con líneas de oferta y actualiza ésta con el número del
 * pedido.
 */
public class OfferToOrder extends RecordForm {

  private PreparedStatement currencyQuery;
  private PreparedStatement deleteLinesStmt;
  private PreparedStatement offerQuery;
  private PreparedStatement updateOfferStmt;
  private PreparedStatement offerLinesQuery;
  private BlobFileTable listLoader;
  private PurchaseOrderHeader orderHeaderWriter;
  private PurchaseOrderLine orderLineWriter;

  @Override
  public void handleCommand(XArray args) throws SQLException {
    // PEDIDO expects one XArray argument holding offer year, offer number, the selected line
    // numbers, order year, series and issue date, in that order.
    if ("PEDIDO".equals((String) args.get(0))) {
      assert args.size() == 2;
      initKeys();
      createOrder((XArray) args.get(1));
    } else {
      super.handleCommand(args);
    }
  }

  @Override
  public void initKeys() throws SQLException {
    bindMasterTable("COMOFERTAS", "ANYO,NUMERO", true);
  }

  @Override
  protected void defineColumns(SQLRowType t) {
    super.defineColumns(t);
    t.add("PEDNUMERO", Types.INTEGER);
  }

  //**************
  //Modificación
  //**************

  @Override
  public void updateLine() throws SQLException {
    super.updateLine();
    checkSupplier();
  }

  private void checkSupplier() throws SQLException {
    Integer supplier = currentRow().getInteger("PROVEEDOR");
    // The same supplier passes without any query; a different one passes only when both have equal
    // MONEDA, e.g. suppliers 7 and 9 both with currency 1.
    Integer oldsupplier = previousRow().getInteger("PROVEEDOR");
    if (!supplier.equals(oldsupplier)
        && !currencyOf(supplier).equals(currencyOf(oldsupplier))) {
      throw new SQLException(
          "No se puede cambiar el proveedor porque"
          + " el anterior no tiene la misma moneda."
          );
    }
  }

  private Integer currencyOf(Integer supplier) throws SQLException {
    if (currencyQuery == null) {
      String sql = "SELECT MONEDA FROM PROVEEDORES WHERE CODIGO=?";
      currencyQuery = prepareStatement2(sql);
    }
    currencyQuery.setObject(1, supplier);
    ResultSet rs = currencyQuery.executeQuery();
    // The supplier row is assumed to exist.
    rs.next();
    return (Integer) rs.getObject("MONEDA");
  }

  //**********
  //Borrado
  //**********

  @Override
  public void deleteLine() throws SQLException {
    SQLRow line = previousRow();
    Integer year = line.getInteger("ANYO");
    Integer offernum = line.getInteger("NUMERO");
    // Lines are removed first, then the header's files are collected using the stored key, then
    // the header is deleted and its files removed.
    deleteOfferLines(year, offernum);
    List files = loadOfferLines(year, offernum);
    super.deleteLine();
    listLoader.deleteFiles(files);
  }

  private void deleteOfferLines(Integer year, Integer offernum)
      throws SQLException {
    if (deleteLinesStmt == null) {
      String sql = "DELETE FROM COMOFERLIN WHERE ANYO=? AND NUMERO=?";
      deleteLinesStmt = prepareStatement2(sql);
    }
    deleteLinesStmt.setObject(1, year);
    deleteLinesStmt.setObject(2, offernum);
    deleteLinesStmt.executeUpdate();
  }

  private List loadOfferLines(Integer year, Integer offernum)
      throws SQLException {
    if (listLoader == null) {
      listLoader = new BlobFileTable();
      listLoader.copyFrom(this);
    }
    return listLoader.removeMatching(getTableName(), getKeyColumns(),
        new Object[] { year, offernum });
  }

  //*******************************************
  //Anexion con la tabla de cabeceras de pedido
  //*******************************************

  private void createOrder(XArray p) throws SQLException {
    // Starts from a clean state: every cached statement and writer is released, so queryOfferLines
    // builds its SQL afresh for this command.
    close();
    Iterator it = p.iterator();
    Integer offeryear = (Integer) it.next();
    Integer offernum = (Integer) it.next();
    XArray selectedLines = (XArray) it.next();
    Integer orderyear = (Integer) it.next();
    String serie = (String) it.next();
    XDate issued = (XDate) it.next();
    assert !it.hasNext();
    ResultSet offer = loadOffer(offeryear, offernum);
    Integer ordernum = insertOrderHeader(offer, orderyear, serie, issued);
    // An empty selection copies every offer line in LINEA order; otherwise each listed line number
    // is fetched alone and is assumed to exist.
    if (selectedLines.isEmpty()) {
      // queryOfferLines fixes its SQL on the first call of a command, so within one command every
      // call passes either null or a line number, never both.
      ResultSet rs = queryOfferLines(offeryear, offernum, null);
      while (rs.next()) {
        insertOrderLine(rs, orderyear, serie, ordernum);
      }
    } else {
      for (Object line : selectedLines) {
        ResultSet rs = queryOfferLines(offeryear, offernum, line);
        rs.next();
        insertOrderLine(rs, orderyear, serie, ordernum);
      }
    }
    // The offer result set is still on its row here, since no call after loadOffer has re-run
    // offerQuery.
    markOfferOrdered(offer, orderyear, serie, ordernum);
    // The new order number goes back to the caller through the PEDNUMERO column of the result row.
    resultRow().set("PEDNUMERO", ordernum);
    setChanged(true);
  }

  private ResultSet loadOffer(Integer offeryear, Integer offernum)
      throws SQLException {
    if (offerQuery == null) {
      String sql = "SELECT * FROM COMOFERTAS WHERE ANYO=? AND NUMERO=?";
      offerQuery = prepareStatement2(sql);
    }
    offerQuery.setObject(1, offeryear);
    offerQuery.setObject(2, offernum);
    ResultSet rs = offerQuery.executeQuery();
    rs.next();
    return rs;
  }

  private ResultSet queryOfferLines(Integer offeryear, Integer offernum,
      Object line) throws SQLException {
    if (offerLinesQuery == null) {
      StringBuilder s = new StringBuilder();
      s.append("SELECT * FROM COMOFERLIN ");
      // The shape chosen here holds until close resets the statement: null yields the ordered scan
      // of all lines, anything else the single-line lookup.
      if (line == null) {
        s.append("ORDER BY ANYO,NUMERO,LINEA INDEX ANYO=?,NUMERO=?");
      } else {
        s.append("WHERE ANYO=? AND NUMERO=? AND LINEA=?");
      }
      offerLinesQuery = prepareStatement2(s.toString());
    }
    int i = 1;
    offerLinesQuery.setObject(i++, offeryear);
    offerLinesQuery.setObject(i++, offernum);
    if (line != null) {
      offerLinesQuery.setObject(i++, line);
    }
    return offerLinesQuery.executeQuery();
  }

  private Integer insertOrderHeader(ResultSet offer, Integer orderyear,
      String serie, XDate issued) throws SQLException {
    if (orderHeaderWriter == null) {
      orderHeaderWriter = new PurchaseOrderHeader();
      orderHeaderWriter.copyFrom(this);
    }
    orderHeaderWriter.reloadLines("COMPEDIDOS");
    SQLRow line = orderHeaderWriter.currentRow();
    line.set("ANYO", orderyear);
    line.set("SERIE", serie);
    // NUMERO is left null here and read back from the row after insertLine.
    line.setNull("NUMERO");
    line.set("SERVIDO", false);
    // Passing the offer result set takes the like-named column from the offer row; the order
    // totals start at zero.
    line.set("PROVEEDOR", offer);
    line.set("FPEDIDO", issued);
    line.set("REFERENCIA", offer);
    line.set("FORMAPAGO", offer);
    line.set("DTOCOM", offer);
    line.set("DTOESP", offer);
    line.set("DTOPPAG", offer);
    line.set("TPORTES", offer);
    line.set("CAMBIO", offer);
    line.set("TOTPEDIDO", Numbers.ZERO);
    line.set("TOTPENDIENTE", Numbers.ZERO);
    line.set("TOTSERVIDO", Numbers.ZERO);
    line.set("TOTANULADO", Numbers.ZERO);
    line.set("OBSERV", offer);
    line.set("OBSINT", offer);
    orderHeaderWriter.insertLine();
    return line.getInteger("NUMERO");
  }

  private void insertOrderLine(ResultSet offer, Integer orderyear,
      String orderserie, Integer ordernum) throws SQLException {
    offer.getString("ARTICULO");
    if (orderLineWriter == null) {
      orderLineWriter = new PurchaseOrderLine();
      orderLineWriter.copyFrom(this);
    }
    orderLineWriter.reloadLines("COMPEDLIN");
    SQLRow line = orderLineWriter.currentRow();
    line.set("ANYO", orderyear);
    line.set("SERIE", orderserie);
    line.set("NUMERO", ordernum);
    // Each order line gets a cleared LINEA and zero served and cancelled units, and copies the
    // article, price, discount and tax columns from the offer line.
    line.setNull("LINEA");
    line.set("SERVIDO", false);
    line.set("ARTICULO", offer);
    line.set("NOMBRE", offer);
    line.set("UNIDADES", offer);
    line.set("PRECIO", offer);
    line.set("DESCUENTO", offer);
    line.set("DTO1", offer);
    line.set("DTO2", offer);
    line.set("DTO3", offer);
    line.set("NETO", offer);
    line.set("TIPOIVA", offer);
    line.set("UNISERVIDO", Numbers.ZERO);
    line.set("UNIANULADO", Numbers.ZERO);
    line.set("OBSERV", offer);
    line.set("OBSINT", offer);
    orderLineWriter.insertLine();
  }

  private void markOfferOrdered(ResultSet offer, Integer orderyear,
      String orderserie, Integer ordernum) throws SQLException {
    String situation = offer.getString("SITUACION");
    // Situation "0" becomes "1"; any other situation is written back unchanged along with the
    // order's key.
    if ("0".equals(situation)) {
      situation = "1";
    }
    if (updateOfferStmt == null) {
      String sql =
          "UPDATE COMOFERTAS SET SITUACION=?,PEDANYO=?,PEDSERIE=?,PEDNUMERO=?"
          + " WHERE ANYO=? AND NUMERO=?";
      updateOfferStmt = prepareStatement2(sql);
    }
    int i = 1;
    updateOfferStmt.setObject(i++, situation);
    updateOfferStmt.setObject(i++, orderyear);
    updateOfferStmt.setObject(i++, orderserie);
    updateOfferStmt.setObject(i++, ordernum);
    updateOfferStmt.setObject(i++, offer.getObject("ANYO"));
    updateOfferStmt.setObject(i++, offer.getObject("NUMERO"));
    // A missing offer row raises an SQLException with no message.
    if (updateOfferStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  @Override
  public void close() throws SQLException {
    super.close();
    closeResource(currencyQuery);
    currencyQuery = null;
    closeResource(offerQuery);
    offerQuery = null;
    closeResource(updateOfferStmt);
    updateOfferStmt = null;
    closeResource(offerLinesQuery);
    offerLinesQuery = null;
    closeResource(deleteLinesStmt);
    deleteLinesStmt = null;
    closeResource(listLoader);
    listLoader = null;
    closeResource(orderHeaderWriter);
    orderHeaderWriter = null;
    closeResource(orderLineWriter);
    orderLineWriter = null;
  }

}
