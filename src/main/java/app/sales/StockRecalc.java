package app.sales;

import data.jdbc.ConnectionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Rutinas para actualizar los diferentes saldos de los art&iacute;culos existentes.
 */
public class StockRecalc extends ConnectionBase {

  /**
   * Sentencia SQL para recorrer todos los art&iacute;culos.
   */
  private PreparedStatement articleStatement;

  /**
   * Apuntador sobre el objeto encargado de actualizar los stocks.
   */
  private StockAdjustment2 stockUpdater;


  /**
   * Ejecuta la rutina de actualizaci&oacute;n.
   * @param params Almac&eacute;n, fecha, rango de art&iacute;culos y familia.
   * @throws SQLException Si ocurre alg&uacute;n error.
   */
  @Override
  public void run(final XArray params)
    throws SQLException
  {
    final Iterator iterator = params.iterator();

    // Parámetros de la operación.
    final Integer warehouse = (Integer) iterator.next();
    final XDate date = (XDate) iterator.next();
    // Rango de códigos de artículos.
    final String minCode = (String) iterator.next();
    final String maxCode = (String) iterator.next();
    // Familia de artículos.
    final String familyCode = (String) iterator.next();
    assert !iterator.hasNext();

    processArticles(warehouse, date, minCode, maxCode, familyCode);
  } // run()


  /**
   * Actualiza los stocks dentro del rango de art&iacute;culos.
   * @param warehouse C&oacute;digo del almac&eacute;n.
   * @param date Fecha.
   * @param minCode C&oacute;digo del art&iacute;culo anterior al primero
   * a actualizar. Si es <code>null</code>, se empieza por el primer art&iacute;culo.
   * @param maxCode C&oacute;digo del primer art&iacute;culo posterior al &uacute;ltimo
   * a actualizar. Si es <code>null</code>, no hay l&iacute;mite superior.
   * @param familyCode C&oacute;digo de la familia. Limita a esta familia el universo de art&iacute;culos.
   * @throws SQLException Si ocurre alg&uacute;n error.
   */
  private void processArticles(
    final Integer warehouse,
    final XDate date,
    final String minCode,
    final String maxCode,
    final String familyCode)
    throws SQLException
  {
    // Libera los recursos de una ejecución anterior.
    close();

    // Prepara la consulta para recorrer todos los artículos del rango.
    final List<Object> args = new ArrayList<>();
    final StringBuilder builder = new StringBuilder();
    // Only articles without serie control (SERTIP null) and with PSTOCKN set are visited. That
    // matches the articles for which StockLookup does compute a stock.
    builder.append("SELECT EXCLUSIVE CODIGO FROM ARTICULOS ");
    builder.append("WHERE SERTIP=NULL AND PSTOCKN<>NULL ");
    if (familyCode == null) {
      builder.append("ORDER BY CODIGO");
      if (minCode != null) {
        // The upper bound is added only after the lower one, because INDEX conditions are written
        // as one comma-separated list.
        builder.append(" INDEX CODIGO>?");
        args.add(minCode);
        if (maxCode != null) {
          builder.append(",CODIGO<?");
          args.add(maxCode);
        }
      }
      else {
        // La condición inicial no existe.
        if (maxCode != null) {
          builder.append(" INDEX CODIGO<?");
          args.add(maxCode);
        }
      }
    }
    else {
      // The family comes first in the order so that FAMILIA=? can lead the INDEX, followed by the
      // optional code bounds.
      builder.append("ORDER BY FAMILIA,CODIGO ");
      builder.append("INDEX FAMILIA=?");
      args.add(familyCode);
      if (minCode != null) {
        builder.append(",CODIGO>?");
        args.add(minCode);
      }
      if (maxCode != null) {
        builder.append(",CODIGO<?");
        args.add(maxCode);
      }
    }
    articleStatement = prepareStatement2(builder.toString());
    // Parameters are bound in the same order their placeholders were appended.
    for (int j = 0; j < args.size(); ++j) {
      articleStatement.setObject(j + 1, args.get(j));
    }
    if (stockUpdater == null) {
      stockUpdater = new StockAdjustment2();
      stockUpdater.copyFrom(this);
    }

    int i = 1;
    final ResultSet rs = articleStatement.executeQuery();
    while (rs.next()) {
      showProgress("Actualizando", i++);
      // Each article is passed with mode 1, zero units and zero boxes, so the stock is set to zero
      // at the date.
      stockUpdater.apply(
        rs.getString("CODIGO"),
        null, // No depende de la serie.
        warehouse, date, 1, Numbers.ZERO, 0);
    } // while
  } // processArticles()


  /**
   * Finaliza todos los recursos.
   * @throws SQLException Si ocurre alg&uacute;n error.
   */
  @Override
  public void close()
  throws SQLException
  {
    closeResource(articleStatement);
    articleStatement = null;
    // stockUpdater is closed but kept, and processArticles reuses it on the next run.
    closeResource(stockUpdater);
  }

}
