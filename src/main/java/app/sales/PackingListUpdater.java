/*
 * Applies packing-list edits for one sale document, keyed by year, series and number, to the
 * VENALBPACK table and to the document header held by a DeliveryNote. run reads the operation and
 * its arguments and positions the header. It then adds package lines, deletes one, renumbers a
 * package, rewrites the header's packing fields or clears the packing. Adding and deleting lines
 * also adjust the header's BULTOS and PESO and leave the new totals in a summary row that nextRow
 * returns once. Statements and helpers are created on first use and kept across runs.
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
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PackingListUpdater extends TypedConnection {

    /**
     * Each statement is prepared on first use and reused by later runs. close releases them and
     * resets the fields to null, so the next use prepares them again.
     */
    private PreparedStatement bultoQuery;
    private PreparedStatement lineCountQuery;
    private PreparedStatement packLineQuery;
    private PreparedStatement updateUnitsStmt;
    private PreparedStatement insertPackStmt;
    private PreparedStatement deleteLineStmt;
    private PreparedStatement renumberStmt;
    private PreparedStatement weightQuery;
    private PreparedStatement deletePackStmt;
    /**
     * Both helpers are built on first use from this object through copyFrom. One supplies the unit
     * limit for a sale line, and the other edits the document header.
     */
    private SaleLineUnits unitsChecker;
    private DeliveryNote packingEditor;
    /**
     * Set when updatePackTotals refreshes packSummary, and cleared at the start of run and when
     * nextRow hands the summary out.
     */
    private boolean changed;
    private final SQLRow packSummary = newRowOf(summaryRowType);
    
    @Override
    public void run(XArray args) throws SQLException {
        // args holds the operation name and a list. The list starts with the document's year,
        // series and number, followed by the values that operation needs.
        assert args.size() == 2;
        String op = (String)args.get(0);
        Iterator i = ((XArray)args.get(1)).iterator();
        
        Integer year = (Integer)i.next();
        String series = (String)i.next();
        Integer number = (Integer)i.next();
        // Reset first, so an operation that never touches the totals does not report the summary
        // of an earlier run.
        changed = false;
        // Every operation works on the header, so lockHeader and seek run before any of them.
        openPacking(year, series, number);
        
        if (op.equals("INSERT")) {
            Integer bulto = (Integer)i.next();
            int packCount = ((Integer)i.next()).intValue();
            XArray packLines = (XArray)i.next();
            assert !i.hasNext();
            
            // The same lines are inserted packCount times. With a null bulto each pass opens a new
            // package, so a count of 3 gives three packages. With a given bulto, the units are
            // added to that package three times.
            for (int k = 0; k < packCount; k++) {
                insertPackLines(year, series, number, bulto, packLines);
            }
            
        } else if (op.equals("DELETE")) {
            Integer bulto = (Integer)i.next();
            Integer line = (Integer)i.next();
            assert !i.hasNext();
            
            deletePackLine(year, series, number, bulto, line);            
            
        } else if (op.equals("NUMERO")) {
            Integer bulto = (Integer)i.next();
            Integer newBulto = (Integer)i.next();
            assert !i.hasNext();
            
            renumberBulto(year, series, number, bulto, newBulto);
            
        } else if (op.equals("ALB_UPDATE")) {
            // The header values are written as given, including BULTOS and PESO, and no summary
            // row results.
            XDate packDate = XDate.get(i.next());
            String packText = (String)i.next();
            Integer atransport = (Integer)i.next();
            Integer bultos = (Integer)i.next();
            BigDecimal peso = (BigDecimal)i.next();
            String volumen = (String)i.next();
            assert !i.hasNext();
            
            updatePackHeader(packDate, packText, atransport, bultos, peso, volumen);
            
        } else if (op.equals("ALB_DELETE")) {
            deletePack();
            
        } else {
            throw new AssertionError();
        }
    }
    
    private void openPacking(Integer year, String series, Integer number) throws SQLException {
        if (packingEditor == null) {
            packingEditor = new DeliveryNote();
            packingEditor.copyFrom(this);
        }
        packingEditor.lockHeader();
        packingEditor.seek(year, series, number);
    }
    
    /**
     * Adds lineDelta to BULTOS and weightDelta to PESO, writes the header, and stores the new
     * totals with the package number in packSummary; NUMERO there carries the package, not the
     * document. Example: BULTOS 4 and PESO 12.500, then deleting the last line of package 2
     * weighing 1.250, gives BULTOS 3, PESO 11.250, NUMERO 2.
     */
    private void updatePackTotals(Integer lineDelta, BigDecimal weightDelta, Integer row) throws SQLException {
        SQLRow saleRow = packingEditor.headerRow();
        saleRow.set("BULTOS", saleRow.getInt("BULTOS") + lineDelta.intValue());
        saleRow.set("PESO", saleRow.getBigDecimal("PESO").add(weightDelta));
        packingEditor.updateHeader();
        packSummary.set("BULTOS", saleRow);
        packSummary.set("PESO", saleRow);
        packSummary.set("NUMERO", row);
        changed = true;
    }
    
    private void addPackUnits(
                Integer year, String series, Integer number,
                Integer bulto, Integer line, BigDecimal units) throws SQLException {
        // The limit is checked before any write, so a rejected amount changes nothing.
        checkUnits(year, series, number, line, units);
        if (updateUnitsStmt == null) {
            updateUnitsStmt = prepareStatement2(
                "UPDATE VENALBPACK SET UNIDADES=UNIDADES+?"
                + " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND BULTO=? AND LINEA=?");
        }
        int p = 1;
        updateUnitsStmt.setObject(p++, units);
        updateUnitsStmt.setObject(p++, year);
        updateUnitsStmt.setObject(p++, series);
        updateUnitsStmt.setObject(p++, number);
        updateUnitsStmt.setObject(p++, bulto);
        updateUnitsStmt.setObject(p++, line);
        // When no row is updated, this sale line is not yet in the package, so it is inserted with
        // the units as its starting count. Adding 2 units to an existing row holding 5 gives 7;
        // when the row is missing, a new row with 2 is created.
        if (updateUnitsStmt.executeUpdate() == 0) {
            if (insertPackStmt == null) {
                insertPackStmt = prepareStatement2(
                    "INSERT INTO VENALBPACK (ANYO,SERIE,NUMERO,BULTO,LINEA,UNIDADES)"
                    + " VALUES (?,?,?,?,?,?)");
            }
            p = 1;
            insertPackStmt.setObject(p++, year);
            insertPackStmt.setObject(p++, series);
            insertPackStmt.setObject(p++, number);
            insertPackStmt.setObject(p++, bulto);
            insertPackStmt.setObject(p++, line);
            insertPackStmt.setObject(p++, units);
            insertPackStmt.executeUpdate();
        }
    }
    
    private void deletePackLine(Integer year, String series, Integer number,
            Integer bulto, Integer line) throws SQLException {
        // The units and article are read before the delete, because the weight to remove is worked
        // out from them.
        ResultSet rs = queryPackLine(year, series, number, bulto, line);
        String article = rs.getString("L.ARTICULO");
        BigDecimal weight = weightOf(article, rs.getBigDecimal("UNIDADES"));
        if (deleteLineStmt == null) {
            deleteLineStmt = prepareStatement2("DELETE FROM VENALBPACK"
                + " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND BULTO=? AND LINEA=?");
        }
        int p = 1;
        deleteLineStmt.setObject(p++, year);
        deleteLineStmt.setObject(p++, series);
        deleteLineStmt.setObject(p++, number);
        deleteLineStmt.setObject(p++, bulto);
        deleteLineStmt.setObject(p++, line);
        // When no row is deleted, the package line did not exist, and the exception is thrown
        // before the totals change.
        if (deleteLineStmt.executeUpdate() == 0) {
            throw new SQLException();
        }
        boolean hasLines = hasPackRows(year, series, number, bulto);
        // The package count drops by one only when this was its last line, while the weight always
        // drops by the line's weight.
        updatePackTotals(hasLines ? 0 : -1, weight.negate(), bulto);
    }
    
    private boolean hasPackRows(Integer year, String series, Integer number, Integer bulto) throws SQLException {
        return queryPackLines(year, series, number, bulto).next();
    }
    
    private ResultSet queryPackLines(Integer year, String series,
            Integer number, Integer bulto) throws SQLException {
        if (lineCountQuery == null) {
            lineCountQuery = prepareStatement2(
                "SELECT LINEA FROM VENALBPACK"
                + " ORDER BY ANYO,SERIE,NUMERO,BULTO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?,BULTO=?");
            // A fetch size of one suits hasPackRows, which reads only the first row; renumberBulto
            // still walks every row.
            lineCountQuery.setFetchSize(1);
        }
        int p = 1;
        lineCountQuery.setObject(p++, year);
        lineCountQuery.setObject(p++, series);
        lineCountQuery.setObject(p++, number);
        lineCountQuery.setObject(p++, bulto);
        return lineCountQuery.executeQuery();
    }
    
    private Integer nextBulto(Integer year, String series, Integer number) throws SQLException {
        if (bultoQuery == null) {
            bultoQuery = prepareStatement2(
                "SELECT BULTO FROM VENALBPACK"
                + " ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,BULTO DESC,LINEA DESC"
                + " INDEX ANYO=?,SERIE=?,NUMERO=?");
            bultoQuery.setFetchSize(1);
        }
        int p = 1;
        bultoQuery.setObject(p++, year);
        bultoQuery.setObject(p++, series);
        bultoQuery.setObject(p++, number);
        // The descending order puts the highest package number first, so the next number is that
        // plus one, or 1 when the document has no package lines yet. For example, packages 1, 2
        // and 5 give 6.
        Integer result = 1;
        ResultSet rs = bultoQuery.executeQuery();
        if (rs.next()) {
            result = rs.getInt("BULTO") + 1;
        }
        return result;
    }
    
    private void checkUnits(Integer year, String series, Integer number,
            Integer line, BigDecimal units) throws SQLException {
        if (unitsChecker == null) {
            unitsChecker = new SaleLineUnits();
            unitsChecker.copyFrom(this);
        }
        // Asking for more units than the checker's figure for that sale line fails the whole
        // operation, with a message.
        if (units.compareTo(unitsChecker.getUnits(year, series, number, line)) > 0) throw new SQLException(
            "Las unidades del packing list superan a las pendientes.");
    }
    
    private BigDecimal weightOf(String article, BigDecimal units)
            throws SQLException {
        // A line without an article adds no weight.
        if (article == null) {
            return Numbers.ZERO;
        }
        if (weightQuery == null) {
            weightQuery = prepareStatement2("SELECT PESO FROM ARTICULOS WHERE CODIGO=?");
        }
        weightQuery.setObject(1, article);
        ResultSet rs = weightQuery.executeQuery();
        rs.next();
        // The article's weight per unit is multiplied by the units and rounded half up to three
        // decimals: 0.4125 times 3 units is 1.2375, which is stored as 1.238.
        return rs.getBigDecimal("PESO").multiply(units).setScale(3, RoundingMode.HALF_UP);
    }
    
    private ResultSet queryPackLine(Integer year, String series, Integer number,
            Integer bulto, Integer line) throws SQLException {
        if (packLineQuery == null) {
            // Joins the package row with its sale line L on year, series, number and line, to
            // obtain the article.
            packLineQuery = prepareStatement2(
                "SELECT UNIDADES,L.ARTICULO"
                + " FROM VENALBPACK,VENALBLIN L"
                + " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND BULTO=? AND LINEA=?"
                + " AND ANYO=L.ANYO AND SERIE=L.SERIE AND NUMERO=L.NUMERO AND LINEA=L.LINEA");
        }
        int p = 1;
        packLineQuery.setObject(p++, year);
        packLineQuery.setObject(p++, series);
        packLineQuery.setObject(p++, number);
        packLineQuery.setObject(p++, bulto);
        packLineQuery.setObject(p++, line);
        ResultSet rs = packLineQuery.executeQuery();
        // The cursor is moved to the first row here, so callers read columns directly.
        rs.next();
        return rs;
    }
    
    private void renumberBulto(Integer year, String series, Integer number,
            Integer oldBulto, Integer newBulto) throws SQLException {
        // The target number must be free. A line already in that package rejects the renumbering
        // before any row moves.
        ResultSet rs = queryPackLines(year, series, number, newBulto);
        if (rs.next()) {
            throw new SQLException("El bulto " + newBulto + " ya existe.");
        }
        rs = queryPackLines(year, series, number, oldBulto);
        // Lines move one at a time. Count and weight stay the same, so the header totals and the
        // summary are not touched. An old number with no lines moves nothing.
        while (rs.next()) {
            Integer line = (Integer)rs.getObject("LINEA");
            updateLineBulto(year, series, number, oldBulto, line, newBulto);
        }
    }
    
    private void updateLineBulto(Integer year, String series, Integer number,
            Integer oldBulto, Integer line, Integer newBulto) throws SQLException {
        if (renumberStmt == null) {
            renumberStmt = prepareStatement2(
                "UPDATE CASCADE VENALBPACK SET BULTO=?"
                + " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND BULTO=? AND LINEA=?");
        }
        int p = 1;
        renumberStmt.setObject(p++, newBulto);
        renumberStmt.setObject(p++, year);
        renumberStmt.setObject(p++, series);
        renumberStmt.setObject(p++, number);
        renumberStmt.setObject(p++, oldBulto);
        renumberStmt.setObject(p++, line);
        if (renumberStmt.executeUpdate() == 0) {
            throw new SQLException("No se ha podido cambiar el número de bulto.");
        }
    }
    
    private void insertPackLines(Integer year, String series, Integer number,
            Integer bulto, XArray packLines) throws SQLException {
        boolean createdBulto = false;
        BigDecimal packWeight = Numbers.ZERO;
        // Without a given package, a new number is taken, and that package adds one to BULTOS.
        if (bulto == null) {
            bulto = nextBulto(year, series, number);
            createdBulto = true;
        }
        for (XArray packLine : (Iterable<XArray>) packLines) {
            Iterator i = packLine.iterator();
            Integer line = (Integer)i.next();
            String article = (String)i.next();
            BigDecimal units = (BigDecimal)i.next();
            assert !i.hasNext();
            addPackUnits(year, series, number, bulto, line, units);
            BigDecimal weight = weightOf(article, units);
            packWeight = packWeight.add(weight);
        }
        // The totals are updated once per pass, with the summed weight. For example, lines of
        // 1.238 and 0.500 add 1.738 to PESO, plus 1 to BULTOS for a new package.
        updatePackTotals(createdBulto ? 1 : 0, packWeight, bulto);
    }
    
    private void updatePackHeader(XDate packDate, String packText,
            Integer atransport, Integer bultos, BigDecimal peso,
            String volumen) throws SQLException {
        // The values are written straight to the header. changed stays false, so nextRow yields
        // nothing for this operation.
        SQLRow row = packingEditor.headerRow();
        row.set("FECHAPACK", packDate);
        row.set("TEXTOPACK", packText);
        row.set("ATRANSPORTE", atransport);
        row.set("BULTOS", bultos);
        row.set("PESO", peso);
        row.set("VOLUMEN", volumen);
        packingEditor.updateHeader();
    }
    
    private void deletePack() throws SQLException {
        // Clears the packing fields and zeroes the totals on the header, then deletes every
        // package row of the document, keyed by the columns read from that same header row.
        // ATRANSPORTE and VOLUMEN are left as they are.
        SQLRow row = packingEditor.headerRow();
        row.setNull("FECHAPACK");
        row.setNull("TEXTOPACK");
        row.set("BULTOS", 0);
        row.set("PESO", Numbers.ZERO);
        packingEditor.updateHeader();
        if (deletePackStmt == null) {
            deletePackStmt = prepareStatement2("DELETE FROM VENALBPACK"
                + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        int p = 1;
        deletePackStmt.setObject(p++, row.get("ANYO"));
        deletePackStmt.setObject(p++, row.get("SERIE"));
        deletePackStmt.setObject(p++, row.get("NUMERO"));
        deletePackStmt.executeUpdate();
    }
    
    @Override
    public SQLRow nextRow() {
        // The summary is handed out at most once per run; later calls return null until the totals
        // change again.
        boolean result = changed;
        changed = false;
        return result ? packSummary : null;
    }

    @Override
    public void close() throws SQLException {
        closeResource(bultoQuery);
        bultoQuery = null;
        closeResource(lineCountQuery);
        lineCountQuery = null;
        closeResource(packLineQuery);
        packLineQuery = null;
        closeResource(insertPackStmt);
        insertPackStmt = null;
        closeResource(deleteLineStmt);
        deleteLineStmt = null;
        closeResource(updateUnitsStmt);
        updateUnitsStmt = null;
        closeResource(renumberStmt);
        renumberStmt = null;
        closeResource(weightQuery);
        weightQuery = null;
        closeResource(deletePackStmt);
        deletePackStmt = null;
        closeResource(unitsChecker);
        closeResource(packingEditor);
    }
    
    /**
     * The column layout of packSummary: package count, weight and package number. The static block
     * fills it during class initialization, before any instance builds its row from it.
     */
    private static final SQLRowType summaryRowType = new SQLRowType();

    static {
        summaryRowType.add("BULTOS", Types.INTEGER);
        summaryRowType.add("PESO", Types.DECIMAL);
        summaryRowType.add("NUMERO", Types.INTEGER);
    }
}
