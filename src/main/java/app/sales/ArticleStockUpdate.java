/*
 * Builds one summary row for a single article: its stock, its latest purchase and the date of its
 * most recent movement. run fills the shared buffer row through three loaders in turn, and nextRow
 * hands that row out once per run. loadStock delegates to a lazily created StockLookup that copies
 * this connection. loadPurchase reads the newest purchase line, and loadUpdateDate keeps the
 * latest of the last sale, ticket and work dates. Each statement is prepared on first use and then
 * reused until close.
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
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ArticleStockUpdate extends TypedConnection
{
    // statements
    private PreparedStatement salesStmt;
    private PreparedStatement purchaseStmt;
    private PreparedStatement lastSaleStmt;
    private PreparedStatement ticketStmt;
    private PreparedStatement workStmt;
    private StockLookup stockLoader;
    // work variables
    private boolean ready;
    // buffer row
    private final SQLRow row = newRowOf(rowType);
    /**
     * The static block runs at class initialisation, before any instance exists, so rowType is
     * ready when row is created.
     */
    private static final SQLRowType rowType;

    static
    {
		rowType = new SQLRowType();
        rowType.add("STOCKUNI", Types.DECIMAL);
        rowType.add("STOCKCAJ", Types.INTEGER);
		rowType.add("UCPROVEEDOR", Types.INTEGER);
        rowType.add("UCNOMBRE", Types.CHAR);
		rowType.add("UCFECHA", Types.DATE);
        rowType.add("UCPRECIO", Types.DECIMAL);
        rowType.add("UCDESCUENTO", Types.DECIMAL);
		rowType.add("UCNETO", Types.DECIMAL);
        rowType.add("UVFECHA", Types.DATE);
    }

    @Override
    public void run(XArray iterator) throws SQLException
    {
        Iterator<Object> it = iterator.iterator();
        String article = (String) it.next();
        assert !it.hasNext();
        assert article != null;

        // ready is set only after all three loaders have returned.
        loadStock(article);
        loadPurchase(article);
        loadUpdateDate(article);

        ready = true;
    }

    private void loadStock(String article) throws SQLException
    {
        if (stockLoader == null) 
        {
            stockLoader = new StockLookup();
            stockLoader.copyFrom(this);
        }
        stockLoader.computeStock(article);

        // STOCKUNI and STOCKCAJ are both taken from the first row returned by StockLookup.
        SQLRow r = stockLoader.nextRow();
        row.set("STOCKUNI", r);
        row.set("STOCKCAJ", r);
    }

    private void loadPurchase(String article) throws SQLException
    {
        if (purchaseStmt == null)
        {
            purchaseStmt = prepareStatement2(
                "SELECT PROVEEDOR,FECHA,PRECIO,DESCUENTO,X.NOMBREF,C.CAMBIO,A.ESCALAC "+
				"FROM COMALBLIN,PROVEEDORES P,CONTACTOS X,COMALBARANES C,ARTICULOS A "+
				"WHERE PROVEEDOR=P.CODIGO AND P.TIPO=X.TIPO AND PROVEEDOR=X.CODIGO AND "+
				"PROVEEDOR=C.PROVEEDOR AND FECHA=C.FECHA AND NUMERO=C.NUMERO AND "+
				"ARTICULO=A.CODIGO "+
                "ORDER BY ARTICULO DESC,FECHA DESC "+
                "INDEX ARTICULO=?");
            // Only the first row is read. Because the ordering puts the newest date first, that
            // row is the latest purchase of the article.
            purchaseStmt.setFetchSize(1);
        }

        Integer supplier = null;
        String supplierName = null;
        XDate date = null;
        BigDecimal price = null;
        BigDecimal discount = null;
        BigDecimal net = null;
        purchaseStmt.setObject(1, article);
        ResultSet rs = purchaseStmt.executeQuery();
        // With no purchase, all six columns are set to null, which clears the previous article's
        // values from the reused row.
        if (rs.next())
        {
            supplier = (Integer) rs.getObject("PROVEEDOR");
            date = (XDate) rs.getDate("FECHA");

            BigDecimal p = rs.getBigDecimal("PRECIO");
            discount = rs.getBigDecimal("DESCUENTO");
            supplierName = rs.getString("X.NOMBREF");

            BigDecimal change = rs.getBigDecimal("C.CAMBIO");
            int scale = rs.getInt("A.ESCALAC");
            
            // The price is adjusted by the delivery note's exchange value and the article's scale,
            // and the net price applies the discount to that adjusted price.
            price = ArticlePricing.scalePrice(p,change,scale);
            net = ArticlePricing.applyDiscount(price,discount);
        }

        row.set("UCPROVEEDOR", supplier);
        row.set("UCNOMBRE", supplierName);
        row.set("UCFECHA", date);
        row.set("UCPRECIO", price);
        row.set("UCDESCUENTO", discount);
        row.set("UCNETO", net);
    }

    private void loadUpdateDate(String article) throws SQLException
    {
        XDate date = loadSaleDate(article);
        XDate ticketDate = loadTicketDate(article);
        XDate workDate = loadWorkDate(article);

        // Each later candidate replaces date when date is null or earlier. For example, no sale, a
        // ticket on day 5 and work on day 2 give day 5.
        if (ticketDate != null)
        if (date == null || date.compareTo(ticketDate) < 0)
            date = ticketDate;
        if (workDate != null)
        if (date == null || date.compareTo(workDate) < 0)
            date = workDate;

        row.set("UVFECHA", date);
    }

    private XDate loadSaleDate(String article) throws SQLException
    {
        if (lastSaleStmt == null)
        {
            lastSaleStmt = prepareStatement2(
				"SELECT FECHA FROM VENALBLIN "+
                "ORDER BY ARTICULO DESC,FECHA DESC "+
                "INDEX ARTICULO=?");
            // The newest sale sorts first, so a single fetched row is enough.
            lastSaleStmt.setFetchSize(1);
        }

        lastSaleStmt.setObject(1, article);
        ResultSet rs = lastSaleStmt.executeQuery();
        XDate date = rs.next() ? (XDate) rs.getObject("FECHA") : null;
        return date;
    }

    private XDate loadTicketDate(String article) throws SQLException
    {
        if (ticketStmt == null)
        {
            ticketStmt = prepareStatement2(
				"SELECT FECHA FROM TICKETSLIN "+
                "ORDER BY ARTICULO DESC,FECHA DESC "+
                "INDEX ARTICULO=?");
        }

        ticketStmt.setObject(1, article);
        ResultSet rs = ticketStmt.executeQuery();
        // A null result means the article has no ticket lines.
        XDate date = rs.next() ? (XDate) rs.getObject("FECHA") : null;
        return date;
    }

    private XDate loadWorkDate(String article) throws SQLException
    {
        if (workStmt == null)
        {
            workStmt = prepareStatement2(
				"SELECT FECHA FROM TRABAMAT "+
                "ORDER BY ARTICULO DESC,FECHA DESC "+
                "INDEX ARTICULO=?");
        }

        workStmt.setObject(1, article);
        ResultSet rs = workStmt.executeQuery();
        XDate date = rs.next() ? (XDate) rs.getObject("FECHA") : null;
        return date;
    }

    @Override
    public SQLRow nextRow()
    {
        // Returns the row once per run, and null on the next call.
        boolean b = ready;
        ready = false;
        return (b) ? row : null;
    }

    @Override
    public void close() throws SQLException
    {
        closeResource(salesStmt);           salesStmt = null;
        closeResource(purchaseStmt);        purchaseStmt = null;
        closeResource(lastSaleStmt);        lastSaleStmt = null;
        closeResource(ticketStmt);          ticketStmt = null;
        closeResource(workStmt);            workStmt = null;
        closeResource(stockLoader);
    }
}
