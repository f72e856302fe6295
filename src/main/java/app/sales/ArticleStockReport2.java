/*
 * Builds a stock report one row at a time. run reads the parameters, creates a temporary #STOCK
 * table and opens an article query ordered by family and code, and each nextRow call then returns
 * one output row. For each article, units and boxes come from a StockLookup helper, taken at
 * sinceDate when one is given. A price is chosen by priceType: cost, sale price, or a cost worked
 * out from the newest purchase lines. Per-serie stock is collected in #STOCK, rolled back by later
 * movements when a date is set, and can follow the article as extra rows. Statements are prepared
 * lazily with this run's filter and dates written into their text, and rows that must follow the
 * one returned wait in pendingRows.
 */
package app.sales;

import data.jdbc.SQLQuery;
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
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Overrides run, nextRow and close of TypedConnection. Every row follows the static rowType, but
 * each row sets only the columns for its kind: family header, article, warehouse or serie.
 */
public class ArticleStockReport2
extends TypedConnection
{
    /**
     * Cursor over the selected articles. The pricing helpers read its current row, so it must not
     * advance until an article's row is complete.
     */
    protected SQLQuery articleQuery;
    /**
     * Reads back #STOCK rows with nonzero units in SERIE order. When groupByFamily holds it is run
     * again for each article, so nextRow can emit them as serie rows.
     */
    protected SQLQuery stockQuery;
    
    private PreparedStatement warehousesStatement;
    private PreparedStatement serialStockStatement;
    private PreparedStatement purchaseStatement;
    private PreparedStatement familyNameStatement;
    private PreparedStatement stockInsertStatement;
    private PreparedStatement stockUpdateStatement;
    private PreparedStatement stockClearStatement;
    private PreparedStatement priceUpdateStatement;
    
    /**
     * Movement statements keyed by table name plus warehouse column; TRASPLIN with ALMENT and
     * TRASPLIN with ALMSAL are two separate entries.
     */
    private HashMap statementCache = new HashMap();
    
    private StockLookup stockHelper;
    /**
     * Null means all warehouses. When set, it is bound in the stock, serie and movement queries.
     */
    private Integer warehouseFilter;
    private XDate sinceDate;
    /**
     * The day after sinceDate, written as a literal into the movement queries.
     */
    private XDate nextDay;
    private boolean groupByFamily;
    private boolean includeZeroStock;
    private boolean showNegativeStock;
    private boolean withVat;
    private String priceType;
    /**
     * Family of the last header row emitted; a header is produced whenever the current article's
     * family differs from it.
     */
    private String lastFamily;
    /**
     * Set by hasNextArticle from UNICAJA for the current article.
     */
    private BigDecimal unitsPerBox;
    
    /**
     * Rows to return before another article is read: the article row after its family header, and
     * the per-warehouse rows.
     */
    private RingDeque pendingRows = new RingDeque();
    
    /**
     * Output columns shared by every instance and set once in the static block.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("ARTICULO",Types.CHAR)
            .add("ARTSERIE",Types.CHAR)
            .add("ALMACEN",Types.INTEGER)
            .add("FAMILIA",Types.CHAR)
            .add("NOMBRE",Types.CHAR)
            .add("CAJAS",Types.INTEGER)
            .add("UNIDADES",Types.DECIMAL)
            .add("PRECIO",Types.DECIMAL)
            .add("IMPORTE",Types.DECIMAL);
    }
    
    public ArticleStockReport2() { setRowType(rowType); }
    
    @Override
    public void run(XArray params) throws SQLException
    {
        // Parameters are read by position in this fixed order, twelve in all, and the assert
        // checks that none are left. The four Boolean entries are unboxed into primitive fields,
        // so they must not be null.
        Iterator I = params.iterator();
        String codiA = (String)I.next();
        String codiB = (String)I.next();
        String filter = (String)I.next();
        warehouseFilter = (Integer)I.next();
        sinceDate = XDate.get(I.next());
        groupByFamily = (Boolean)I.next();
        includeZeroStock = (Boolean)I.next();
        showNegativeStock = (Boolean)I.next();
        priceType = (String)I.next();
        withVat = (Boolean)I.next();
        Boolean notType = (Boolean)I.next();
        XArray types = (XArray)I.next();
        assert !I.hasNext();
        // A warehouse filter cannot be combined with price type M; this check throws even when
        // assertions are disabled.
        if (warehouseFilter != null
                && priceType != null
                && priceType.equals("M")) {
            throw new AssertionError();
        }
        // With groupByFamily set, includeZeroStock must be set too. That keeps nextRow in its
        // first branch, so serie rows and warehouse rows are not queued together.
        assert !groupByFamily || includeZeroStock;
        
        // Releases statements from a previous run so they are prepared again with the filter and
        // date just read.
        close();
        
        // nextDay and #STOCK are set up before the article query opens, because nextRow uses both.
        updateNextDay();
        createStockTable();
        openArticleQuery(codiA, codiB, filter, notType, types);
    }
    
    private void updateNextDay()
    {
        // Adds one calendar day, so a sinceDate of 31 January gives 1 February; GregorianCalendar
        // rolls over the month and year.
        if (sinceDate == null) {
            nextDay = null;
        } else {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(sinceDate);
            cal.add(GregorianCalendar.DATE,1);
            nextDay = new XDate(cal);
        }
    }
    
    /**
     * One row per serie, holding stock for a single article at a time. PRECIO starts at zero and
     * is filled only by computeAverageCost.
     */
    private void createStockTable() throws SQLException
    {
        StringBuilder out = new StringBuilder();
        out.append("CREATE TABLE #STOCK (");
        out.append("SERIE    CHAR(15) NOT NULL,");
        out.append("UNIDADES DECIMAL(3) NOT NULL,");
        out.append("CAJAS    INTEGER NOT NULL,");
        out.append("PRECIO   DECIMAL NOT NULL,");
        out.append("PRIMARY KEY (SERIE))");
        try (Statement S=createStatement2()) {
            S.executeUpdate(out.toString());
        }
        // Series whose units net to zero are left out of the read-back.
        stockQuery = newQuery("SELECT SERIE,UNIDADES,CAJAS,PRECIO"
                + " FROM #STOCK WHERE UNIDADES<>0 ORDER BY SERIE");
    }
    
    /**
     * Builds the column list for the article query. The price columns depend on priceType, and any
     * other non-null type throws. I.PORCENT comes from the IVATIPOS join that is added when
     * withVat is set.
     */
    protected void appendColumns(StringBuilder out)
    {
        out.append("CODIGO,NOMBRE,FAMILIA,UNICAJA,SERTIP,ESCALAC");
        if (priceType != null) {
            if (priceType.equals("C") || priceType.equals("M")) {
                out.append(",COSTEBRUTO,COSTEFIJO");
            } else if (priceType.equals("V")) {
                out.append(",PVENTA1");
            } else {
                throw new AssertionError();
            }
            if (withVat) out.append(",I.PORCENT");
        }
    }
    
    /**
     * Builds the article query with the INDEX clause for the family and code range. Placeholders
     * are bound in the order they appear in the text: first the two TIPOS_COMPROBAR arguments,
     * then family, lower code and upper code.
     */
    private void openArticleQuery(String codiA, String codiB, String filter, Boolean notType, XArray types)
    {
        StringBuilder out = new StringBuilder();
        out.append("SELECT ");
        appendColumns(out);
        out.append(" FROM ARTICULOS");
        if (withVat) out.append(",IVATIPOS I");
        if (types != null) {
            out.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
        }
        out.append(" WHERE ");
        if (withVat) out.append(" TIPOIVA=I.CODIGO AND ");
        out.append("PSTOCKN<>NULL");
        if (types != null) out.append(" AND TIPOS_COMPROBAR");
        out.append(" ORDER BY FAMILIA,CODIGO");
        // Both code bounds are strict: CODIGO>codiA and CODIGO<codiB.
        if (codiA != null || codiB != null || filter != null) {
            ArrayList indices = new ArrayList();
            if (filter != null) indices.add("FAMILIA=?");
            if (codiA != null) indices.add("CODIGO>?");
            if (codiB != null) indices.add("CODIGO<?");
            // The first condition is written without a comma. At least one condition exists,
            // because the enclosing test requires one of the three values.
            out.append(" INDEX ").append(indices.get(0));
            for (int i=1; i<indices.size(); i++) {
                out.append(",").append(indices.get(i));
            }
        }
        articleQuery = newQuery(out.toString());
        int index=1;
        if (types != null) {
            articleQuery.set(index++,notType);
            articleQuery.set(index++,types);
        }
        if (filter != null) articleQuery.set(index++,filter);
        if (codiA != null) articleQuery.set(index++,codiA);
        if (codiB != null) articleQuery.set(index++,codiB);
        articleQuery.run();
    }
    
    /**
     * Looks up the family name for the header row. The statement is prepared once and reused, and
     * only the first row of its result is read.
     */
    private String lookupFamilyName(String family) throws SQLException
    {
        if (familyNameStatement == null) {
            familyNameStatement = prepareStatement2(
                    "SELECT NOMBRE FROM FAMILIAS WHERE CODIGO=?");
        }
        familyNameStatement.setObject(1,family);
        ResultSet R = familyNameStatement.executeQuery();
        R.next();
        return R.getString(1);
    }
    
    /**
     * Returns all warehouses in code order, as a fresh result set on each call.
     */
    private ResultSet queryWarehouses() throws SQLException
    {
        if (warehousesStatement == null) {
            warehousesStatement = prepareStatement2(
                "SELECT CODIGO,NOMBRE FROM ALMACENES ORDER BY CODIGO");
        }
        return warehousesStatement.executeQuery();
    }
    
    /**
     * The helper is created on first use and set up with copyFrom(this). A set sinceDate selects
     * stock at that date instead of current stock. A null warehouse is passed through unchanged
     * when no filter is set.
     */
    private SQLRow lookupStockRow(String article, Integer warehouse)
    throws SQLException
    {
        if ((stockHelper) == null) {
            (stockHelper=new StockLookup()).copyFrom(this);
        }
        if (sinceDate == null) {
            stockHelper.computeStockForWarehouse(article,warehouse);
        } else {
            stockHelper.computeStockAtDate(article,warehouse,sinceDate);
        }
        return stockHelper.nextRow();
    }
    
    /**
     * Adds gross cost and fixed cost from the current article row, plus VAT when withVat is set.
     * It is the fallback price wherever purchase data does not cover the stock.
     */
    private BigDecimal unitCost()
    {
        BigDecimal amount = articleQuery.getBigDecimal("COSTEBRUTO")
            .add(articleQuery.getBigDecimal("COSTEFIJO"));
        if (withVat) amount = addVat(amount);
        return amount;
    }
    
    private BigDecimal salePrice()
    {
        BigDecimal amount = articleQuery.getBigDecimal("PVENTA1");
        if (withVat) amount = addVat(amount);
        return amount;
    }
    
    /**
     * Adds the percentage at six decimals. With Numbers.HUNDRED as 100, a price of 10 at a rate of
     * 21 gives 10 + 2.100000 = 12.100000. A null rate leaves the price unchanged.
     */
    private BigDecimal addVat(BigDecimal price)
    {
        BigDecimal vat = articleQuery.getBigDecimal("I.PORCENT");
        if (vat != null) {
            price = price.add(price.multiply(vat).divide(Numbers.HUNDRED,6,
                    RoundingMode.HALF_UP));
        }
        return price;
    }
    
    /**
     * Returns the average unit cost of the given units, taken from this article's and serie's
     * purchase lines, newest first.
     */
    private BigDecimal fifoPurchaseCost(String serie, BigDecimal units)
    throws SQLException
    {
        // Zero or negative stock has no purchases to match, so the article's unit cost is used;
        // this also keeps the final division from dividing by zero.
        if (units.signum() <= 0) return unitCost();
        if (purchaseStatement == null) {
            StringBuilder out = new StringBuilder();
            out.append("SELECT UNIDADES,PRECIO,DESCUENTO,");
            out.append("A.DTOCOM,A.DTOESP,A.DTOPPAG,A.CAMBIO ");
            out.append("FROM COMALBLIN,COMALBARANES A ");
            out.append("WHERE PROVEEDOR=A.PROVEEDOR AND FECHA=A.FECHA ");
            out.append("AND NUMERO=A.NUMERO AND UNIDADES>0 AND PRECIO>=0 ");
            out.append("ORDER BY ARTICULO DESC,ARTSERIE DESC,FECHA DESC ");
            out.append("INDEX ARTICULO=?,ARTSERIE=?");
            // The date is written into the statement text when it is prepared, so only purchase
            // lines after this run's sinceDate are read until close clears the statement.
            if (sinceDate != null) out.append(",FECHA>'"+sinceDate+"'");
            purchaseStatement = prepareStatement2(out.toString());
        }
        purchaseStatement.setObject(1,articleQuery.get("CODIGO"));
        purchaseStatement.setObject(2,serie);
        ResultSet R = purchaseStatement.executeQuery();
        BigDecimal result = Numbers.ZERO;
        BigDecimal availableUnits = units;
        // Consumes lines until the units are covered. For 10 units with lines of 6 and then 8, the
        // first line leaves 4. The second drives the remainder to -4, so only 8 - 4 = 4 of its
        // units are counted, and the loop stops.
        while (R.next() && availableUnits.signum() > 0) {
            BigDecimal rowUnits = R.getBigDecimal("UNIDADES");
            availableUnits = availableUnits.subtract(rowUnits);
            if (availableUnits.signum() < 0) rowUnits = rowUnits.add(availableUnits);
            // The price is converted with the header's CAMBIO and kept at six decimals. The line
            // discount is applied first, then the three header discounts.
            BigDecimal price = R.getBigDecimal("PRECIO")
                .multiply(R.getBigDecimal("A.CAMBIO"))
                .setScale(6,RoundingMode.HALF_UP);
            BigDecimal headerDiscount = R.getBigDecimal("DESCUENTO");
            BigDecimal amount = ArticlePricing.applyDiscounts(
                ArticlePricing.applyDiscounts(
                    rowUnits.multiply(price),6,headerDiscount),
                6,R.getBigDecimal("A.DTOCOM"),
                R.getBigDecimal("A.DTOESP"),
                R.getBigDecimal("A.DTOPPAG"));
            if (withVat) amount = addVat(amount);
            result = result.add(amount);
        }
        // Units that no purchase line covers are valued at unitCost; for example, 10 units with
        // only 7 purchased leave 3 at unit cost.
        if (availableUnits.signum() > 0) {
            result = result.add(availableUnits.multiply(unitCost()));
        }
        // Divides by the full unit count at the article's ESCALAC scale; for example, 26 over 10
        // at scale 2 gives 2.60.
        return result.divide(units,
            articleQuery.getInt("ESCALAC"),RoundingMode.HALF_UP);
    }
    
    /**
     * Adds to a serie already in #STOCK, or inserts it with these values and a zero price when the
     * update touches no row. Both statements are prepared together, so the insert exists whenever
     * the update does.
     */
    private void addStock(String serie, BigDecimal units, int boxes)
    throws SQLException
    {
        if (stockUpdateStatement == null) {
            stockUpdateStatement = prepareStatement2("UPDATE #STOCK "
                    + "SET UNIDADES=UNIDADES+?,CAJAS=CAJAS+? WHERE SERIE=?");
            stockInsertStatement = prepareInsert("#STOCK",
                "SERIE","UNIDADES","CAJAS","PRECIO");
        }
        int index=1;
        stockUpdateStatement.setObject(index++,units);
        stockUpdateStatement.setObject(index++,boxes);
        stockUpdateStatement.setObject(index++,serie);
        if (stockUpdateStatement.executeUpdate() == 0) {
            index=1;
            stockInsertStatement.setObject(index++,serie);
            stockInsertStatement.setObject(index++,units);
            stockInsertStatement.setObject(index++,boxes);
            stockInsertStatement.setObject(index++,Numbers.ZERO);
            stockInsertStatement.executeUpdate();
        }
    }
    
    /**
     * Replays the current article's movement lines from the given table into #STOCK. When positive
     * is true they are added back; otherwise their units and boxes are subtracted.
     */
    private void addMovements(String table, String warehouseColumn,
            boolean positive) throws SQLException
    {
        PreparedStatement P = movementQuery(table,warehouseColumn);
        int index=1;
        // The binding order follows the INDEX clause of movementQuery: the warehouse first when
        // filtered, then the article.
        if (warehouseFilter != null) {
            P.setObject(index++,warehouseFilter);
        }
        P.setObject(index++,articleQuery.get("CODIGO"));
        ResultSet R = P.executeQuery();
        while (R.next()) {
            String serie = R.getString("ARTSERIE");
            BigDecimal units = R.getBigDecimal("UNIDADES");
            int boxes = R.getInt("CAJAS");
            if (positive) {
                addStock(serie,units,boxes);
            } else {
                addStock(serie,units.negate(),-boxes);
            }
        }
    }
    
    /**
     * Prepares once per key a query for the table's lines dated after nextDay; SneakyThrows lets
     * SQLException escape without a throws clause. The warehouse column appears in the ordering
     * and index only when warehouseFilter is set, which matches the binding in addMovements.
     */
    @SneakyThrows
    private PreparedStatement movementQuery(String table, String warehouseColumn)
    {
        String key = table + warehouseColumn;
        PreparedStatement result = (PreparedStatement)statementCache.get(key);
        if (result == null) {
            StringBuilder out = new StringBuilder();
            out.append("SELECT ARTSERIE,UNIDADES,CAJAS");
            out.append(" FROM "+table);
            // Lines without a serie are ignored.
            out.append(" WHERE ARTSERIE<>NULL");
            out.append(" ORDER BY ");
            if (warehouseFilter != null) {
                out.append(warehouseColumn+",");
            }
            out.append("ARTICULO,FECHA ");
            out.append("INDEX ");
            if (warehouseFilter != null) {
                out.append(warehouseColumn+"=?,");
            }
            out.append("ARTICULO=?,FECHA>'"+nextDay+"'");
            result = prepareStatement2(out.toString());
            statementCache.put(key,result);
        }
        return result;
    }
    
    /**
     * Empties #STOCK so that series from the previous article do not carry over.
     */
    private void clearStockTable() throws SQLException
    {
        if (stockClearStatement == null) {
            stockClearStatement = prepareStatement2("DELETE FROM #STOCK");
        }
        stockClearStatement.executeUpdate();
    }
    
    /**
     * Fills #STOCK with the article's current serie stock; when no warehouse is fixed, addStock
     * sums a serie across warehouses. With a date set, it then reverses the movements that follow
     * it.
     */
    private void loadSerialStock() throws SQLException
    {
        if (serialStockStatement == null) {
            StringBuilder out = new StringBuilder();
            out.append("SELECT SERIE,STOCKUNI,STOCKCAJ ");
            out.append("FROM ARTSERALM WHERE STOCKUNI<>0 ");
            out.append("ORDER BY ARTICULO,");
            // The ordering and index include the warehouse only when one is fixed, and the binding
            // below follows the same rule.
            if (warehouseFilter == null) {
                out.append("SERIE,ALMACEN INDEX ARTICULO=?");
            } else {
                out.append("ALMACEN,SERIE INDEX ARTICULO=?,ALMACEN=?");
            }
            serialStockStatement = prepareStatement2(out.toString());
        }
        serialStockStatement.setObject(1,articleQuery.get("CODIGO"));
        if (warehouseFilter != null) {
            serialStockStatement.setObject(2,warehouseFilter);
        }
        ResultSet R = serialStockStatement.executeQuery();
        while (R.next()) {
            String serie = R.getString("SERIE");
            BigDecimal units = R.getBigDecimal("STOCKUNI");
            int boxes = R.getInt("STOCKCAJ");
            addStock(serie,units,boxes);
        }
        // Lines from COMALBLIN, AJUSLIN and FABRICENT are subtracted; lines from VENALBLIN,
        // TICKETSLIN, TRABAMAT and FABRICSAL are added back.
        if (sinceDate != null) {
            addMovements("COMALBLIN","ALMACEN",false);
            addMovements("VENALBLIN","ALMACEN",true);
            addMovements("TICKETSLIN","ALMACEN",true);
            addMovements("TRABAMAT","ALMACEN",true);
            addMovements("AJUSLIN","ALMACEN",false);
            addMovements("FABRICENT","ALMACEN",false);
            addMovements("FABRICSAL","ALMACEN",true);
            // TRASPLIN is replayed only for a fixed warehouse: lines on ALMENT are subtracted and
            // lines on ALMSAL are added back.
            if (warehouseFilter != null) {
                addMovements("TRASPLIN","ALMENT",false);
                addMovements("TRASPLIN","ALMSAL",true);
            }
        }
    }
    
    /**
     * Prices each serie in #STOCK with fifoPurchaseCost and stores the result in PRECIO for the
     * serie rows. Returns the unit-weighted average over the series with positive units.
     */
    private BigDecimal computeAverageCost() throws SQLException
    {
        if (priceUpdateStatement == null) {
            priceUpdateStatement = prepareStatement2(
                "UPDATE #STOCK SET PRECIO=? WHERE SERIE=?");
        }
        BigDecimal totalCost = Numbers.ZERO;
        BigDecimal totalUnits = Numbers.ZERO;
        stockQuery.run();
        while (stockQuery.hasNext()) {
            String serie = stockQuery.getString("SERIE");
            BigDecimal units = stockQuery.getBigDecimal("UNIDADES");
            BigDecimal cost = fifoPurchaseCost(serie,units);
            priceUpdateStatement.setObject(1,cost);
            priceUpdateStatement.setObject(2,serie);
            // The serie was just read from #STOCK, so the update must match a row.
            if (priceUpdateStatement.executeUpdate() == 0) throw new AssertionError();
            // Series with negative stock still get a price but stay out of the average; for
            // example, 4 units at 2.00 and 6 at 3.00 give 26.00 over 10 units.
            if (units.signum() > 0) {
                totalUnits = totalUnits.add(units);
                totalCost = totalCost.add(units.multiply(cost));
            }
            stockQuery.next();
        }
        // With no positive stock at all, the result falls back to unitCost.
        if (totalUnits.signum() <= 0) return unitCost();
        return totalCost.divide(totalUnits,
            articleQuery.getInt("ESCALAC"),RoundingMode.HALF_UP);
    }
    
    /**
     * Picks the article's price for the given units. It also rebuilds #STOCK, which the later
     * serie rows read, so it must run before the article cursor advances.
     */
    private BigDecimal resolvePrice(BigDecimal units) throws SQLException
    {
        Object codiS = articleQuery.get("SERTIP");
        clearStockTable();
        // Serie stock is loaded for articles with a SERTIP, and always for type M.
        if (codiS != null || "M".equals(priceType)) {
            loadSerialStock();
        }
        if (priceType == null) {
            return null;
        } else if (priceType.equals("C")) {
            return unitCost();
        } else if (priceType.equals("V")) {
            return salePrice();
        } else {
            assert priceType.equals("M");
            // Without a serie type, the whole article is priced from purchases with a null serie.
            if (codiS == null) {
                return fifoPurchaseCost(null,units);
            } else {
                return computeAverageCost();
            }
        }
    }
    
    /**
     * Leaves PRECIO and IMPORTE unset when there is no price. The amount is rounded to two
     * decimals; for example, 12.100000 times 3 gives 36.30.
     */
    private void setPriceAndAmount(SQLRow R, BigDecimal units,
            BigDecimal price) {
        if (price != null) {
            BigDecimal amount = price.multiply(
                units).setScale(2,RoundingMode.HALF_UP);
            R.set("PRECIO",price).set("IMPORTE",amount);
        }
    }
    
    /**
     * Turns the current #STOCK row into a serie row and advances the cursor. PRECIO is the value
     * stored by computeAverageCost, or the zero written by addStock when that method did not run.
     */
    protected SQLRow buildSerialRow()
    {
        BigDecimal units = stockQuery.getBigDecimal("UNIDADES");
        int boxes = stockQuery.getInt("CAJAS");
        BigDecimal price = stockQuery.getBigDecimal("PRECIO");
        SQLRow result = newRow();
        result.set("ARTSERIE",stockQuery,"SERIE")
            .set("UNIDADES",units)
            .set("CAJAS",StockLookup.boxCount(units,unitsPerBox,boxes));
        setPriceAndAmount(result,units,price);
        stockQuery.next();
        return result;
    }
    
    /**
     * Also caches UNICAJA, which box counts and warehouse rows read.
     */
    protected boolean hasNextArticle()
    {
        boolean result = articleQuery.hasNext();
        if (result) unitsPerBox = articleQuery.getBigDecimal("UNICAJA");
        return  result;
    }
    
    /**
     * Returns queued rows first, then the remaining serie rows of the last article, then rows for
     * the next article that passes the filters. Null means the report is finished.
     */
    @Override
    public SQLRow nextRow() throws SQLException
    {
        if (pendingRows.size() > 0) {
            return (SQLRow)pendingRows.removeFirst();
        }
        if (stockQuery.hasNext()) return buildSerialRow();
        // pendingRows is empty at the top of each pass, because the method returns above whenever
        // it has rows.
        while (hasNextArticle()) {
            String articleCode = articleQuery.getString("CODIGO");
            String familyCode = articleQuery.getString("FAMILIA");
            SQLRow stockRow = lookupStockRow(articleCode,warehouseFilter);
            BigDecimal stockUnits = stockRow.getBigDecimal("STOCKUNI");
            int stockBoxes = stockRow.getInt("STOCKCAJ");
            BigDecimal unitPrice;
            // The price is computed before the skip checks, because resolvePrice also refills
            // #STOCK for this article.
            unitPrice = resolvePrice(stockUnits);
            if (includeZeroStock || warehouseFilter != null) {
                // Skipped when both units and boxes are zero unless zero stock is listed, or,
                // when zero stock is listed without negatives, when units are below zero.
                if ((!includeZeroStock && (stockUnits.signum() == 0) && (stockBoxes == 0))
                        || (includeZeroStock && !showNegativeStock)
                            && stockUnits.signum() < 0) {
                    articleQuery.next();
                    continue;
                }
            } else {
                // With no warehouse filter and zero stock hidden, one row is queued for each
                // warehouse that holds stock, all at the article's single price. An article with
                // no such warehouse is skipped.
                ResultSet warehouses = queryWarehouses();
                while (warehouses.next()) {
                    Integer warehouseCode=(Integer)warehouses.getObject("CODIGO");
                    SQLRow warehouseStock = lookupStockRow(articleCode,warehouseCode);
                    BigDecimal warehouseUnits = warehouseStock.getBigDecimal("STOCKUNI");
                    int warehouseBoxes = warehouseStock.getInt("STOCKCAJ");
                    if ((warehouseUnits.signum() == 0) && (warehouseBoxes == 0)) {
                        continue;
                    }
                    SQLRow warehouseRow = newRow();
                    pendingRows.add(warehouseRow);
                    warehouseRow.set("ALMACEN",warehouseCode)
                        .set("NOMBRE",warehouses,"NOMBRE")
                        .set("UNIDADES",warehouseUnits)
                        .set("CAJAS",unitsPerBox == null ? null : warehouseBoxes);
                    setPriceAndAmount(warehouseRow,warehouseUnits,unitPrice);
                }
                if (pendingRows.isEmpty()) {
                    articleQuery.next();
                    continue;
                }
            }
            SQLRow result = newRow();
            result.set("ARTICULO",articleCode)
                .set("NOMBRE",articleQuery,"NOMBRE")
                .set("UNIDADES",stockUnits)
                .set("CAJAS",StockLookup.boxCount(stockUnits,unitsPerBox,stockBoxes));
            setPriceAndAmount(result,stockUnits,unitPrice);
            // The cursor advances only here, after every read of this article's columns.
            articleQuery.next();
            // Restarts the #STOCK read-back so that the following calls emit this article's serie
            // rows.
            if (groupByFamily) stockQuery.run();
            // When the family matches the previous article, no header is emitted. lastFamily is
            // null before the first article, so that article gets a header.
            if (familyCode.equals(lastFamily)) return result;
            // a new family starts: emit its header row first, the article row follows
            pendingRows.addFirst(result);
            lastFamily = familyCode;
            // The header carries only FAMILIA and the family name. Because of addFirst, the
            // article row comes before any queued warehouse rows.
            result = newRow()
                .set("FAMILIA",familyCode)
                .set("NOMBRE",lookupFamilyName(familyCode));
            return result;
        }
        // Reached only when no article is left and nothing is queued.
        return null;
    }
    
    /**
     * Closes and nulls every statement so that the lazy setup in each method prepares it again,
     * then closes the cached movement statements and empties the cache. run calls this before each
     * new report.
     */
    @Override
    public void close() throws SQLException
    {
        closeResource(articleQuery);
        articleQuery = null;
        closeResource(familyNameStatement);
        familyNameStatement = null;
        closeResource(warehousesStatement);
        warehousesStatement = null;
        closeResource(serialStockStatement);
        serialStockStatement = null;
        closeResource(purchaseStatement);
        purchaseStatement = null;
        closeResource(stockQuery);
        stockQuery = null;
        closeResource(stockInsertStatement);
        stockInsertStatement = null;
        closeResource(stockUpdateStatement);
        stockUpdateStatement = null;
        closeResource(stockClearStatement);
        stockClearStatement = null;
        closeResource(priceUpdateStatement);
        priceUpdateStatement = null;
        for (Iterator I=statementCache.values().iterator(); I.hasNext(); ) {
            ((PreparedStatement)I.next()).close();
        }
        statementCache.clear();
        closeResource(stockHelper);
        stockHelper = null;
    }
}
