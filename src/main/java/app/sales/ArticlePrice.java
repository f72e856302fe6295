/*
 * Computes the web price row for one article and client. run first checks whether the article is
 * visible to the client's types, then loads the client's price and discount, adds the canon
 * amounts found in CANONES, and builds an HTML breakdown that can also show VAT. Statements and
 * the helper objects ArticleRowLoader, ArticlePricing and StockCheck are created on first use and
 * share this connection through copyFrom. The outcome goes into one reused row, which nextRow
 * hands out once after each run; close releases the statements and the helpers.
 */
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

import lib.util.XArray;
import lib.util.XMap;

public class ArticlePrice extends TypedConnection {
  private PreparedStatement visibleStatement;
  private PreparedStatement canonStatement;
  private ArticleRowLoader articleLoader;
  private ArticlePricing webPrices;
  private StockCheck stockChecker;
  /**
   * Shared by all instances to format the amounts written into the HTML breakdown; the static
   * block below configures it once, with padding turned off.
   */
  private static final AmountFormatter amountFormat;
  static {
    amountFormat = new AmountFormatter(9, 2);
    amountFormat.setPadded(false);
  }

  /**
   * Set when run leaves a result in row and cleared by nextRow, so a completed run yields one row.
   */
  private boolean hasResult;
  /**
   * Reused for every request; run overwrites its columns instead of building a new row.
   */
  private final SQLRow row = newRowOf(rowType);

  private static final SQLRowType rowType;
  static {
    rowType = new SQLRowType();
    rowType.add("VISIBLE", Types.BIT);
    rowType.add("PRECIO", Types.DECIMAL);
    rowType.add("IVAPOR", Types.DECIMAL);
    rowType.add("CANON", Types.CHAR);
    rowType.add("STOCK", Types.BIT);
  }

  @Override
  public void run(XArray request) throws SQLException {
    int i = 0;
    // The request is positional: article, client code, allowed client types, whether to show VAT,
    // the VAT label and the warehouse; the assert checks that no extra items were sent.
    final String article = (String)request.get(i++);
    final Integer clientCode = (Integer)request.get(i++);
    final XMap types = (XMap)request.get(i++);
    final boolean includeIva = (Boolean)request.get(i++);
    final String ivaLabel = (String)request.get(i++);
    final Integer warehouse = (Integer)request.get(i++);
    assert i == request.size();

    if (!isAllowed(article, types)) {
      // A hidden article yields a row with every column null except VISIBLE=false, which also
      // clears values left from the previous request.
      row.setNulls();
      row.set("VISIBLE", false);
      hasResult = true;
      return;
    }

    final SQLRow articleRow = lookupArticle(article, clientCode);
    // result keeps the discounted base price for the header and for percentage canons, while price
    // accumulates the canons; for example, a base of 50.00 with a 3% canon gives 1.50 and a price
    // of 51.50.
    BigDecimal result = priceWithDiscount(articleRow);
    BigDecimal canon = Numbers.ZERO;
    BigDecimal price = result;
    BigDecimal ivaRate = ivaRate(articleRow.getInteger("TIPOIVA"));
    final ResultSet resultSet = queryCanons(article);

    StringBuilder message = null;
    while (resultSet.next()) canon = canon.add(canonAmount(resultSet, clientCode, result));
    if (canon.signum() != 0) {
      if (message == null) message = buildHeader(result);
      message.append("&nbsp; + &nbsp;");
      message.append("<b>"+amountFormat.format(canon)+"</b> \u20ac canon");
      price = price.add(canon);
    }

    // VAT is computed on the price including canons and only appears in the message, so PRECIO
    // stays without VAT; for example, 51.50 at rate 21 gives 10.815, rounded half-up to 10.82.
    if (includeIva && ivaRate.signum() > 0) {
      BigDecimal iva = price.multiply(ivaRate).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
      if (iva.signum() > 0) {
        if (message == null) message = buildHeader(result);
        message.append("&nbsp; + &nbsp;");
        message.append("<b>"+amountFormat.format(iva)+"</b> \u20ac "+ivaLabel);
      }
    }
    // message is null when there is neither a canon nor a positive VAT amount, and CANON is then
    // left null.
    if (message != null) message.append("</html>");

    row.set("VISIBLE", true);
    row.set("PRECIO", price);
    row.set("IVAPOR", ivaRate);
    row.set("CANON", message == null ? null : message.toString());
    row.set("STOCK", hasStock(article, warehouse));
    hasResult = true;
  }

  // An article listed with client types is visible only to those types
  private boolean isAllowed(String id, XMap allowedTypes) throws SQLException {
    if (visibleStatement == null)
      visibleStatement = prepareStatement2("SELECT TIPO FROM WARTCLITIPOS WHERE ARTICULO=?");

    visibleStatement.setObject(1, id);

    boolean hasTypes = false;
    // With no allowed types only the existence of a type row matters, so one row is enough; with
    // types, rows are scanned until one matches. For example, an article listed for types A and B
    // is hidden from a request with only type C, and an article with no rows is shown to everyone.
    if (allowedTypes == null || allowedTypes.isEmpty()) {
      visibleStatement.setFetchSize(1);
      hasTypes = visibleStatement.executeQuery().next();
    } else {
      visibleStatement.setFetchSize(0);
      final ResultSet resultSet = visibleStatement.executeQuery();
      while (resultSet.next()) {
        hasTypes = true;
        if (allowedTypes.containsKey(resultSet.getString("TIPO"))) return true;
      }
    }
    return !hasTypes;
  }

  private StringBuilder buildHeader(BigDecimal result) {
    StringBuilder message = new StringBuilder();
    message.append("<html><b>"+amountFormat.format(result)+"</b> \u20ac");
    return message;
  }

  private ResultSet queryCanons(String article) throws SQLException {
    // Prepared once and reused; its only parameter is the article code.
    if (canonStatement == null)
      canonStatement = prepareStatement2("SELECT CANON,TIPO,FACTOR FROM CANONES "+
      "WHERE VENTA AND NOT INVISIBLE AND VALVENTA ORDER BY ARTICULO,CANON INDEX ARTICULO=?");
  
    canonStatement.setObject(1, article);
    return canonStatement.executeQuery();
  }

  private BigDecimal canonAmount(ResultSet resultSet, Integer clientCode, BigDecimal result)
  throws SQLException {
    switch (resultSet.getString("TIPO")) {
      case "%": return percentAmount(resultSet, result);
      case "U": return unitAmount(resultSet, clientCode);
      case "A": return amountByPrice(resultSet, clientCode);
    }
    throw new AssertionError();
  }

  private BigDecimal percentAmount(ResultSet resultSet, BigDecimal result)
  throws SQLException {
    return result.multiply(resultSet.getBigDecimal("FACTOR")).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
  }

  private BigDecimal unitAmount(ResultSet resultSet, Integer clientCode)
  throws SQLException {
    BigDecimal units = resultSet.getBigDecimal("FACTOR");
    String article = resultSet.getString("CANON");
    // A zero unit count is treated as one, so FACTOR 0 charges the canon article's price once; a
    // price of 0.25 with FACTOR 4 gives 1.00.
    if (units.signum() == 0) units = Numbers.ONE;
    // The canon article is looked up for the same client, and its PRECIO is used without
    // priceWithDiscount.
    return lookupArticle(article, clientCode).getBigDecimal("PRECIO").multiply(units).
      setScale(2, RoundingMode.HALF_UP);
  }

  private BigDecimal amountByPrice(ResultSet resultSet, Integer clientCode)
  throws SQLException {
    // Unlike unitAmount, a zero FACTOR is kept here, so the canon comes to 0.00.
    BigDecimal factor = resultSet.getBigDecimal("FACTOR");
    String article = resultSet.getString("CANON");
    final BigDecimal result =
      lookupArticle(article, clientCode).getBigDecimal("PRECIO").multiply(factor).
        setScale(2, RoundingMode.HALF_UP);
    return result;
  }

  private BigDecimal priceWithDiscount(SQLRow row) {
    // Only the row's DESCUENTO is passed as a discount on PRECIO.
    return ArticlePricing.applyDiscounts(
      row.getBigDecimal("PRECIO"), 2, new BigDecimal[] { row.getBigDecimal("DESCUENTO") });
  }

  private SQLRow lookupArticle(String id, Integer clientCode) throws SQLException {
    if (articleLoader == null) {
      articleLoader = new ArticleRowLoader();
      articleLoader.copyFrom(this);
    }
    // The main article and every canon article are looked up with the same fixed arguments "C" and
    // Numbers.ONE.
    return articleLoader.findArticle(id, "C", clientCode, Numbers.ONE);
  }

  private BigDecimal ivaRate(Integer index) throws SQLException {
    if (webPrices == null) {
      webPrices = new ArticlePricing();
      webPrices.copyFrom(this);
    }
    // A null TIPOIVA gives a zero rate, which also leaves the VAT part out of the message.
    return index == null ? Numbers.ZERO : webPrices.getVatRate(index);
  }

  private boolean hasStock(String id, Integer warehouse) throws SQLException {
    if (stockChecker == null) {
      stockChecker = new StockCheck();
      stockChecker.copyFrom(this);
    }
    return stockChecker.hasStock(id, warehouse);
  }

  @Override
  public SQLRow nextRow() {
    // The first call after run returns the row; later calls return null until the next run.
    final boolean result = hasResult;
    hasResult = false;
    return result ? row : null;
  }

  @Override
  public void close() throws SQLException {
    // The statements are set to null so that the next use prepares them again.
    closeResource(visibleStatement); visibleStatement = null;
    closeResource(canonStatement); canonStatement = null;
    closeResource(articleLoader);
    closeResource(webPrices);
    closeResource(stockChecker);
  }
}
