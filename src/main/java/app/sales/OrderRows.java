/*
 * Builds the display rows for one unserved order of a client. run parses the order reference;
 * then, while switched for WEBUSER, loadOrder reads the order header and lines and queues one row
 * per line, one per non-zero header discount and one for shipping. The rows wait in a FIFO list
 * that nextRow drains one at a time. Statements and the WebSettings helper are created on first
 * use, and close releases them and empties the queue, which run does before every load.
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
import java.util.LinkedList;
import java.util.StringTokenizer;

import lib.util.XArray;

/**
 * Lists the lines of a pending order: order lines, discounts, and shipping.
 */
public class OrderRows extends TypedConnection {
  private WebSettings webSettings;

  private PreparedStatement headerStatement;
  private PreparedStatement linesStatement;

  /**
   * Queue of pending result rows, in the order lines, discounts, shipping; nextRow removes rows
   * from the front.
   */
  private LinkedList rows = new LinkedList();

  private static final SQLRowType rowType;
  static {
    rowType = new SQLRowType();
    rowType.add("ARTICULO", Types.CHAR);
    rowType.add("NOMBRE", Types.CHAR);
    rowType.add("DESCRIP", Types.CHAR);
    rowType.add("WOBSCLI", Types.CHAR);
    rowType.add("UNIDADES", Types.DECIMAL);
    rowType.add("PRECIO", Types.DECIMAL);
    rowType.add("DESCUENTO", Types.DECIMAL);
    rowType.add("TIPOIVA", Types.INTEGER);
    rowType.add("REQUIV", Types.BIT);
    rowType.add("STOCK", Types.BIT);
  }

  public OrderRows() {
    setRowType(rowType);
  }

  /**
  * Runs the provider with the given request.
  * @throws SQLException
  * On any SQL error or data validation error.
  */
  @Override
  public void run(XArray request) throws SQLException {
    int i = 0;
    final Integer clientCode = (Integer)request.get(i++);
    final String orderRef = (String)request.get(i++);
    assert i == request.size();

    // The order reference has the form year.series.number
    StringTokenizer tokens = new StringTokenizer(orderRef, ".");
    // A reference without exactly three parts adds nothing, and a non-numeric year or number makes
    // parseInt throw NumberFormatException; for example, "7.A.15" gives year 7, series A and
    // number 15.
    if (tokens.countTokens() != 3) return;
    Integer year = Integer.parseInt(tokens.nextToken());
    String series = tokens.nextToken();
    Integer no = Integer.parseInt(tokens.nextToken());

    // Clears rows from an earlier request and closes the statements before loading.
    close();
    sudoBeginIfUser("WEBUSER");
    try {
      // The finally block ends the WEBUSER switch even when loading throws.
      loadOrder(clientCode, year, series, no);
    } finally {
      sudoEndIfUser("WEBUSER");
    }
  }

  private void loadOrder(Integer clientCode, Integer year, String series, Integer no)
  throws SQLException {
    Integer warehouse = getWebSettings().getAlmacen();

    final ResultSet header = queryHeader(clientCode, year, series, no);
    // The header only matches an unserved order of this client, so another client's order or a
    // served order produces no rows at all.
    if (header.next()) {
      final ResultSet lines = queryLines(warehouse, year, series, no);
      while (lines.next()) addLine(lines);
      addDiscounts(header);
      addShipping(header);
    }
  }

  private ResultSet queryHeader(Integer clientCode, Integer year, String series, Integer no)
  throws SQLException {
    // Prepared once; its four parameters are bound in the order client, year, series, number.
    if (headerStatement == null)
      headerStatement = prepareStatement2(
        "SELECT PORTES,DTOCOM,DTOESP,DTOPPAG FROM VENPEDIDOS "+
        "WHERE SERVIDO=FALSE AND CLIENTE=? AND ANYO=? AND SERIE=? AND NUMERO=?");

    int i = 1;
    headerStatement.setObject(i++, clientCode);
    headerStatement.setObject(i++, year);
    headerStatement.setObject(i++, series);
    headerStatement.setObject(i++, no);
    return headerStatement.executeQuery();
  }

  private ResultSet queryLines(Integer warehouse, Integer year, String series, Integer no)
  throws SQLException {
    if (linesStatement == null)
      linesStatement = prepareStatement2(
        "SELECT ARTICULO,NOMBRE,UNIDADES,"+
        "A.NOMBRE,A.WDESCRIP,A.WOBSCLI,A.REQUIV,PRECIO,DESCUENTO,TIPOIVA,CANON,S.STOCK "+
        "FROM VENPEDLIN,ARTICULOS A,WEB_STOCK (ARTICULO,?) S WHERE ARTICULO=A.CODIGO "+
        "ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");

    int i = 1;
    // The warehouse is bound first because the WEB_STOCK placeholder comes before the three INDEX
    // placeholders in the statement text.
    linesStatement.setObject(i++, warehouse);
    linesStatement.setObject(i++, year);
    linesStatement.setObject(i++, series);
    linesStatement.setObject(i++, no);
    return linesStatement.executeQuery();
  }

  private void addLine(ResultSet resultSet) throws SQLException {
    final SQLRow row = newRow();
    String article = resultSet.getString("A.NOMBRE");
    // Lines with a CANON value get no ARTICULO, so only their name identifies them.
    if (resultSet.getObject("CANON") == null) row.set("ARTICULO", resultSet);
    // The article's name from ARTICULOS is preferred, and the line's own NOMBRE is used when that
    // name is null.
    row.set("NOMBRE", article == null ? resultSet.getString("NOMBRE") : article);
    row.set("DESCRIP", resultSet, "A.WDESCRIP");
    row.set("WOBSCLI", resultSet, "A.WOBSCLI");
    row.set("UNIDADES", resultSet);
    row.set("PRECIO", resultSet);
    row.set("DESCUENTO", resultSet);
    row.set("TIPOIVA", resultSet);
    row.set("REQUIV", resultSet, "A.REQUIV");
    row.set("STOCK", resultSet, "S.STOCK");
    rows.add(row);
  }

  private void addDiscounts(ResultSet header) throws SQLException {
    for (String[] cols : new String[][] {
      new String[] { "DTOCOM", "Descuento comercial" },
      new String[] { "DTOESP", "Descuento especial" },
      new String[] { "DTOPPAG", "Descuento por pronto pago" }}) {

      BigDecimal discount = header.getBigDecimal(cols[0]);
      // Zero discounts are skipped; for example, DTOCOM 5, DTOESP 0 and DTOPPAG 2 give two rows,
      // each with only DESCUENTO and NOMBRE set.
      if (discount.signum() != 0) {
        SQLRow row = newRow();
        row.set("DESCUENTO", discount);
        row.set("NOMBRE", cols[1]);
        rows.add(row);
      }
    }
  }

  private void addShipping(ResultSet header) throws SQLException {
    final BigDecimal shipping = header.getBigDecimal("PORTES");
    // Only a null PORTES is skipped; a zero amount still adds a shipping row, whose VAT type comes
    // from WebSettings.
    if (shipping != null) {
      final SQLRow row = newRow();
      row.set("NOMBRE", "PORTES");
      row.set("PRECIO", shipping);
      row.set("TIPOIVA", getWebSettings().getIvaPortes());
      rows.add(row);
    }
  }

  /**
   * Created on first use and sharing this connection through copyFrom; close sets it back to null,
   * so it is created again afterwards.
   */
  private WebSettings getWebSettings() {
    if (webSettings == null) {
      webSettings = new WebSettings();
      webSettings.copyFrom(this);
    }
    return webSettings;
  }

  @Override
  public SQLRow nextRow() {
    return rows.isEmpty() ? null : (SQLRow)rows.removeFirst();
  }

  @Override
  public void close() throws SQLException {
    closeResource(headerStatement); headerStatement = null;
    closeResource(linesStatement); linesStatement = null;
    closeResource(webSettings); webSettings = null;

    rows.clear();
  }
}
