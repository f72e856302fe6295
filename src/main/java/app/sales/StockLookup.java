package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Rutinas para consultar el stock o disponible.
 * Las rutinas redondean el n&uacute;mero de cajas al entero m&aacute;s cercano.
 */
public class StockLookup extends TypedConnection {

  private PreparedStatement articleStatement;
  private PreparedStatement stockLevelStatement;
  private PreparedStatement serieStockStatement;
  private PreparedStatement warehouseStatement;
  private PreparedStatement cumulativeStatement;
  private PreparedStatement minMaxStatement;
  private NumberSequencer periodCalendar;
  private HashMap movementStatements = new HashMap();
  private boolean hasWarehouse;
  private boolean hasResult;
  private BigDecimal unitsPerBox;
  private BigDecimal units;
  private BigDecimal minStock;
  private BigDecimal maxStock;
  private int boxes;
  private final SQLRow resultRow = newRowOf(resultRowType);


  @Override
  public void run(XArray data) throws SQLException {
    Iterator iterator = data.iterator();
    String article = (String) iterator.next();
    Integer warehouse = null;
    XDate stockDate = null;
    if (iterator.hasNext()) {
      Object obj1 = iterator.next();
      if (obj1 instanceof Integer) {
        warehouse = (Integer) obj1;
        if (iterator.hasNext()) stockDate = XDate.get(iterator.next());
      }
      else {
        stockDate = XDate.get(obj1);
      }
      assert !iterator.hasNext();
    }
    if (stockDate == null) {
      computeStockForWarehouse(article, warehouse);
    }
    else if (warehouse == null) {
      computeStockAllWarehouses(article, stockDate);
    }
    else {
      computeStockAtDate(article, warehouse, stockDate);
    }
  }


  /**
   * Resets the totals and reads the units per box. It returns true when PSTOCKN is null, and in
   * that case hasResult is left true with zero stock. Every caller returns straight away on true,
   * so nextRow yields a zero row instead of nothing.
   */
  private boolean loadArticle(final String article)
    throws SQLException
  {
    assert article != null;

    if (articleStatement == null) {
      articleStatement = prepareStatement2(
        "SELECT UNICAJA,PSTOCKN FROM ARTICULOS WHERE CODIGO=?");
    }

    articleStatement.setObject(1, article);

    final ResultSet rs = articleStatement.executeQuery();
    // The result of next() is not checked, so an article code that does not exist fails on the
    // column reads below.
    rs.next();

    unitsPerBox = rs.getBigDecimal("UNICAJA");
    units = Numbers.ZERO;
    boxes = 0;
    maxStock = null;
    minStock = null;

    return hasResult = rs.getObject("PSTOCKN") == null;
  }


  public void computeStock(final String article)
    throws SQLException
  {
    computeStockForWarehouse(article, (Integer) null);
  }


  public void computeStockForWarehouse(final String article, Integer warehouse)
    throws SQLException
  {
    if (loadArticle(article)) return;

    final boolean hasWh = warehouse != null;
    // The SQL text depends on whether a warehouse is given, so switching mode closes every
    // statement and forces stockLevelStatement to be built again with the other shape.
    if (hasWarehouse != hasWh) {
      close();
      hasWarehouse = hasWh;
    }

    if (stockLevelStatement == null) {
      final StringBuilder builder = new StringBuilder();
      builder.append(
        "SELECT STOCKUNI,STOCKCAJ,");
      builder.append(
        "STOCKMIN,STOCKMAX FROM ARTICALM ");
      if (warehouse == null) {
        builder.append(
          "ORDER BY ARTICULO,ALMACEN ");
        builder.append(
          "INDEX ARTICULO=?");
      }
      else {
        builder.append(
          "WHERE ARTICULO=? AND ALMACEN=?");
      }
      stockLevelStatement = prepareStatement2(builder.toString());
    }

    stockLevelStatement.setObject(1, article);
    if (warehouse != null) {
      stockLevelStatement.setObject(2, warehouse);
    }

    final ResultSet rs = stockLevelStatement.executeQuery();
    // Without a warehouse every ARTICALM row of the article is summed, so the minimum and maximum
    // also become totals across warehouses.
    while (rs.next()) {
      units = units.add(rs.getBigDecimal("STOCKUNI"));
      boxes += rs.getInt("STOCKCAJ");
      accumulateMinMax(rs.getBigDecimal("STOCKMIN"), rs.getBigDecimal("STOCKMAX"));
    }

    hasResult = true;
  }


  public void computeStockAllWarehouses(final String article, final XDate date)
    throws SQLException
  {
    assert date != null;
    if (loadArticle(article)) return;

    if (warehouseStatement == null) {
      warehouseStatement = prepareStatement2(
        "SELECT CODIGO FROM ALMACENES ORDER BY CODIGO");
    }

    final ResultSet rs = warehouseStatement.executeQuery();
    // Every warehouse in ALMACENES is visited, including those with no ARTICALM row. For those,
    // addMinMax adds nothing.
    while (rs.next()) {
      Integer warehouse = (Integer) rs.getObject("CODIGO");
      addCumulativeStock(article, warehouse, date);
      addMinMax(article, warehouse);
    }

    hasResult = true;
  }


  public void computeStockAtDate(String article, Integer warehouse, XDate date)
    throws SQLException
  {
    assert article != null && date != null;

    if (warehouse == null) {
      computeStockAllWarehouses(article, date);
    }
    else {
      if (loadArticle(article)) return;

      addCumulativeStock(article, warehouse, date);
      addMinMax(article, warehouse);

      hasResult = true;
    }
  }


  /**
   * Starts from the ARTICACUM row of the newest period up to m0 and adjusts it with line
   * movements. When the date lies in the first half of its period, the movements from the period
   * start up to the date are added. Otherwise the totals up to the period end are taken and the
   * movements after the date are subtracted, so fewer lines are read.
   */
  private void addCumulativeStock(
    final String article, final Integer warehouse, final XDate date)
    throws SQLException
  {
    // Selecciona según la fecha la tabla de inicios o acumulados.
    int m0 = monthIndex(date);
    XDate start = periodStart(m0);
    XDate end = addDays(periodStart(m0 + 1), -1);
    final XDate today = new XDate();

    final long d = date.getTime();
    final long t1 = start.getTime();
    final long t2 = end.getTime();
    final long t3 = today.getTime();
    final boolean addDates;

    // A date outside its own period bounds is treated as an error.
    if (t1 <= d && d <= t2) {
      if (d - t1 < t2 - d) {
        // In the current period the period end has not been reached yet, so the add direction is
        // kept only if the date is also nearer the start than to today.
        if (m0 == monthIndex(today)) {
          addDates = d - t1 < t3 - d;
        }
        else {
          addDates = true;
        }
      }
      else {
        addDates = false;
      }
    }
    else {
      throw new SQLException();
    }

    if (cumulativeStatement == null) {
      cumulativeStatement = prepareStatement2(
        "SELECT * FROM ARTICACUM ORDER BY ARTICULO DESC,ALMACEN DESC," +
        "ANYO DESC INDEX ARTICULO=?,ALMACEN=?,ANYO>?");
      cumulativeStatement.setFetchSize(1);
    }

    int i = 1;
    cumulativeStatement.setObject(i++, article);
    cumulativeStatement.setObject(i++, warehouse);
    // ANYO>? together with the descending order and a fetch size of 1 makes the first row the
    // newest period at or near m0. The check on ANYO < m0 below tells an earlier period apart.
    cumulativeStatement.setObject(i++, m0);

    final ResultSet rs = cumulativeStatement.executeQuery();

    if (rs.next()) {
      units = units.add(rs.getBigDecimal("STKINIU"));
      boxes += rs.getInt("STKINIC");
      // The period totals are added when subtracting backwards from the end, or when the row
      // belongs to an earlier period, in which case its totals lead up to the start of m0.
      if (!addDates || rs.getInt("ANYO") < m0) {
        units = units
          .add(rs.getBigDecimal("COMPRASU"))
          .subtract(rs.getBigDecimal("VENTASU"))
          .add(rs.getBigDecimal("AJUSTESU"))
          .add(rs.getBigDecimal("FABENTU"))
          .subtract(rs.getBigDecimal("FABSALU"))
          .add(rs.getBigDecimal("TRASPENTU"))
          .subtract(rs.getBigDecimal("TRASPSALU"));
        boxes += rs.getInt("COMPRASC") - rs.getInt("VENTASC") +
          rs.getInt("AJUSTESC") + rs.getInt("FABENTC") -
          rs.getInt("FABSALC") + rs.getInt("TRASPENTC") -
          rs.getInt("TRASPSALC");
      }
    }

    // Suma los movimientos desde el inicio del periodo hasta la fecha,
    // o resta los posteriores a la fecha hasta el final del periodo.
    if (addDates) {
      end = date;
    }
    else {
      // The day after the date is the first one subtracted, so the date's own movements stay
      // counted.
      start = addDays(date, 1);
    }
    addMovements(article, null, warehouse, start, end, addDates);
  }


  /**
   * A&ntilde;ade el stock del art&iacute;culo con la serie especificada.
   * Si no hay serie, la b&uacute;squeda es por art&iacute;culo.
   * @param article C&oacute;digo del art&iacute;culo.
   * @param serie C&oacute;digo de la serie, o <code>null</code>.
   * @param warehouse C&oacute;digo del almacen.
   * @param date Fecha para realizar la consulta.
   * @throws SQLException Si ocurre alg&uacute;n error.
   */
  public void addSerieStock(
    final String article, final String serie,
    final Integer warehouse, final XDate date)
    throws SQLException
  {
    if (serie == null) {
      computeStockAtDate(article, warehouse, date);
      return;
    }

    // This path reads the live serie stock and subtracts every movement after the date up to
    // XDate.MAX_VALUE. It assumes the ARTSERALM row holds the stock as of now.
    if (loadArticle(article)) return;
    assert warehouse != null;

    if (serieStockStatement == null) {
      serieStockStatement = prepareStatement2(
        "SELECT STOCKUNI,STOCKCAJ FROM ARTSERALM WHERE ARTICULO=? AND SERIE=? AND ALMACEN=?");
    }

    int i = 1;
    serieStockStatement.setObject(i++, article);
    serieStockStatement.setObject(i++, serie);
    serieStockStatement.setObject(i++, warehouse);

    final ResultSet rs = serieStockStatement.executeQuery();
    if (rs.next()) {
      // These values replace the totals rather than adding to them. If no row exists, the zero set
      // by loadArticle is kept.
      units = rs.getBigDecimal("STOCKUNI");
      boxes = rs.getInt("STOCKCAJ");
    }

    addMovements(article, serie, warehouse, addDays(date, 1), XDate.MAX_VALUE, false);
    hasResult = true;
  }


  private int monthIndex(final XDate date)
    throws SQLException
  {
    if (periodCalendar == null) {
      periodCalendar = new NumberSequencer();
      periodCalendar.copyFrom(this);
    }
    return periodCalendar.yearOf(date);
  }


  private XDate periodStart(final int index)
    throws SQLException
  {
    if (periodCalendar == null) {
      periodCalendar = new NumberSequencer();
      periodCalendar.copyFrom(this);
    }
    return periodCalendar.startDate(index);
  }


  private XDate addDays(final XDate date, final int days) {
    final GregorianCalendar c = new GregorianCalendar();
    c.setTime(date);
    c.add(java.util.Calendar.DATE, days);
    return new XDate(c);
  }


  /**
   * The sign of each table follows its direction. Purchases, incoming transfers, adjustments and
   * production output are added with addAmounts, and the rest use the opposite sign. Inverting
   * addAmounts therefore undoes the same period.
   */
  private void addMovements(
    final String article, final String serie, final Integer warehouse, XDate start, XDate end,
    final boolean addAmounts)
    throws SQLException
  {
    // An empty range, such as a start the day after an end date, adds nothing.
    if (start.compareTo(end) > 0) return;
    addMovementsFromTable(
      "COMALBLIN", "ALMACEN", article, serie, warehouse, start, end, addAmounts);
    addMovementsFromTable(
      "VENALBLIN", "ALMACEN", article, serie, warehouse, start, end, !addAmounts);
    addMovementsFromTable(
      "TICKETSLIN", "ALMACEN", article, serie, warehouse, start, end, !addAmounts);
    addMovementsFromTable(
      "TRABAMAT", "ALMACEN", article, serie, warehouse, start, end, !addAmounts);
    addMovementsFromTable(
      "TRASPLIN", "ALMENT", article, serie, warehouse, start, end, addAmounts);
    addMovementsFromTable(
      "TRASPLIN", "ALMSAL", article, serie, warehouse, start, end, !addAmounts);
    addMovementsFromTable(
      "AJUSLIN", "ALMACEN", article, serie, warehouse, start, end, addAmounts);
    addMovementsFromTable(
      "FABRICENT", "ALMACEN", article, serie, warehouse, start, end, addAmounts);
    addMovementsFromTable(
      "FABRICSAL", "ALMACEN", article, serie, warehouse, start, end, !addAmounts);
  }


  private void addMovementsFromTable(
    final String table, final String whColumn, final String article, final String serie,
    final Integer warehouse, final XDate start, final XDate end, final boolean addAmounts)
    throws SQLException
  {
    // Cached per table and warehouse column, because TRASPLIN is queried twice, once on ALMENT and
    // once on ALMSAL.
    final String key = table + "." + whColumn;
    PreparedStatement stmt = (PreparedStatement) movementStatements.get(key);
    if (stmt == null) {
      stmt = buildMovementQuery(table, whColumn);
      movementStatements.put(key, stmt);
    }

    int i = 1;
    // Parameter order matches the INDEX clause built in buildMovementQuery: warehouse, article,
    // start, end.
    stmt.setObject(i++, warehouse);
    stmt.setObject(i++, article);
    stmt.setObject(i++, start);
    stmt.setObject(i++, end);
    final ResultSet rs = stmt.executeQuery();
    while (rs.next()) {
      // Filtering by serie is done here, row by row, because the query only narrows by warehouse,
      // article and date.
      if (serie != null && !serie.equals(rs.getString("ARTSERIE"))) continue;
      final BigDecimal unis = rs.getBigDecimal("UNIDADES");
      final int cajas = rs.getInt("CAJAS");
      if (addAmounts) {
        units = units.add(unis);
        boxes += cajas;
      }
      else {
        units = units.subtract(unis);
        boxes -= cajas;
      }
    }
  }


  @SneakyThrows
  private PreparedStatement buildMovementQuery(
    final String table, final String warehouseColumn)
  {
    final StringBuilder builder = new StringBuilder();
    builder.append(
      "SELECT ARTSERIE,UNIDADES,CAJAS FROM ");
    builder.append(table);
    builder.append(
      " ORDER BY ");
    builder.append(warehouseColumn);
    builder.append(
      ",ARTICULO,FECHA INDEX ");
    builder.append(warehouseColumn);
    builder.append(
      "=?,ARTICULO=?,FECHA>?,FECHA<?");
    return prepareStatement2(builder.toString());
  }


  private void addMinMax(final String article, final Integer warehouse)
    throws SQLException
  {
    // ARTICALM is looked up by both keys, so a null in either one is rejected as an error.
    if (article == null || warehouse == null) throw new SQLException();

    if (minMaxStatement == null) {
      minMaxStatement = prepareStatement2(
        "SELECT STOCKMIN,STOCKMAX FROM ARTICALM WHERE ARTICULO=? AND ALMACEN=?");
    }

    minMaxStatement.setObject(1, article);
    minMaxStatement.setObject(2, warehouse);

    final ResultSet rs = minMaxStatement.executeQuery();
    if (rs.next()) {
      accumulateMinMax(rs.getBigDecimal("STOCKMIN"), rs.getBigDecimal("STOCKMAX"));
    }
  }


  /**
   * A null leaves the running total as it is. The result stays null only if every row had null, so
   * a missing limit is not read as zero.
   */
  private void accumulateMinMax(final BigDecimal min, final BigDecimal max) {
    if (min != null) {
      minStock = minStock == null ? min : minStock.add(min);
    }
    if (max != null) {
      maxStock = maxStock == null ? max : maxStock.add(max);
    }
  }


  /**
   * Lee la siguiente fila, que contiene el stock encontrado y
   * las restricciones de negocio, en caso de que las haya.
   */
  @Override
  public SQLRow nextRow() {
    // Each result is handed out once. A second call returns null until another compute call runs.
    if (!hasResult) return null;
    hasResult = false;
    int i = 1;
    resultRow.set(i++, units);
    // The box figure is recomputed from the units when units per box is positive. The accumulated
    // boxes count is used only when it is zero or negative.
    resultRow.set(i++, boxCountOrZero(units, unitsPerBox, boxes));
    resultRow.set(i++, minStock);
    resultRow.set(i++, maxStock);
    return resultRow;
  }


  /**
   * Libera los recursos.
   */
  @Override
  public void close()
    throws SQLException
  {
    closeResource(articleStatement);
    articleStatement = null;
    closeResource(stockLevelStatement);
    stockLevelStatement = null;
    closeResource(serieStockStatement);
    serieStockStatement = null;
    closeResource(warehouseStatement);
    warehouseStatement = null;
    closeResource(cumulativeStatement);
    cumulativeStatement = null;
    closeResource(minMaxStatement);
    minMaxStatement = null;

    final Iterator iter = movementStatements.values().iterator();
    while (iter.hasNext()) ((PreparedStatement) iter.next()).close();
    movementStatements.clear();

    // periodCalendar is closed but not set to null, so later calls reuse the same instance.
    closeResource(periodCalendar);
  }


  /**
   * Calcula el n&uacute;mero de cajas de una cantidad de unidades.
   * @param units Cantidad en unidades a convertir.
   * @param unitsPerBox N&uacute;mero de unidades por caja.
   * @param boxes Cantidad en cajas si las unidades por caja
   * no son positivas.
   * @return N&uacute;mero de cajas.
   */
  public static Integer boxCount(
    final BigDecimal units, BigDecimal unitsPerBox, final Integer boxes)
  {
    // Rounds half up to whole boxes. For example, 25 units at 10 per box gives 3 boxes, and 24
    // units gives 2.
    if (units == null || unitsPerBox == null) return null;
    if (unitsPerBox.signum() <= 0) return boxes;
    return units.divide(unitsPerBox, 0, RoundingMode.HALF_UP).intValue();
  }


  /**
   * Calcula el n&uacute;mero de cajas de una cantidad de unidades.
   * El n&uacute;mero de unidades por caja se considera positivo.
   * @param units Cantidad en unidades a convertir.
   * @param unitsPerBox N&uacute;mero de unidades por caja.
   * @param boxes Cantidad en cajas si las unidades por caja
   * no son positivas.
   * @return N&uacute;mero de cajas.
   */
  public static Integer boxCountAbs(
    final BigDecimal units, BigDecimal unitsPerBox, final Integer boxes)
  {
    if (unitsPerBox != null) unitsPerBox = unitsPerBox.abs();
    return boxCount(units, unitsPerBox, boxes);
  }


  /**
   * Equivalente a {@link #boxCount(BigDecimal,BigDecimal,Integer)},
   * pero devuelve 0 en vez de <code>null</code>.
   * @param units Cantidad en unidades a convertir.
   * @param unitsPerBox N&uacute;mero de unidades por caja.
   * @param boxes Cantidad en cajas si las unidades por caja
   * no son positivas.
   * @return N&uacute;mero de cajas.
   */
  public static int boxCountOrZero(
    final BigDecimal units, final BigDecimal unitsPerBox, final Integer boxes)
  {
    final Integer result = boxCount(units, unitsPerBox, boxes);
    return result == null ? 0 : result.intValue();
  }


  /**
   * Equivalente a {@link #boxCountAbs(BigDecimal,BigDecimal,Integer)},
   * pero devuelve 0 en vez de <code>null</code>.
   * @param units Cantidad en unidades a convertir.
   * @param unitsPerBox N&uacute;mero de unidades por caja.
   * @param boxes Cantidad en cajas si las unidades por caja
   * no son positivas.
   * @return N&uacute;mero de cajas.
   */
  public static int boxCountAbsOrZero(
    final BigDecimal units, final BigDecimal unitsPerBox, final Integer boxes)
  {
    final Integer result = boxCountAbs(units, unitsPerBox, boxes);
    return result == null ? 0 : result.intValue();
  }


  /**
   * Tipo de datos del resultado de la b&uacute;squeda.
   * Incluye las restricciones de negocio.
   */
  private static final SQLRowType resultRowType = new SQLRowType();


  static {
    resultRowType.add("STOCKUNI", Types.DECIMAL); // Stock en unidades.
    resultRowType.add("STOCKCAJ", Types.INTEGER); // Stock en cajas (redondeado al entero más cercano).
    resultRowType.add("STOCKMIN", Types.DECIMAL); // Stock mínimo en unidades.
    resultRowType.add("STOCKMAX", Types.DECIMAL); // Stock máximo en unidades.
  }

}
