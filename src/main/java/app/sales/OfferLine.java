/*
 * Keeps the offer total in COMOFERTAS in step with the lines of COMOFERLIN and records an
 * article's supplier reference in TARIFASPRO. Inserts, updates and deletes read the offer header
 * first. That read yields the supplier and seeds the result row's TOTAL with the stored total.
 * updateOfferTotal then adds each signed line amount both in the database and in that result row.
 * The COPIAR command copies another offer's lines into this one, repricing them from the target
 * supplier's tariffs and inserting each through insertLine, so the same checks and totals apply.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Maintains the offer total after line modifications and stores the
 * supplier reference of each article in TARIFASPRO. It can also copy the
 * lines of another offer.
 */
public class OfferLine extends RecordForm {

  private PreparedStatement insertTariffStmt;
  private PreparedStatement updateTariffStmt;
  private PreparedStatement offerQuery;
  private PreparedStatement offerUpdate;
  private PreparedStatement copyLinesQuery;
  private ArticleRowLoader tariffUpdater;

  @Override
  protected void defineColumns(SQLRowType type) {
    super.defineColumns(type);
    type.add("TOTAL", Types.DECIMAL);
  }

  @Override
  public void handleCommand(XArray args) throws SQLException {
    // COPIAR expects one argument: an XArray holding target year, target number, source year and
    // source number, in that order.
    if ("COPIAR".equals(args.get(0))) {
      assert args.size() == 2;
      copyLines((XArray) args.get(1));
    } else {
      super.handleCommand(args);
    }
  }

  @Override
  public void initKeys() throws SQLException {
    String keys = "ANYO,NUMERO,LINEA";
    bindTable("COMOFERLIN", keys, keys);
  }

  @Override
  public void insertLine() throws SQLException {
    SQLRow line = currentRow();
    Integer year = line.getInteger("ANYO");
    Integer offernum = line.getInteger("NUMERO");
    Integer supplier = findSupplier(year, offernum);
    String article = line.getString("ARTICULO");
    BigDecimal units = line.getBigDecimal("UNIDADES");
    BigDecimal price = line.getBigDecimal("PRECIO");
    BigDecimal discount = line.getBigDecimal("DESCUENTO");
    // An article line must have nonzero units; a text line with no article may have zero.
    assert units.signum() != 0 || article == null;
    // The discount check runs before the line is stored, so a mismatch stops the insert; the
    // tariff sync and total change follow only a completed store.
    checkDiscounts();
    super.insertLine();
    syncTariff(supplier);
    updateOfferTotal(year, offernum,
        ArticlePricing.applyDiscountTotal(units, price, discount));
  }

  @Override
  public void updateLine() throws SQLException {
    SQLRow line = currentRow();
    Integer year = line.getInteger("ANYO");
    Integer offernum = line.getInteger("NUMERO");
    Integer supplier = findSupplier(year, offernum);
    String article = line.getString("ARTICULO");
    BigDecimal units = line.getBigDecimal("UNIDADES");
    BigDecimal price = line.getBigDecimal("PRECIO");
    BigDecimal discount = line.getBigDecimal("DESCUENTO");
    assert units.signum() > 0 || article == null;
    assert units.signum() >= 0;
    SQLRow original = previousRow();
    // The old line amount is taken off before the store and the new one added after, so with an
    // old line total of 50 and a new one of 60 the offer total moves by -50 then +60, net +10.
    updateOfferTotal(year, offernum,
        ArticlePricing.applyDiscountTotal(
            original.getBigDecimal("UNIDADES"),
            original.getBigDecimal("PRECIO"),
            original.getBigDecimal("DESCUENTO")).negate());
    checkDiscounts();
    super.updateLine();
    syncTariff(supplier);
    updateOfferTotal(year, offernum,
        ArticlePricing.applyDiscountTotal(units, price, discount));
  }

  @Override
  public void deleteLine() throws SQLException {
    SQLRow line = previousRow();
    Integer year = line.getInteger("ANYO");
    Integer offernum = line.getInteger("NUMERO");
    BigDecimal units = line.getBigDecimal("UNIDADES");
    BigDecimal price = line.getBigDecimal("PRECIO");
    BigDecimal discount = line.getBigDecimal("DESCUENTO");
    // Called only to seed the result row's TOTAL with the stored total before the negated amount
    // is added to it.
    loadOffer(year, offernum);
    super.deleteLine();
    updateOfferTotal(year, offernum,
        ArticlePricing.applyDiscountTotal(units, price, discount).negate());
  }

  private void updateOfferTotal(Integer year, Integer offernum,
      BigDecimal total) throws SQLException {
    if (offerUpdate == null) {
      // The total is incremented in SQL rather than overwritten, so each call applies a signed
      // delta.
      String sql = "UPDATE COMOFERTAS SET TOTAL=TOTAL+?"
                 + " WHERE ANYO=? AND NUMERO=?";
      offerUpdate = prepareStatement2(sql);
    }
    int i = 1;
    offerUpdate.setObject(i++, total);
    offerUpdate.setObject(i++, year);
    offerUpdate.setObject(i++, offernum);
    if (offerUpdate.executeUpdate() == 0) {
      throw new SQLException("No se ha podido actualizar la oferta.");
    }
    // The result row mirrors the change, so it ends holding the offer's new total.
    resultRow().add("TOTAL", total);
  }

  //***********************
  // Control de descuentos
  //***********************

  private void checkDiscounts() throws SQLException {
    SQLRow line = currentRow();
    BigDecimal dto = line.getBigDecimal("DESCUENTO");
    BigDecimal dto1 = line.getBigDecimal("DTO1");
    BigDecimal dto2 = line.getBigDecimal("DTO2");
    BigDecimal dto3 = line.getBigDecimal("DTO3");
    // compareTo ignores scale, so 10.0 and 10.00 match; any other mismatch with the combined DTO1
    // to DTO3 raises an SQLException without a message.
    if (dto.compareTo(ArticlePricing.combineDiscounts(
        new BigDecimal[] { dto1, dto2, dto3 })) != 0) {
      throw new SQLException();
    }
  }

  //********************************
  // Interconexión con tarifaspro
  //********************************

  private void syncTariff(Integer supplier) throws SQLException {
    String article = currentRow().getString("ARTICULO");
    // The supplier reference comes from the form parameter; without it, or for a text line,
    // TARIFASPRO is left untouched.
    String reference = (String) getParameter();
    if (article == null || reference == null) {
      return;
    }
    if (updateTariffStmt == null) {
      String sql = "UPDATE TARIFASPRO SET REFERENCIA=?"
                 + " WHERE ARTICULO=? AND PROVEEDOR=?";
      updateTariffStmt = prepareStatement2(sql);
    }
    int i = 1;
    updateTariffStmt.setObject(i++, reference);
    updateTariffStmt.setObject(i++, article);
    updateTariffStmt.setObject(i++, supplier);
    // When no tariff row exists for the article and supplier, one is inserted carrying the
    // reference with zero price and discounts and NETO true.
    if (updateTariffStmt.executeUpdate() == 0) {
      if (insertTariffStmt == null) {
        String sql = "INSERT INTO TARIFASPRO (REFERENCIA,ARTICULO,PROVEEDOR,"
            + "PRECIO,DESCUENTO,DTO1,DTO2,DTO3,NETO)"
            + " VALUES (?,?,?,0,0,0,0,0,TRUE)";
        insertTariffStmt = prepareStatement2(sql);
      }
      i = 1;
      insertTariffStmt.setObject(i++, reference);
      insertTariffStmt.setObject(i++, article);
      insertTariffStmt.setObject(i++, supplier);
      insertTariffStmt.executeUpdate();
    }
  }

  //*****************
  // Utilidades
  //*****************

  private Integer findSupplier(Integer offeryear, Integer offernum) throws SQLException {
    return (Integer) loadOffer(offeryear, offernum).getObject("PROVEEDOR");
  }

  private ResultSet loadOffer(Integer year, Integer offernum)
      throws SQLException {
    if (offerQuery == null) {
      String sql = "SELECT EXCLUSIVE PROVEEDOR,CAMBIO,TOTAL FROM COMOFERTAS"
        + " WHERE ANYO=? AND NUMERO=?";
      offerQuery = prepareStatement2(sql);
    }
    offerQuery.setObject(1, year);
    offerQuery.setObject(2, offernum);
    // Executing again closes the statement's previous result set, as JDBC requires; the row is
    // assumed to exist and the returned cursor stays on it.
    ResultSet rs = offerQuery.executeQuery();
    rs.next();
    resultRow().set("TOTAL", rs);
    return rs;
  }

  // *************************
  // Clonación de líneas
  // *************************

  private void copyLines(XArray p) throws SQLException {
    int i = 0;
    Integer targetyear = (Integer) p.get(i++);
    Integer targetnum = (Integer) p.get(i++);
    Integer sourceyear = (Integer) p.get(i++);
    Integer sourcenum = (Integer) p.get(i++);
    if (targetyear.equals(sourceyear) && targetnum.equals(sourcenum)) {
      throw new SQLException("No se puede copiar líneas sobre sí mismo.");
    }
    assert i == p.size();
    initKeys();
    // Currency and supplier are read up front, since each insertLine below re-runs offerQuery
    // through findSupplier, and that closes this result set.
    ResultSet offer = loadOffer(targetyear, targetnum);
    BigDecimal currency = offer.getBigDecimal("CAMBIO");
    Integer supplier = (Integer) offer.getObject("PROVEEDOR");
    if (copyLinesQuery == null) {
      String sql = "SELECT * FROM COMOFERLIN ORDER BY ANYO,NUMERO,LINEA INDEX ANYO=?,NUMERO=?";
      copyLinesQuery = prepareStatement2(sql);
    }
    copyLinesQuery.setObject(1, sourceyear);
    copyLinesQuery.setObject(2, sourcenum);
    ResultSet rs = copyLinesQuery.executeQuery();
    SQLRow line = currentRow();
    while (rs.next()) {
      // Each source row fills the current row, its key is moved to the target offer, and LINEA is
      // cleared so the copy does not keep the source line number.
      line.set(rs);
      line.set("ANYO", targetyear);
      line.set("NUMERO", targetnum);
      line.setNull("LINEA");
      // Repricing happens before insertLine, so the discount check and the added total use the
      // target supplier's tariff values.
      updateTariff(line, supplier, currency);
      insertLine();
    }
  }

  private void updateTariff(SQLRow line, Integer supplier, BigDecimal currency)
      throws SQLException {
    if (tariffUpdater == null) {
      tariffUpdater = new ArticleRowLoader();
      tariffUpdater.copyFrom(this);
    }
    // Looks the article up with "P", the target supplier and the offer's CAMBIO value.
    SQLRow t = tariffUpdater.findArticle(line.getString("ARTICULO"),
        "P", supplier, currency);
    // A line of text (no article) has no tariff: it keeps its price.
    if (t == null) {
      return;
    }
    // The tariff row's price and four discount columns overwrite the copied ones.
    String[] fields = { "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3" };
    for (String f : fields) {
      line.set(f, t);
    }
  }

  //**********
  // Cierre
  //**********

  @Override
  public void close() throws SQLException {
    // Each field is reset to null, so a later call prepares or creates it again.
    super.close();
    closeResource(insertTariffStmt);
    insertTariffStmt = null;
    closeResource(updateTariffStmt);
    updateTariffStmt = null;
    closeResource(offerQuery);
    offerQuery = null;
    closeResource(offerUpdate);
    offerUpdate = null;
    closeResource(copyLinesQuery);
    copyLinesQuery = null;
    closeResource(tariffUpdater);
    tariffUpdater = null;
  }

}
