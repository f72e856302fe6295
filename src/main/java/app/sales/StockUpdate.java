/*
 * Sets an article's stock in a warehouse at a date, optionally for one serie. run reads six
 * positional parameters and registers the article or article-serie key in a temporary table,
 * locking the stock tables on first use. It then loads the article row, checks the serie against
 * the article's serie type, derives the box count and hands the result to a StockAdjustment2.
 * Statements and the adjuster are created lazily and kept until close.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Establece las existencias reales de un art&iacute;culo,
 * con serie opcional, en un almac&eacute;n.
 */
public class StockUpdate extends ConnectionBase {

  private PreparedStatement keyStatement;
  private PreparedStatement articleStatement;
  private StockAdjustment2 stockUpdater;


  @Override
  public void run(final XArray params)
    throws SQLException
  {
    final Iterator iterator = params.iterator();
    final String article = (String) iterator.next();
    final String serie = (String) iterator.next();
    final Integer warehouse = (Integer) iterator.next();
    final XDate date = XDate.get(iterator.next());
    final Integer boxCount = (Integer) iterator.next();
    final BigDecimal unitCount = (BigDecimal) iterator.next();
    assert !iterator.hasNext();

    // The article row must be read before checkSerie and computeBoxes, which both read from its
    // ResultSet.
    lockAndInsertKey(article, serie);
    final ResultSet rs = queryArticle(article);
    checkSerie(article, serie, rs);
    updateStock(
      article, serie, warehouse, date,
      computeBoxes(boxCount, unitCount, rs), unitCount);
  }


  private void lockAndInsertKey(final String article, final String serie)
    throws SQLException
  {
    if (keyStatement == null) {
      // Runs only on first use: creates the temporary key table and takes exclusive locks on the
      // seven stock tables.
      try (final Statement stmt = createStatement2()) {
        stmt.executeUpdate(
          "CREATE TABLE #ARTICULOS (" +
          "CLAVE CHAR(30) NOT NULL,PRIMARY KEY (CLAVE))");
        final String[] tables = {
          "ARTICULOS", "ARTICALM", "ARTICACUM", "ARTSERIES",
          "ARTSERALM", "AJUSTES", "AJUSLIN" };
        for (int i = 0; i < tables.length; ++i) {
          stmt.executeUpdate("LOCK TABLE "+tables[i]+" IN EXCLUSIVE MODE");
        }
      }
      keyStatement = prepareInsert("#ARTICULOS", new String[] {"CLAVE"});
    }

    // The key is the article alone, or the article plus the serie, with '|' between them only when
    // the article is shorter than 15 characters: "A1" and "S" give "A1|S".
    if (serie == null) {
      keyStatement.setObject(1, article);
    }
    else {
      final StringBuilder key = new StringBuilder();
      key.append(article);
      if (key.length() < 15) key.append('|');
      key.append(serie);
      keyStatement.setObject(1, key.toString());
    }
    // CLAVE is the primary key, so inserting the same key again while the table exists is
    // rejected.
    keyStatement.executeUpdate();
  }


  private ResultSet queryArticle(final String article)
    throws SQLException
  {
    if (articleStatement == null) {
      articleStatement = prepareStatement2(
        "SELECT UNICAJA,SERTIP FROM ARTICULOS WHERE CODIGO=?");
    }

    articleStatement.setObject(1, article);

    final ResultSet rs = articleStatement.executeQuery();
    if (!rs.next()) {
      throw new SQLException("El artículo "+article+" no existe.");
    }

    // Returned positioned on the article row; callers must read it before queryArticle runs again,
    // because re-executing the statement closes it.
    return rs;
  }


  private void checkSerie(
    final String article, final String serie, final ResultSet rs)
    throws SQLException
  {
    // A null SERTIP means the article has no serie control; a serie must be given exactly when
    // SERTIP is set.
    final Integer serieType = (Integer) rs.getObject("SERTIP");
    if (serieType == null) {
      if (serie != null) {
        throw new SQLException(
          "El artículo "+article+
          " no tiene control por series,\n"+
          " por tanto, no se puede indicar una serie.");
      }
    }
    else if (serie == null) {
      throw new SQLException(
        "El artículo "+article+
        " tiene control por series,\n"+
        " por tanto, hay que indicar una serie.");
    }
  }


  private Integer computeBoxes(
    Integer boxes, BigDecimal units, final ResultSet rs)
    throws SQLException
  {
    if (boxes == null) boxes = 0;
    if (units == null) units = Numbers.ZERO;

    BigDecimal unitsPerBox = rs.getBigDecimal("UNICAJA");
    // With a positive UNICAJA, boxes are derived from units rounding half up: 25 units at 10 per
    // box give 3. Otherwise the given box count, or 0, is kept.
    if (unitsPerBox != null && unitsPerBox.signum() > 0) {
      boxes = StockLookup.boxCount(units, unitsPerBox, boxes);
    }

    return boxes;
  }


  private void updateStock(
    final String article, final String serie,
    final Integer warehouse, final XDate date,
    final Integer boxes, final BigDecimal units)
    throws SQLException
  {
    // The adjuster is created once, copied from this object, and released by close.
    if (stockUpdater == null) {
      stockUpdater = new StockAdjustment2();
      stockUpdater.copyFrom(this);
    }
    stockUpdater.apply(article, serie, warehouse, date, 1, units, boxes);
  }


  @Override
  public void close()
    throws SQLException
  {
    closeResource(keyStatement);
    keyStatement = null;
    closeResource(articleStatement);
    articleStatement = null;
    closeResource(stockUpdater);
  }

}
