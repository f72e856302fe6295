/*
 * Keeps a web cart of article units in the temporary table #CARRITO and turns it into priced rows.
 * run dispatches on input size inside a WEBUSER sudo bracket: one element loads the cart for a
 * customer, and three apply an ADD or SET action. Loading queues a row for each cart article
 * followed by its canon rows, then the accumulated canon rows, an optional shipping row and the
 * customer discount rows. nextRow hands these rows out in that order. Every insert, update or
 * delete on #CARRITO goes through runUpdate, which first flushes any order recorded in #PEDIDO.
 * Statements are prepared on first use, then closed and nulled in close.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.TreeMap;

import lib.util.XArray;

public class CartQuery
  extends TypedConnection {

    public CartQuery () {
        setRowType (cartRowType);
      }

    @Override
    public void run (XArray actions)
      throws SQLException {
        sudoBeginIfUser ("WEBUSER");
        try { dispatch (actions); }
        finally { sudoEndIfUser ("WEBUSER"); }
      }

    private void dispatch (XArray actions)
      throws SQLException {
        int ix;
        // A single element is taken as [customer]; otherwise exactly [op, article code, units] is
        // expected, e.g. ("ADD", "A1", 2).
        if (actions.size() == 1) {
            ix = 0;
            Integer customer = (Integer)actions.get (ix++);
            loadCart (customer);
            assert (ix == actions.size());
          }
        else {
            ix = 0;
            String op = (String)actions.get (ix++);
            String articleCode = (String)actions.get (ix++);
            int units = (Integer)actions.get (ix++);
            assert (ix == actions.size());
            applyAction (op, articleCode, units);
          }
      }

    private void applyAction (String op, String articleCode, int units)
      throws SQLException {
        // The action's output replaces any unread rows from an earlier load: ADD queues nothing,
        // and SET queues one row holding the change in units.
        rows.clear();
        switch (op) {
        case "ADD": // (Id artículo, unidades)
            addArticle (articleCode, units);
            break;
        case "SET": // (Id artículo, unidades en total)
            setArticleUnits (articleCode, units);
            break;
        default:
            // Any other op throws an unchecked AssertionError, and the finally block in run still
            // ends the sudo bracket.
            throw new AssertionError();
          }
      }

    public void loadCart (Integer customer)
      throws SQLException {
        // Cleared first, so a reload does not append to rows left from a previous call.
        rows.clear();
        if (settings == null)
            (settings = new WebSettings()).copyFrom (this);
        // A cart read before its first accepted ADD is empty: the temporary tables are made here too.
        if (!hasTable ("#CARRITO"))
            createTempTables();
        settings.clearCartIfClosed();
        // Keyed by canon article code, so accumulated canon rows are merged per code and later
        // come out in ascending code order.
        TreeMap canons = new TreeMap();
        ResultSet rs = queryCartRows (customer);
                // Las líneas con canon acumulado no se añaden todavía, por si luego se
                // unifican. También se necesita ordenación según el canon.
        for (; rs.next();)
            addArticleRow (customer, rs, canons);
        // Accumulated canon rows go after every article row and its per-article canon rows.
        rows.addAll (canons.values());
        // The order matters here: shipping sums the article and canon rows queued so far, and
        // discount rows are added afterwards, so they never count toward that total.
        addShippingCharge();
        addCustomerDiscounts (customer);
      }

    private ResultSet queryCartRows (Integer customer)
      throws SQLException {
        if (cartStatement == null)
            cartStatement = prepareStatement2 (
                "SELECT ARTICULO,UNIDADES,A.NOMBRE,A.WDESCRIP,A.WOBSCLI," +
                    "A.REQUIV,B.PRECIO,B.DESCUENTO,B.TIPOIVA,S.STOCK " +
                  "FROM #CARRITO,ARTICULOS A,CBARTICULO (ARTICULO,'C',?,?) B," +
                    "WEB_STOCK (ARTICULO,?) S " +
                  "WHERE ARTICULO=A.CODIGO " +
                  "ORDER BY ARTICULO");
        // The customer and ONE feed CBARTICULO, and the warehouse from settings feeds WEB_STOCK.
        int p = 1;
        cartStatement.setObject (p++, customer);
        cartStatement.setObject (p++, Numbers.ONE);
        cartStatement.setObject (p++, settings.getAlmacen());
        return cartStatement.executeQuery();
      }

    private void addArticleRow (
        Integer customer, ResultSet articleRow, TreeMap canons)
      throws SQLException {
        SQLRow row = newRow();
        row.set ("ARTICULO", articleRow);
        row.set ("NOMBRE",   articleRow, "A.NOMBRE");
        row.set ("DESCRIP",  articleRow, "A.WDESCRIP");
        row.set ("WOBSCLI",  articleRow, "A.WOBSCLI");
        // UNIDADES is stored as a BigDecimal to fit the DECIMAL column, e.g. 3 becomes 3.
        row.set ("UNIDADES", BigDecimal.valueOf (articleRow.getInt("UNIDADES")));
        row.set ("PRECIO",   articleRow, "B.PRECIO");
        row.set ("DESCUENTO",articleRow, "B.DESCUENTO");
        row.set ("TIPOIVA",  articleRow, "B.TIPOIVA");
        row.set ("REQUIV",   articleRow, "A.REQUIV");
        row.set ("STOCK",    articleRow, "S.STOCK");
        rows.add (row);

        // Percent and unit canon rows follow their article row directly, while accumulated ones
        // are held in canons.
        addCanonRows (customer, articleRow, canons);
      }

    private void addCanonRows (
        Integer customer, ResultSet articleRow, TreeMap canons)
      throws SQLException {
        if (canonStatement == null)
            canonStatement = prepareStatement2 (
                "SELECT CANON,TIPO,FACTOR,VALVENTA,A.REQUIV," +
                    "B.NOMBRE,B.PRECIO,B.DESCUENTO,B.ESCALAV,B.TIPOIVA " +
                  "FROM CANONES,ARTICULOS A,CBARTICULO(CANON,'C',?,?) B " +
                  "WHERE CANON=A.CODIGO AND VENTA " +
                  "ORDER BY ARTICULO,CANON INDEX ARTICULO=?");
        int p = 1;
        canonStatement.setObject (p++, customer);
        canonStatement.setObject (p++, Numbers.ONE);
        canonStatement.setObject (p++, articleRow.getString ("ARTICULO"));
        ResultSet canonRs = canonStatement.executeQuery();
        for (; canonRs.next();) {
            // TIPO picks the rule: "%" charges a percentage of the article's discounted total, "U"
            // scales units by the factor, and "A" merges units across articles. Any other value
            // throws AssertionError.
            switch (canonRs.getString ("TIPO")) {
            case "%":
                addPercentCanon (canonRs, articleRow);
                break;
            case "U":
                addUnitCanon (canonRs, articleRow);
                break;
            case "A":
                addAccumulatedCanon (canonRs, articleRow, canons);
                break;
            default:
                throw new AssertionError();
              }
          }
      }

    private void addPercentCanon (ResultSet canonRs, ResultSet articleRow)
      throws SQLException {
        int escalav = canonRs.getInt ("B.ESCALAV");
        BigDecimal factor = canonRs.getBigDecimal ("FACTOR");
        BigDecimal precio = Numbers.ZERO;
        BigDecimal descuento = Numbers.ZERO;
        if (canonRs.getBoolean ("VALVENTA")) {
            precio = ArticlePricing.applyDiscountTotal (
                BigDecimal.valueOf (articleRow.getInt ("UNIDADES")),
                articleRow.getBigDecimal ("B.PRECIO"),
                articleRow.getBigDecimal ("B.DESCUENTO"));
            // The result is the discounted total times FACTOR over 100, rounded HALF_UP to ESCALAV
            // decimals; e.g. a total of 30.00 with factor 5 and scale 2 gives 1.50.
            precio = precio.multiply (factor).divide (Numbers.HUNDRED, escalav, RoundingMode.HALF_UP);
            descuento = canonRs.getBigDecimal ("B.DESCUENTO");
          }

        SQLRow row = newRow();
        row.set ("ARTICULO",   canonRs, "CANON");
        row.set ("NOMBRE",     canonRs, "B.NOMBRE");
        // One unit, so PRECIO carries the whole percentage amount; with VALVENTA false both price
        // and discount stay zero.
        row.set ("UNIDADES",   Numbers.ONE);
        row.set ("PRECIO",     precio);
        row.set ("DESCUENTO",  descuento);
        row.set ("TIPOIVA",    canonRs, "B.TIPOIVA");
        row.set ("REQUIV",     canonRs, "A.REQUIV");
        row.set ("CANON",      "%");
        rows.add (row);
      }

    private void addUnitCanon (ResultSet canonRs, ResultSet articleRow)
      throws SQLException {
        BigDecimal factor = canonRs.getBigDecimal ("FACTOR");
        BigDecimal cantidad = BigDecimal.valueOf (articleRow.getInt ("UNIDADES"));
        BigDecimal precio = Numbers.ZERO;
        BigDecimal descuento = Numbers.ZERO;
        // Sin factor, una sola unidad.
        if (factor.signum() == 0)
            cantidad = Numbers.ONE;
        else
            cantidad = multiplyRounded (cantidad, factor);
        if (canonRs.getBoolean ("VALVENTA")) {
            // Unlike the percent canon, the price comes from the canon article's own price rather
            // than from the article's total.
            precio = canonRs.getBigDecimal ("B.PRECIO");
            descuento = canonRs.getBigDecimal ("B.DESCUENTO");
          }

        SQLRow row = newRow();
        row.set ("ARTICULO",   canonRs, "CANON");
        row.set ("NOMBRE",     canonRs, "B.NOMBRE");
        row.set ("UNIDADES",   cantidad);
        row.set ("PRECIO",     precio);
        row.set ("DESCUENTO",  descuento);
        row.set ("TIPOIVA",    canonRs, "B.TIPOIVA");
        row.set ("REQUIV",     canonRs, "A.REQUIV");
        row.set ("CANON",      "U");
        rows.add (row);
      }

    private void addAccumulatedCanon (
        ResultSet canonRs, ResultSet articleRow, TreeMap canons)
      throws SQLException {
        String articleCode = canonRs.getString ("CANON");
        BigDecimal factor = canonRs.getBigDecimal ("FACTOR");
        BigDecimal cantidad = BigDecimal.valueOf (articleRow.getInt ("UNIDADES"));
        // Each article contributes its units times FACTOR, rounded, to the shared canon row.
        cantidad = multiplyRounded (cantidad, factor);

        SQLRow canon = (SQLRow)canons.get (articleCode);
        // The first article with this canon fixes the row's name, price, discount and VAT type;
        // later articles only add units.
        if (canon == null) {
            BigDecimal precio = Numbers.ZERO;
            BigDecimal descuento = Numbers.ZERO;
            if (canonRs.getBoolean ("VALVENTA")) {
                precio = canonRs.getBigDecimal ("B.PRECIO");
                descuento = canonRs.getBigDecimal ("B.DESCUENTO");
              }
            canon = newRow();
            canon.set ("ARTICULO",   articleCode);
            canon.set ("NOMBRE",     canonRs, "B.NOMBRE");
            canon.set ("UNIDADES",   cantidad);
            canon.set ("PRECIO",     precio);
            canon.set ("DESCUENTO",  descuento);
            canon.set ("TIPOIVA",    canonRs, "B.TIPOIVA");
            canon.set ("REQUIV",     canonRs, "A.REQUIV");
            canon.set ("CANON",      "A");
            canons.put (articleCode, canon);
          }
        else {
            // e.g. 3 units from one article and -3 from another leave 0, so the row is dropped. A
            // later article with this canon then starts a fresh row with only its own units.
            canon.add ("UNIDADES", cantidad);

            // Si las unidades se anulan, no se muestra.
            if (canon.getBigDecimal ("UNIDADES").signum() == 0)
                canons.remove (articleCode);
          }
      }

    private BigDecimal multiplyRounded (BigDecimal unidades, BigDecimal factor)
      throws SQLException {
        // Uses settings, so it relies on loadCart having created them first.
        int escaladecim = settings.getEscalau();
        return unidades.multiply (factor).setScale (escaladecim, RoundingMode.HALF_UP);
      }

    private void addCustomerDiscounts (Integer customer)
      throws SQLException {
        // Each pair is a CLIENTES column and the label placed in NOMBRE.
        final String[][] DISCOUNTS = new String[][] {
            { "DTOCOM", "Descuento comercial" },
            { "DTOESP", "Descuento especial" },
            { "DTOPPAG","Descuento por pronto pago" }
          };
        // Without a customer, no discount rows are added.
        if (customer == null)
            return;
        if (customerStatement == null)
            customerStatement = prepareStatement2 (
                "SELECT DTOCOM,DTOESP,DTOPPAG FROM CLIENTES " +
                    "WHERE CODIGO=?");
        customerStatement.setObject (1, customer);
        ResultSet customerRs = customerStatement.executeQuery();
        customerRs.next();
        for (String[] disc : DISCOUNTS) {
            BigDecimal dto = customerRs.getBigDecimal (disc[0]);
            // Only a nonzero discount gives a row, and that row holds just DESCUENTO and NOMBRE.
            if (dto.signum() != 0) {
                SQLRow row = newRow();
                row.set ("DESCUENTO",dto);
                row.set ("NOMBRE",   disc[1]);
                rows.add (row);
              }
          }
      }

    private void addShippingCharge() // Portes.
      throws SQLException {
        // With no shipping amount or a zero amount, no shipping row is added.
        BigDecimal portesimp = settings.getPortesImp();
        if (portesimp == null || portesimp.signum() == 0)
            return;
        BigDecimal portesmin = settings.getPortesMin();
        if (portesmin != null && portesmin.signum() > 0) {
                // Hay un importe mínimo para los portes, evitar portes si se sobrepasa.
            BigDecimal total = Numbers.ZERO;
            for (SQLRow articleRow : (LinkedList<SQLRow>)rows) {
                BigDecimal unidades = articleRow.getBigDecimal ("UNIDADES");
                BigDecimal precio = articleRow.getBigDecimal ("PRECIO");
                BigDecimal descuento = articleRow.getBigDecimal ("DESCUENTO");
                Integer tipoiva = articleRow.getInteger ("TIPOIVA");

                // Rows without a VAT type, such as ones with a null TIPOIVA, are summed without
                // VAT.
                if (tipoiva != null) { // Precio con IVA.
                    BigDecimal porcent = settings.getPorcent (tipoiva);
                    precio = ArticlePricing.addVat (precio, porcent, 2);
                  }

                total = total.add (
                    ArticlePricing.applyDiscountTotal (unidades, precio, descuento));
              }
            // Reaching the minimum exactly also waives the charge; e.g. a minimum of 50 with a
            // total of 50.00 returns, while 49.99 adds the PORTES row.
            if (total.compareTo (portesmin) >= 0)
                return;
          }
        // The shipping row has PRECIO and TIPOIVA but no UNIDADES.
        SQLRow row = newRow();
        row.set ("NOMBRE", "PORTES");
        row.set ("PRECIO", portesimp);
        row.set ("TIPOIVA",settings.getIvaPortes());
        rows.add (row);
      }

    /**
     * Returns the live queue itself, which nextRow also empties.
     */
    public LinkedList getRows() {
        return rows;
      }

    private void addArticle (String articleCode, int units)
      throws SQLException {
        // The temporary tables are created on the first ADD, before its statements are prepared.
        if (!hasTable ("#CARRITO"))
            createTempTables();
        if (insertStatement == null)
            insertStatement = prepareInsert ("#CARRITO", new String[] {
                "UNIDADES", "ARTICULO" });
        if (addUpdateStatement == null)
            addUpdateStatement = prepareStatement2 (
                "UPDATE #CARRITO SET UNIDADES=UNIDADES+? " +
                    "WHERE ARTICULO=?");
        // Only an existing article goes into the cart.
        if (articleStatement == null)
            articleStatement = prepareStatement2 (
                "SELECT CODIGO FROM ARTICULOS WHERE CODIGO=?");
        articleStatement.setObject (1, articleCode);
        // An unknown article fails before any write, so #CARRITO and #PEDIDO are left as they
        // were.
        if (!articleStatement.executeQuery().next())
            throw new SQLException (
                "El artículo " + articleCode + " no existe.");

        // Units are added to an existing line, and only when no row changed is a new line
        // inserted; e.g. 2 in the cart plus ADD 3 gives 5. Each runUpdate call flushes #PEDIDO
        // first, but the second call finds it already empty.
        if (0 == runUpdate (addUpdateStatement, units, articleCode))
            runUpdate (insertStatement, units, articleCode);
      }

    private void setArticleUnits (String articleCode, int units)
      throws SQLException {
        if (setUpdateStatement == null)
            setUpdateStatement = prepareStatement2 (
                "UPDATE #CARRITO SET UNIDADES=? WHERE ARTICULO=?");
        if (deleteStatement == null)
            deleteStatement = prepareStatement2 (
                "DELETE FROM #CARRITO WHERE ARTICULO=?");

        // getUnits throws when the article is absent, so SET can change or remove a line but
        // cannot create one.
        int existentes = getUnits (articleCode);
        SQLRow row = newRow();
        // The queued row holds the change, not the new total; e.g. 5 in the cart with SET 2 gives
        // -3.
        row.set ("UNIDADES", BigDecimal.valueOf (units - existentes));
        rows.add (row);

        // Zero or negative units delete the line. A write that affects no row throws an
        // SQLException with no message.
        if (units > 0) {
            if (0 == runUpdate (setUpdateStatement, units, articleCode))
                throw new SQLException();
          }
        else {
            if (0 == runUpdate (deleteStatement, articleCode))
                throw new SQLException();
          }
      }

    private int getUnits (String articleCode)
      throws SQLException {
        if (unitsStatement == null)
            unitsStatement = prepareStatement2 (
                "SELECT UNIDADES FROM #CARRITO WHERE ARTICULO=?");
        unitsStatement.setObject (1, articleCode);
        ResultSet rs = unitsStatement.executeQuery();
        if (!rs.next())
            throw new SQLException (
                "El artículo " + articleCode + " no está en el carrito.");
        return rs.getInt ("UNIDADES");
      }

    private int runUpdate (PreparedStatement stmt, Object... params)
      throws SQLException {
        // Runs before binding, so any order recorded in #PEDIDO is cancelled before the cart
        // changes.
        flushOrder();

        for (int ix = 0; ix < params.length; ++ix) {
            // Parameters bind in order from index 1.
            stmt.setObject (ix + 1, params [ix]);
          }
        return stmt.executeUpdate();
      }

    private void flushOrder()
      throws SQLException {
        if (orderStatement == null)
            orderStatement = prepareStatement2 (
                "SELECT ANYO,SERIE,NUMERO FROM #PEDIDO WHERE CODIGO=1");
        // Reads the single row with CODIGO 1; when there is none, nothing is flushed.
        ResultSet pedidoRs = orderStatement.executeQuery();
        if (!pedidoRs.next())
            return;
        Integer anyo = (Integer)pedidoRs.getObject ("ANYO");
        String serie = pedidoRs.getString ("SERIE");
        Integer numero = (Integer)pedidoRs.getObject ("NUMERO");

        if (orderClearStatement == null)
            orderClearStatement = prepareStatement2 (
                "DELETE FROM #PEDIDO");
        // The row is deleted before the cancellation runs, so a failed execute leaves #PEDIDO
        // empty and the order is not flushed again.
        orderClearStatement.executeUpdate();

        if (orderWriter == null)
            (orderWriter = new PurchaseOrderHeader()).copyFrom (this);
        orderWriter.reloadLines ("VENPEDIDOS");
        // ANULAR_RESTO cancels every pending unit of the order's lines.
        orderWriter.execute (new XArray (java.util.Arrays.asList ("ANULAR_RESTO", "VENPEDIDOS", anyo, serie, numero)));
      }

    private void createTempTables()
      throws SQLException {
        // #CARRITO holds one line per article through its key, and #PEDIDO is keyed by CODIGO,
        // which flushOrder reads as 1. The Statement is closed by try-with-resources.
        try (Statement stmt = createStatement2()) {
            stmt.executeUpdate (
                "CREATE TABLE #CARRITO " +
                    "(ARTICULO CHAR(15) NOT NULL," +
                    "UNIDADES INTEGER  NOT NULL," +
                    "PRIMARY KEY (ARTICULO))");
            stmt.executeUpdate (
                "CREATE TABLE #PEDIDO " +
                    "(CODIGO INTEGER NOT NULL," +
                    "ANYO   INTEGER NOT NULL," +
                    "SERIE  CHAR(2) NOT NULL," +
                    "NUMERO INTEGER NOT NULL," +
                    "PRIMARY KEY (CODIGO))");
          }
      }

    // Devuelve null al finalizar:
    @Override
    public SQLRow nextRow() {
        // Rows are consumed from the front, and null marks the end of the queue.
        return rows.isEmpty() ? null : (SQLRow)rows.removeFirst();
      }

    @Override
    public void close()
      throws SQLException {
        // Statements are nulled so a later call prepares them again, and any queued rows are
        // discarded.
        closeResource (cartStatement);
        cartStatement = null;
        closeResource (unitsStatement);
        unitsStatement = null;
        closeResource (insertStatement);
        insertStatement = null;
        closeResource (addUpdateStatement);
        addUpdateStatement = null;
        closeResource (setUpdateStatement);
        setUpdateStatement = null;
        closeResource (deleteStatement);
        deleteStatement = null;
        closeResource (orderStatement);
        orderStatement = null;
        closeResource (orderClearStatement);
        orderClearStatement = null;
        closeResource (canonStatement);
        canonStatement = null;
        closeResource (customerStatement);
        customerStatement = null;
        closeResource (articleStatement);
        articleStatement = null;
        closeResource (orderWriter);
        closeResource (settings);
        rows.clear();
      }

    private PreparedStatement canonStatement;
    private PreparedStatement customerStatement;
    private PreparedStatement articleStatement;
    private PreparedStatement cartStatement;
    private PreparedStatement unitsStatement;
    private PreparedStatement insertStatement;
    private PreparedStatement addUpdateStatement;
    private PreparedStatement setUpdateStatement;
    private PreparedStatement deleteStatement;
    private PreparedStatement orderStatement;
    private PreparedStatement orderClearStatement;
    private WebSettings settings;
    private PurchaseOrderHeader orderWriter;
    /**
     * Shared by loadCart, the actions and nextRow, and cleared at the start of each.
     */
    private LinkedList rows = new LinkedList();

    private static final SQLRowType cartRowType;
    static {
        cartRowType = new SQLRowType();
        cartRowType.add ("ARTICULO",Types.CHAR);
        cartRowType.add ("NOMBRE",  Types.CHAR);
        cartRowType.add ("DESCRIP", Types.CHAR);
        cartRowType.add ("WOBSCLI", Types.CHAR);
        cartRowType.add ("UNIDADES",Types.DECIMAL);
        cartRowType.add ("PRECIO",  Types.DECIMAL);
        cartRowType.add ("DESCUENTO",Types.DECIMAL);
        cartRowType.add ("TIPOIVA", Types.INTEGER);
        cartRowType.add ("REQUIV",  Types.BIT);
        cartRowType.add ("STOCK",   Types.BIT);
        // CANON holds "%", "U" or "A" on canon rows and is null on article, shipping and discount
        // rows.
        cartRowType.add ("CANON",   Types.CHAR);
      }

  }
