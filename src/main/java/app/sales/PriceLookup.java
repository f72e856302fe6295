/*
 * Checks that the given size and color exist for a serie type, then, when the suppliers flag is
 * set, loads a price into a one-column PRECIO row. The price comes either from the newest
 * COMALBLIN line for the article and serie key, or from ARTSERIES. run resets the state, nextRow
 * hands the row out once, and close releases the statements.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Rutinas para consultar el precio de un art&iacute;culo con serie,
 * comprobando antes que existan la talla y el color indicados.
 */
public class PriceLookup extends TypedConnection {

  /**
   * Each statement is prepared on first use and reused across calls to run; close nulls them so
   * they are prepared again afterwards.
   */
  private PreparedStatement sizeStatement;
  private PreparedStatement colorStatement;
  private PreparedStatement serieStatement;
  private PreparedStatement priceStatement;
  /**
   * Set only when a price query returns a row; nextRow reads and clears it, so the row is handed
   * out at most once per run.
   */
  private boolean priceFound;
  private SQLRow resultRow = newRowOf(resultRowType);


  @Override
  public void run(final XArray params) throws SQLException {
    // Parameters are positional: old-price flag, article, serie type, suppliers flag, size, color;
    // the assert expects exactly six.
    final Iterator iterator = params.iterator();
    final boolean fromOldPrice = (Boolean) iterator.next();
    final String article = (String) iterator.next();
    final Integer serieType = (Integer) iterator.next();
    final boolean effectSuppliers = (Boolean) iterator.next();
    final String size = (String) iterator.next();
    final String color = (String) iterator.next();
    assert !iterator.hasNext();

    // Reset before the checks, so a failed size or color check, or a skipped lookup, leaves
    // nextRow returning null.
    priceFound = false;
    resultRow.setNull("PRECIO");

    checkSize(serieType, size);
    checkColor(serieType, color);

    if (effectSuppliers) {
      if (fromOldPrice) {
        loadPriceByArticle(article, size, color);
      }
      else {
        loadPriceBySerie(article, size, color);
      }
    }
  }


  private void checkSize(final Integer serieType, final String size)
    throws SQLException
  {
    // A null size skips the check; a code not found for the given serie type raises SQLException
    // before any price query.
    if (size == null) return;

    if (sizeStatement == null) {
      sizeStatement = prepareStatement2(
        "SELECT CODIGO FROM ARTTALLAS WHERE SERTIP=? AND CODIGO=?");
    }
    sizeStatement.setObject(1, serieType);
    sizeStatement.setObject(2, size);
    final ResultSet rs = sizeStatement.executeQuery();
    if (!rs.next()) throw new SQLException("No existe la talla: "+size);
  }


  private void checkColor(final Integer serieType, final String color)
    throws SQLException
  {
    if (color == null) return;

    if (colorStatement == null) {
      colorStatement = prepareStatement2(
        "SELECT CODIGO FROM ARTCOLORES WHERE SERTIP=? AND CODIGO=?");
    }
    colorStatement.setObject(1, serieType);
    colorStatement.setObject(2, color);
    final ResultSet rs = colorStatement.executeQuery();
    if (!rs.next()) throw new SQLException("No existe el color: "+color);
  }


  private void loadPriceByArticle(
    final String article, final String size, final String color)
    throws SQLException
  {
    if (priceStatement == null) {
      priceStatement = prepareStatement2(
        "SELECT PRECIO FROM COMALBLIN ORDER BY ARTICULO DESC,"+
        "ARTSERIE DESC,FECHA DESC INDEX ARTICULO=?,ARTSERIE=?");
      // Only the first row is read; with FECHA descending for the bound article and serie key, it
      // is the most recent line.
      priceStatement.setFetchSize(1);
    }

    priceStatement.setObject(1, article);
    priceStatement.setObject(2, joinSerieKey(size, color));

    final ResultSet rs = priceStatement.executeQuery();
    if (rs.next()) {
      resultRow.set("PRECIO", rs.getObject(1));
      priceFound = true;
    }
  }


  private void loadPriceBySerie(
    final String article, final String size,
    final String color)
    throws SQLException
  {
    if (serieStatement == null) {
      serieStatement = prepareStatement2(
        "SELECT PVENTA FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?");
    }
    serieStatement.setObject(1, article);
    serieStatement.setObject(2, joinSerieKey(size, color));

    final ResultSet rs = serieStatement.executeQuery();
    if (rs.next()) {
      resultRow.set("PRECIO", rs.getObject(1));
      priceFound = true;
    }
  }


  private String joinSerieKey(String size, String color) {
    // Uses whichever parts are present: size "M" and color "RED" give "M-RED", size "M" alone
    // gives "M", and both null give null.
    return size == null ? color : color == null ? size : size+"-"+color;
  }


  @Override
  public SQLRow nextRow() {
    final boolean hasResult = priceFound;
    priceFound = false;
    return hasResult ? resultRow : null;
  }


  @Override
  public void close()
    throws SQLException
  {
    closeResource(sizeStatement);
    sizeStatement = null;
    closeResource(colorStatement);
    colorStatement = null;
    closeResource(serieStatement);
    serieStatement = null;
    closeResource(priceStatement);
    priceStatement = null;
  }


  /**
   * Although declared after resultRow, this static field and the block below run at class
   * initialization, before any instance builds its row.
   */
  private static final SQLRowType resultRowType = new SQLRowType();


  static {
    resultRowType.add("PRECIO", Types.DECIMAL);
  }

}
