/*
 * Reconciles recorded stock for one warehouse and year against the movement lines that should
 * produce it, one article at a time. run reads the arguments, discards statements left from an
 * earlier run, resolves the year's date range and opens the article query. Each nextRow call then
 * fills the shared row with three things: per-type differences between movement lines and
 * ARTICACUM totals, the difference between the stock implied by the latest ARTICACUM record and
 * ARTICALM, and a serial-stock check. Articles with nothing to report are skipped. In recover mode
 * each returned row is also written back as logged movements and an ARTICALM adjustment.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class StockReconciler extends TypedConnection {

    private int year;
    private int warehouse;
    private XDate fromDate;
    private XDate toDate;
    private boolean recover;
    private PreparedStatement cumulativeStatement;
    private PreparedStatement lastCumulativeStatement;
    private PreparedStatement serialStatement;
    private PreparedStatement warehouseStockStatement;
    private PreparedStatement updateStatement;
    private SQLQuery articleQuery;
    /**
     * Supplies the first and last dates of the year; it is created once, given this connection's
     * settings through copyFrom, then reused across runs.
     */
    private NumberSequencer yearBounds;
    private StockMovementWriter movementLog;
    // movement statements keyed by "table.field"
    private HashMap statementCache=new HashMap();

    /**
     * Single row reused for every article; nextRow resets it to the rowType defaults before
     * filling it, so a caller must read a returned row before calling nextRow again.
     */
    private final SQLRow row=newRowOf(rowType);
    private static final SQLRowType rowType=new SQLRowType();

    /**
     * Movement kinds; each names a column pair in ARTICACUM and in the row, with suffix U for
     * units and C for box counts, for example COMPRASU and COMPRASC.
     */
    private static final String[] movementTypes={
        "COMPRAS", "VENTAS", "AJUSTES",
        "FABENT", "FABSAL",
        "TRASPENT", "TRASPSAL"};

    // args: year, warehouse and an optional "RECOVER" flag that writes the differences back
    @Override
    public void run(XArray args) throws SQLException {
        Iterator it=args.iterator();
        // The casts require the year and then the warehouse as Integer values.
        year=((Integer)(it.next())).intValue();
        warehouse=((Integer)(it.next())).intValue();
        recover=false;
        if (it.hasNext()) {
            Object obj=it.next();
            // A third argument other than the exact string RECOVER is rejected; a fourth is only
            // caught when assertions are enabled.
            if (!"RECOVER".equals(obj)) throw new AssertionError();
            recover=true;
            assert (!it.hasNext());
        }
        // Statements prepared by an earlier run have its warehouse, year and dates bound into
        // them, so they are closed and dropped before the new values are used.
        close();
        loadYearBounds();
        openArticleQuery();
    }

    private void loadYearBounds() throws SQLException {
        if (yearBounds==null) {
            yearBounds=new NumberSequencer();
            yearBounds.copyFrom(this);
        }
        fromDate=yearBounds.startDate(year);
        toDate=yearBounds.endDate(year);
    }

    private void openArticleQuery() {
        articleQuery=newQuery(
            "SELECT CODIGO,NOMBRE,SERTIP,UNICAJA "+
            "FROM ARTICULOS "+
            "WHERE PSTOCKN<>NULL ORDER BY CODIGO");
        articleQuery.run();
    }

    /**
     * True only when UNICAJA is present and zero or negative; box counts are read only for such
     * articles, so for others the C fields stay at zero. It reads the current articleQuery row.
     */
    private boolean hasNoBoxUnits() {
        BigDecimal boxUnits=articleQuery.getBigDecimal("UNICAJA");
        return (boxUnits!=null && boxUnits.signum()<=0);
    }

    private void applyCumulative() throws SQLException {
        if (cumulativeStatement==null) {
            cumulativeStatement=prepareStatement2(
                "SELECT * FROM ARTICACUM "+
                "WHERE ARTICULO=? AND ALMACEN=? AND ANYO=?");
            cumulativeStatement.setObject(2,warehouse);
            cumulativeStatement.setObject(3,year);
        }
        // Only the article is bound per call; warehouse and year were bound once when the
        // statement was prepared.
        cumulativeStatement.setObject(1,row.get("CODIGO"));
        ResultSet rset=cumulativeStatement.executeQuery();
        if (rset.next()) {
            for (String s : movementTypes) {
                // Recorded totals are stored negated so that sumMovements can add the actual
                // movement lines on top; a recorded COMPRASU of 10 and lines summing 12 leave 2.
                // With no ARTICACUM row the fields keep their zero defaults.
                row.set(s+"U",rset.getBigDecimal(s+"U").negate());
                if (hasNoBoxUnits()) {
                    row.set(s+"C",-rset.getInt(s+"C"));
                }
            }
        }
    }

    private ResultSet queryWarehouseStock() throws SQLException {
        if (warehouseStockStatement==null) {
            warehouseStockStatement=prepareStatement2(
                "SELECT STOCKUNI,STOCKCAJ FROM ARTICALM "+
                "WHERE ARTICULO=? AND ALMACEN=?");
            warehouseStockStatement.setObject(2,warehouse);
        }
        warehouseStockStatement.setObject(1,row.get("CODIGO"));
        return warehouseStockStatement.executeQuery();
    }

    /**
     * Stores in STOCKUNI and STOCKCAJ the stock implied by the latest cumulative record minus the
     * ARTICALM stock. Example: ARTICALM holds 50 units and the latest record has STKINIU 40,
     * COMPRASU 20 and VENTASU 8 with the rest zero, so STOCKUNI becomes -50+52 = 2.
     */
    private void computeStock() throws SQLException {
        if (lastCumulativeStatement==null) {
            lastCumulativeStatement=prepareStatement2(
                "SELECT * FROM ARTICACUM "+
                "ORDER BY ARTICULO DESC,ALMACEN DESC,ANYO DESC "+
                "INDEX ARTICULO=?,ALMACEN=?");
            // Rows come newest year first within the article and warehouse, so only the first row
            // is read, and it is not limited to the reconciled year.
            lastCumulativeStatement.setFetchSize(1);
            lastCumulativeStatement.setObject(2,warehouse);
        }
        BigDecimal units=Numbers.ZERO;
        int packages=0;
        ResultSet rset=queryWarehouseStock();
        if (rset.next()) {
            units=rset.getBigDecimal("STOCKUNI").negate();
            if (hasNoBoxUnits()) {
                packages=-rset.getInt("STOCKCAJ");
            }
        }
        lastCumulativeStatement.setObject(1,row.get("CODIGO"));
        rset=lastCumulativeStatement.executeQuery();
        if (rset.next()) {
            units=units.add(rset.getBigDecimal("STKINIU")).
                add(rset.getBigDecimal("COMPRASU")).
                add(rset.getBigDecimal("VENTASU").negate()).
                add(rset.getBigDecimal("AJUSTESU")).
                add(rset.getBigDecimal("FABENTU")).
                add(rset.getBigDecimal("FABSALU").negate()).
                add(rset.getBigDecimal("TRASPENTU")).
                add(rset.getBigDecimal("TRASPSALU").negate());
            if (hasNoBoxUnits()) {
                packages+=(
                    rset.getInt("STKINIC")+
                    rset.getInt("COMPRASC")-
                    rset.getInt("VENTASC")+
                    rset.getInt("AJUSTESC")+
                    rset.getInt("FABENTC")-
                    rset.getInt("FABSALC")+
                    rset.getInt("TRASPENTC")-
                    rset.getInt("TRASPSALC"));
            }
        }
        row.set("STOCKUNI",units);
        row.set("STOCKCAJ",packages);
    }

    /**
     * Adds to the row fields type+U and type+C the totals of the movement lines in table whose
     * field column equals the warehouse, for the current article and the year's dates.
     */
    private void sumMovements(
            String table, String field, String type) throws SQLException {
        boolean hasNoUnicaja=hasNoBoxUnits();
        String key=table+"."+field;
        // Statements are cached per table and warehouse column because TRASPLIN is queried twice,
        // once by ALMENT and once by ALMSAL.
        PreparedStatement statement=(PreparedStatement)(statementCache.get(key));
        if (statement==null) {
            statement=prepareMovementQuery(table,field);
            statementCache.put(key,statement);
        }
        statement.setObject(2,row.get("CODIGO"));
        ResultSet rset=statement.executeQuery();
        BigDecimal units=Numbers.ZERO;
        int packages=0;
        while (rset.next()) {
            units=units.add(rset.getBigDecimal("UNIDADES"));
            if (hasNoUnicaja) {
                packages+=rset.getInt("CAJAS");
            }
        }
        // Adding rather than setting keeps the negated recorded totals from applyCumulative and
        // any amount already added by another table for the same type.
        row.add(type+"U",units);
        row.add(type+"C",packages);
    }

    private PreparedStatement prepareMovementQuery(String table,String field) throws SQLException {
        StringBuilder builder=new StringBuilder();
        builder.append("SELECT UNIDADES,CAJAS FROM ");
        builder.append(table);
        builder.append(" ORDER BY ");
        builder.append(field);
        builder.append(",ARTICULO,FECHA INDEX ");
        builder.append(field);
        // The FECHA bounds are index range limits, which include both ends, so movements dated on
        // fromDate or toDate are counted. Parameters 1, 3 and 4 are fixed when the statement is
        // prepared, and only the article (2) is bound per row.
        builder.append("=?,ARTICULO=?,FECHA>?,FECHA<?");
        PreparedStatement statement=prepareStatement2(builder.toString());
        statement.setObject(1,warehouse);
        statement.setObject(3,fromDate);
        statement.setObject(4,toDate);
        return statement;
    }

    private void sumAllMovements() throws SQLException {
        sumMovements("COMALBLIN","ALMACEN","COMPRAS");
        sumMovements("VENALBLIN","ALMACEN","VENTAS");
        // VENTAS is gathered from three tables, so its difference is the sum of all three against
        // a single recorded total.
        sumMovements("TICKETSLIN","ALMACEN","VENTAS");
        sumMovements("TRABAMAT","ALMACEN","VENTAS");
        sumMovements("TRASPLIN","ALMENT","TRASPENT");
        sumMovements("TRASPLIN","ALMSAL","TRASPSAL");
        sumMovements("AJUSLIN","ALMACEN","AJUSTES");
        sumMovements("FABRICENT","ALMACEN","FABENT");
        sumMovements("FABRICSAL","ALMACEN","FABSAL");
    }

    // compares the serial-number stock with the warehouse stock and flags mismatches
    private void checkSerialStock() throws SQLException {
        if (serialStatement==null) {
            serialStatement=prepareStatement2(
                "SELECT STOCKUNI,STOCKCAJ FROM ARTSERALM "+
                "ORDER BY ARTICULO,ALMACEN INDEX ARTICULO=?,ALMACEN=?");
            serialStatement.setObject(2,warehouse);
        }
        BigDecimal warehouseUnits=Numbers.ZERO;
        BigDecimal serialUnits=Numbers.ZERO;
        int warehousePackages=0;
        int serialPackages=0;
        ResultSet rset=queryWarehouseStock();
        if (rset.next()) {
            warehouseUnits=rset.getBigDecimal("STOCKUNI");
            warehousePackages=rset.getInt("STOCKCAJ");
        }
        serialStatement.setObject(1,articleQuery.get("CODIGO"));
        rset=serialStatement.executeQuery();
        while (rset.next()) {
            serialUnits=serialUnits.add(rset.getBigDecimal("STOCKUNI"));
            serialPackages+=rset.getInt("STOCKCAJ");
        }
        boolean hasSerial=articleQuery.get("SERTIP")!=null;
        // A mismatch is flagged when a serial-tracked article's serial stock differs from
        // ARTICALM, or when an article without SERTIP still has serial stock.
        if (hasSerial && serialUnits.compareTo(warehouseUnits)!=0 ||
                !hasSerial && serialUnits.signum()!=0) {
            row.set("SERIE","X");
        }
        if (hasSerial) {
            // For serial-tracked articles the difference from computeStock is replaced by serial
            // minus warehouse stock; 5 serial units against 3 in ARTICALM give 2.
            row.set("STOCKUNI",serialUnits.subtract(warehouseUnits));
            row.set("STOCKCAJ",serialPackages-warehousePackages);
        }
    }

    private void fillRow() throws SQLException {
        row.set("CODIGO",articleQuery);
        row.set("NOMBRE",articleQuery);
        applyCumulative();
        computeStock();
        sumAllMovements();
        checkSerialStock();
    }

    /**
     * Box-count differences count only in recover mode, so a report run skips articles whose only
     * differences are in boxes, while a recover run still corrects them.
     */
    private boolean hasStock() {
        for (String s : movementTypes) {
            if (row.getBigDecimal(s+"U").signum()!=0) return true;
            if (recover) {
                if (row.getInt(s+"C")!=0) return true;
            }
        }
        if (row.getBigDecimal("STOCKUNI").signum()!=0) return true;
        if (recover) {
            if (row.getInt("STOCKCAJ")!=0) return true;
        }
        if (row.isNull("SERIE")==false) return true;
        return false;
    }

    /**
     * Writes one movement per type with a unit or box difference, dated fromDate, through a
     * StockMovementWriter created on first use with this connection's settings.
     */
    private void logMovements() throws SQLException {
        if (movementLog==null) {
            movementLog=new StockMovementWriter();
            movementLog.copyFrom(this);
        }
        String article=row.getString("CODIGO");
        for (String type : movementTypes) {
            BigDecimal units=row.getBigDecimal(type+"U");
            int packages=row.getInt(type+"C");
            if (units.signum()==0 && packages==0) {
                continue;
            }
            movementLog.registerMovement(
                type,article,null,false,
                Integer.valueOf(warehouse),fromDate,units,Integer.valueOf(packages),false);
        }
    }

    /**
     * Adds the difference to the existing ARTICALM values rather than overwriting them; in the
     * computeStock example, 2 is added to the 50 recorded units, giving 52.
     */
    private void updateWarehouseStock() throws SQLException {
        BigDecimal units=row.getBigDecimal("STOCKUNI");
        int packages=row.getInt("STOCKCAJ");
        if (units.signum()==0 && packages==0) return;
        if (updateStatement==null) {
            updateStatement=prepareStatement2(
                "UPDATE ARTICALM "+
                "SET STOCKUNI=STOCKUNI+?,STOCKCAJ=STOCKCAJ+? "+
                "WHERE ARTICULO=? AND ALMACEN=?");
            updateStatement.setObject(4,warehouse);
        }
        updateStatement.setObject(1,units);
        updateStatement.setObject(2,packages);
        updateStatement.setObject(3,row.get("CODIGO"));
        // An article with no ARTICALM row for this warehouse makes the update touch nothing, and
        // that stops the run with an SQLException.
        if (updateStatement.executeUpdate()==0) {
            throw new SQLException();
        }
    }

    // returns the next article with differences, or null when there are no more
    @Override
    public SQLRow nextRow() throws SQLException {
        while (articleQuery.hasNext()) {
            // Defaults are set for each article, so no field keeps what a skipped article left
            // behind (its box counts, which alone don't make a row without recover).
            row.setDefaults();
            fillRow();
            boolean hasData=hasStock();
            // The query advances only after fillRow, because fillRow and its helpers read CODIGO,
            // NOMBRE, UNICAJA and SERTIP from the current article.
            articleQuery.next();
            if (!hasData) continue;
            // Corrections are written before the row is returned, using the differences just
            // computed.
            if (recover) {
                logMovements();
                updateWarehouseStock();
            }
            return row;
        }
        return null;
    }

    @Override
    public void close() throws SQLException {
        closeResource(articleQuery);
        articleQuery=null;
        closeResource(cumulativeStatement);
        cumulativeStatement=null;
        closeResource(lastCumulativeStatement);
        lastCumulativeStatement=null;
        closeResource(serialStatement);
        serialStatement=null;
        closeResource(warehouseStockStatement);
        warehouseStockStatement=null;
        closeResource(updateStatement);
        updateStatement=null;
        // Cached movement statements are closed and the cache emptied, so the next run prepares
        // them again with its own warehouse and dates.
        for (Iterator it=statementCache.values().iterator(); it.hasNext(); ) {
            ((PreparedStatement)(it.next())).close();
        }
        statementCache.clear();
        closeResource(yearBounds);
        closeResource(movementLog);
    }

    static {
        // Row layout: article code and name, a U/C pair per movement type, the stock difference
        // pair and the serial mismatch flag; the numeric fields default to zero, which setDefaults
        // relies on.
        rowType.add("CODIGO",Types.CHAR);
        rowType.add("NOMBRE",Types.CHAR);
        for (String s : movementTypes) {
            rowType.add(s+"U",Types.DECIMAL,Numbers.ZERO);
            rowType.add(s+"C",Types.INTEGER,Integer.valueOf(0));
        }
        rowType.add("STOCKUNI",Types.DECIMAL,Numbers.ZERO);
        rowType.add("STOCKCAJ",Types.INTEGER,Integer.valueOf(0));
        rowType.add("SERIE",Types.CHAR);
    }
}
