/*
 * Produces the rows of a replenishment report for articles whose pending units or stock call for
 * it, grouped by family. run reads seven positional arguments, clears any earlier state, prepares
 * the family-name and forecast lookups and runs the article query. nextRow then walks that query,
 * summing each article's forecast and deriving its needed quantity, and emits a family row before
 * the first article of each family. Because the article query is sorted by family and code,
 * comparing each family with lastFamily is enough to spot a change. Callers must call run first,
 * then nextRow until it returns null.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;

import lombok.SneakyThrows;

/// Genera las filas de artículos que necesitan reponerse, agrupadas por familia.
public class ReplenishmentReport extends TypedConnection {

    /**
     * Nine output columns; family rows fill only FAMILIA and NOMBRE, while article rows fill the
     * rest and put the article's name in NOMBRE.
     */
    private static final SQLRowType ROW_TYPE;
    static {
        ROW_TYPE = new SQLRowType();
        ROW_TYPE.add("FAMILIA",       Types.CHAR);
        ROW_TYPE.add("ARTICULO",      Types.CHAR);
        ROW_TYPE.add("NOMBRE",        Types.CHAR);
        ROW_TYPE.add("STOCKUNI",      Types.DECIMAL);
        ROW_TYPE.add("PDTSERUNI",     Types.DECIMAL);
        ROW_TYPE.add("PDTRECUNI",     Types.DECIMAL);
        ROW_TYPE.add("COMPREVISION",  Types.DECIMAL);
        ROW_TYPE.add("STOCKMIN",      Types.DECIMAL);
        ROW_TYPE.add("NECESARIO",     Types.DECIMAL);
    }
    /**
     * One row instance is reused by every nextRow call, so a row kept by the caller is overwritten
     * by the next call.
     */
    private final SQLRow row = newRowOf(ROW_TYPE);

    /** La consulta de artículos. */
    private SQLQuery articles;
    /** Consulta del nombre de una familia. */
    private PreparedStatement familyNameStatement;
    /** Consulta para sumar la previsión de un artículo. */
    private PreparedStatement previsionStatement;
    /** <b>true</b> si se omiten los artículos que no necesitan reponerse. */
    private boolean skipNotNeeded;
    /** El código de la última familia leída. */
    private String lastFamily;

    @Override
    public void run(XArray args) throws SQLException {
        // Arguments are positional: first and last article code, family filter, skip flag,
        // negative stock flag, type check mode and type filter; the three strings and the type
        // filter may each be null to disable that condition.
        Iterator iter = args.iterator();
        String firstArticle = (String)iter.next();
        String lastArticle  = (String)iter.next();
        String familyFilter = (String)iter.next();
        skipNotNeeded       = (Boolean)iter.next();
        boolean negativeStock = (Boolean)iter.next();
        Boolean typeCheckMode = (Boolean)iter.next();
        XArray typeFilter = (XArray)iter.next();
        assert !iter.hasNext();

        // Closing first lets a repeated run drop the previous query, statements and lastFamily
        // before new ones replace them.
        close();
        prepareFamilyQuery();
        preparePrevisionQuery();
        runQuery(
            firstArticle, lastArticle, familyFilter,
            negativeStock,
            typeCheckMode, typeFilter
        );
    } // open

    /// Prepara la consulta del nombre de la familia a partir del código.
    @SneakyThrows
    private void prepareFamilyQuery() {
        familyNameStatement = prepareStatement2(
            "SELECT NOMBRE FROM FAMILIAS WHERE CODIGO=?"
        );
    } // prepareFamilyQuery

    /// Prepara la consulta de las unidades en previsión de un artículo.
    @SneakyThrows
    private void preparePrevisionQuery() {
        // Returns one UNIDADES row per forecast line of the article, which sumPrevision adds up.
        previsionStatement = prepareStatement2(
            "SELECT UNIDADES FROM COMPREVISION"
            + " ORDER BY ARTICULO INDEX ARTICULO=?"
        );
    } // preparePrevisionQuery

    /**
     * Builds the article selection text, with the optional range, family and type conditions, and
     * leaves the query positioned on its first row.
     */
    private void runQuery(
        String firstArticle, String lastArticle,
        String familyFilter, boolean negativeStock,
        Boolean typeCheckMode, XArray typeFilter
    ) {
        StringBuilder buf = new StringBuilder();
        buf.append("SELECT CODIGO,NOMBRE,FAMILIA,F.NOMBRE,");
        buf.append("S.STOCKUNI,PDTSERUNI,PDTRECUNI,S.STOCKMIN ");
        buf.append("FROM ARTICULOS,FAMILIAS F,STOCK_CALCULAR(CODIGO) S");
        if ( typeFilter != null ) {
            // This source takes two placeholders, bound below to typeCheckMode and typeFilter; it
            // is added only when a type filter is given.
            buf.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
        }
        buf.append(" WHERE FAMILIA=F.CODIGO AND PSTOCKN<>NULL");
        // An article qualifies with pending units to serve or receive, or with stock below a set
        // minimum; when negativeStock is false, an article without a minimum also qualifies if its
        // stock is below zero.
        buf.append(" AND (PDTSERUNI<>0 OR PDTRECUNI<>0");
        if ( !negativeStock ) {
            buf.append(" OR S.STOCKMIN=NULL AND S.STOCKUNI<0");
        }
        buf.append(" OR S.STOCKMIN<>NULL AND S.STOCKUNI<S.STOCKMIN");
        buf.append(")");
        if ( typeFilter != null ) {
            buf.append(" AND TIPOS_COMPROBAR");
        }
        // Sorting by family first is what allows loadFamilyRow to detect a new family by comparing
        // only with the previous one.
        buf.append(" ORDER BY FAMILIA,CODIGO");

        // Las comillas simples se duplican para que el valor no altere la consulta.
        List<String> where = new ArrayList<String>();
        if ( familyFilter != null ) {
            where.add("FAMILIA='" + familyFilter.replace("'", "''") + "'");
        }
        if ( firstArticle != null ) {
            where.add("CODIGO>'" + firstArticle.replace("'", "''") + "'");
        }
        if ( lastArticle != null ) {
            where.add("CODIGO<'" + lastArticle.replace("'", "''") + "'");
        }
        // The bounds go into the INDEX clause, comma separated; for example family F1 and first
        // article A1 give " INDEX FAMILIA='F1',CODIGO>'A1'". Both code bounds are exclusive.
        for ( int i = 0; i < where.size(); ++i ) {
            buf.append(i == 0 ? " INDEX " : ",").append(where.get(i));
        }

        articles = newQuery(buf.toString());
        if ( typeFilter != null ) {
            // Indexes 1 and 2 match the two placeholders, which exist only when typeFilter is not
            // null.
            articles.set(1, typeCheckMode);
            articles.set(2, typeFilter);
        }
        articles.run();
    } // runQuery

    /**
     * Carga los datos de la familia cuando cambia la del artículo actual.
     * @return <b>true</b> si los datos de la familia se han cargado.
     */
    private boolean loadFamilyRow() throws SQLException {
        // After close lastFamily is null, so the first article of a run always loads its family;
        // later articles only do so when their family differs from the one before.
        String family = articles.getString("FAMILIA");
        if ( family.equals(lastFamily) ) return false;

        lastFamily = family;
        familyNameStatement.setObject(1, family);
        ResultSet rs = familyNameStatement.executeQuery();
        rs.next();
        row.set("FAMILIA", family);
        row.set("NOMBRE", rs);
        return true;
    } // loadFamilyRow

    /// Calcula las unidades previstas para el artículo actual.
    private BigDecimal sumPrevision() throws SQLException {
        // Rebinds the article code on each call; an article without forecast lines yields zero.
        BigDecimal sum = Numbers.ZERO;
        previsionStatement.setObject(1, articles.get("CODIGO"));
        ResultSet rs = previsionStatement.executeQuery();
        while ( rs.next() ) {
            sum = sum.add(rs.getBigDecimal(1));
        }
        return sum;
    } // sumPrevision

    /// Calcula la necesidad de repuesto para el artículo actual.
    private BigDecimal computeNeeded(BigDecimal prevision) {
        BigDecimal stockUnits = articles.getBigDecimal("S.STOCKUNI");
        BigDecimal pdtSerUnits = articles.getBigDecimal("PDTSERUNI");
        BigDecimal pdtRecUnits = articles.getBigDecimal("PDTRECUNI");
        BigDecimal minStock = articles.getBigDecimal("S.STOCKMIN");
        // needed = minimum − (stock − pending to serve + pending to receive + forecast), with a
        // null minimum counted as zero. Example: minimum 10, stock 4, to serve 3, to receive 2,
        // forecast 1 gives 10 − (4 − 3 + 2 + 1) = 6.
        BigDecimal estimatedStock = pdtRecUnits.add(prevision);
        if ( minStock == null ) minStock = Numbers.ZERO;
        return minStock.subtract(
            stockUnits.subtract(pdtSerUnits).add(estimatedStock)
        );
    } // computeNeeded

    @Override
    public SQLRow nextRow() throws SQLException {
        BigDecimal prevision = Numbers.ZERO;
        BigDecimal needed = Numbers.ZERO;
        // With skipNotNeeded set, articles whose needed quantity is zero or negative are passed
        // over one by one; otherwise the first remaining article is taken. Running out of articles
        // ends the report.
        for (;;) {
            if ( !articles.hasNext() ) return null;
            prevision = sumPrevision();
            needed = computeNeeded(prevision);
            if ( !skipNotNeeded || needed.signum() > 0 ) break;
            articles.next();
        }

        // Clearing first leaves a family row with only its two family columns set.
        row.setNulls();
        // A family row is returned without advancing the query, so the next call evaluates the
        // same article again; loadFamilyRow then returns false and the article row follows.
        if ( loadFamilyRow() ) return row;

        row.set("ARTICULO", articles, "CODIGO");
        row.set("NOMBRE", articles);
        row.set("STOCKUNI", articles, "S.STOCKUNI");
        row.set("PDTSERUNI", articles);
        row.set("PDTRECUNI", articles);
        // Zero or negative forecast and needed quantities are left null rather than stored.
        row.set("COMPREVISION", prevision.signum() > 0 ? prevision: null);
        row.set("STOCKMIN", articles, "S.STOCKMIN");
        row.set("NECESARIO", needed.signum() > 0 ? needed: null);

        // The query moves on only once the article row is built, so each article is emitted
        // exactly once.
        articles.next();
        return row;
    } // nextRow

    @Override
    public void close() throws SQLException {
        // Resetting lastFamily makes the next run emit a family row for its first family.
        lastFamily = null;
        closeResource(articles);
        articles = null;
        closeResource(familyNameStatement);
        familyNameStatement = null;
        closeResource(previsionStatement);
        previsionStatement = null;
    } // close

} // ReplenishmentReport
