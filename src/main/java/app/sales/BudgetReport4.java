/*
 * Builds a per-budget comparison of units and amounts in three column groups, P, C and V, using a
 * temporary table over two passes. On the first pass run takes either one budget key or a project
 * number and creates #TEMPORAL. For each budget it then merges budget lines and budget labor into
 * P, lines of linked purchase notes into C, and lines of linked sales notes, job materials and job
 * labor into V. upsertRow adds each line into the row keyed by budget, article and name, trying an
 * update before an insert. On a later pass run opens a query over #TEMPORAL, and nextRow turns
 * each row into an output row with a dotted budget key and average costs per group.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.RowSource;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Statement fields start null, are prepared lazily on first use and are set back to null by close,
 * so each run starts from freshly prepared statements.
 */
public class BudgetReport4 extends RowSource {
    private SQLQuery tempQuery;
    private PreparedStatement projectBudgetsStmt;
    private PreparedStatement budgetLinesStmt;
    private PreparedStatement budgetTotalStmt;
    private PreparedStatement purchaseNotesStmt;
    private PreparedStatement purchaseLinesStmt;
    private PreparedStatement salesNotesStmt;
    private PreparedStatement salesLinesStmt;
    private PreparedStatement jobsStmt;
    private PreparedStatement jobMaterialsStmt;
    private PreparedStatement insertStmt;
    private PreparedStatement updateStmt;
    /**
     * Running count of lines read, used only as the figure passed to showProgress; close resets it
     * to zero.
     */
    private int lineCount;
    /**
     * One output row object is reused by every nextRow call, so a caller must read its values
     * before asking for the next row.
     */
    private final SQLRow outRow = new SQLRow(BudgetReport4.rowType);
    private static final SQLRowType rowType;

    @Override
    public SQLRowType getRowType(final XArray params) {
        // A non-null first parameter yields EMPTY_ROW_TYPE; only a null one reports the
        // twelve-column layout built in the static block.
        return params.get(0) != null ? BudgetReport4.EMPTY_ROW_TYPE : BudgetReport4.rowType;
    }

    @Override
    public void run(final XArray params) throws SQLException {
        assert params.size() == 1;
        // close runs first so that statements and the temp query left from an earlier run are
        // released and lineCount restarts at zero before either pass.
        this.close();
        if (this.isFirstPass()) {
            // The first pass expects params.get(0) to be an XArray holding the five criteria that
            // addRowsFor reads.
            this.addRowsFor((XArray)params.get(0));
        }
        else {
            this.runTempQuery();
        }
    }

    private void addRowsFor(final XArray param) throws SQLException {
        final Iterator<Object> it = param.iterator();
        // Criteria are read in a fixed order: year, series, number, project number, income type;
        // the assert checks that nothing follows them.
        final Integer givenYear = (Integer)it.next();
        final String givenSeries = (String)it.next();
        final Integer givenNumber = (Integer)it.next();
        final Integer projectNumber = (Integer)it.next();
        final String incomeType = (String)it.next();
        assert !it.hasNext();
        // A complete budget key together with a project is rejected; an incomplete key falls
        // through to the project branch, which fails only if the project number is null as well.
        if (givenYear != null && givenSeries != null && givenNumber != null) {
            if (projectNumber != null) {
                throw new SQLException("Hay que indicar un presupuesto o un proyecto.");
            }
            // The temp table must exist before any budget is added, because every row ends up in
            // #TEMPORAL through upsertRow.
            this.createTempTable(incomeType);
            this.addBudget(givenYear, givenSeries, givenNumber);
        }
        else {
            if (projectNumber == null) {
                throw new SQLException("Hay que indicar un presupuesto o un proyecto.");
            }
            this.createTempTable(incomeType);
            // Each budget of the project is added in turn; their rows stay apart because the
            // budget key is part of the temp table key.
            final ResultSet rs = this.queryProjectBudgets(projectNumber);
            while (rs.next()) {
                this.addBudget((Integer)rs.getObject("ANYO"), rs.getString("SERIE"), (Integer)rs.getObject("NUMERO"));
            }
        }
    }

    private ResultSet queryProjectBudgets(final Integer projectNumber) throws SQLException {
        if (this.projectBudgetsStmt == null) {
            this.projectBudgetsStmt = prepareStatement2("SELECT ANYO,SERIE,NUMERO FROM PRESUPUESTOS ORDER BY PROYECTO,ANYO,SERIE,NUMERO INDEX PROYECTO=?");
        }
        this.projectBudgetsStmt.setObject(1, projectNumber);
        return this.projectBudgetsStmt.executeQuery();
    }

    /**
     * All sources are recorded under the same budget key, so one article and name seen in several
     * sources fills one row, with each source adding to its own group.
     */
    private void addBudget(final Integer year, final String series, final Integer number) throws SQLException {
        if (this.budgetTotalStmt == null) {
            this.budgetTotalStmt = prepareStatement2("SELECT TOTALMOB FROM PRESUPUESTOS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        int n = 1;
        this.budgetTotalStmt.setObject(n++, year);
        this.budgetTotalStmt.setObject(n++, series);
        this.budgetTotalStmt.setObject(n++, number);
        final ResultSet rs = this.budgetTotalStmt.executeQuery();
        rs.next();
        // The TOTALMOB of the matching budget becomes the P labor amount; addLaborRow drops it
        // unless it is positive.
        this.addLaborRow(year, series, number, rs.getBigDecimal("TOTALMOB"), 1);
        this.addBudgetLines(year, series, number);
        this.addPurchaseLines(year, series, number);
        this.addSalesLines(year, series, number);
        this.addJobLines(year, series, number);
    }

    private void addBudgetLines(final Integer year, final String series, final Integer number) throws SQLException {
        if (this.budgetLinesStmt == null) {
            // Lines are joined to ARTICULOS so each row carries both the article name A.NOMBRE and
            // the line's own NOMBRE, which addRowsFromStatement uses when ARTICULO is null.
            this.budgetLinesStmt = prepareStatement2("SELECT ARTICULO,A.NOMBRE,NOMBRE,UNIDADES,PRECIO,DESCUENTO FROM PRESUPLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
        }
        int n = 1;
        this.budgetLinesStmt.setObject(n++, year);
        this.budgetLinesStmt.setObject(n++, series);
        this.budgetLinesStmt.setObject(n++, number);
        this.addRowsFromStatement(year, series, number, this.budgetLinesStmt, 1);
    }

    private void addPurchaseLines(final Integer year, final String series, final Integer number) throws SQLException {
        if (this.purchaseNotesStmt == null) {
            // Purchase notes are found through the budget key stored in their PRESANYO, PRESSERIE
            // and PRESNUMERO columns; the note's own key is supplier, date and number.
            this.purchaseNotesStmt = prepareStatement2("SELECT PROVEEDOR,FECHA,NUMERO FROM COMALBARANES ORDER BY PRESANYO,PRESSERIE,PRESNUMERO,PROVEEDOR,FECHA,NUMERO INDEX PRESANYO=?,PRESSERIE=?,PRESNUMERO=?");
        }
        if (this.purchaseLinesStmt == null) {
            this.purchaseLinesStmt = prepareStatement2("SELECT ARTICULO,A.NOMBRE,NOMBRE,UNIDADES,PRECIO,DESCUENTO FROM COMALBLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY PROVEEDOR,FECHA,NUMERO,LINEA INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
        }
        int n = 1;
        this.purchaseNotesStmt.setObject(n++, year);
        this.purchaseNotesStmt.setObject(n++, series);
        this.purchaseNotesStmt.setObject(n++, number);
        final ResultSet noteRows = this.purchaseNotesStmt.executeQuery();
        while (noteRows.next()) {
            // Columns 1 to 3 of the note row (PROVEEDOR, FECHA, NUMERO) are bound, in that order,
            // as the three INDEX parameters of the line query.
            for (int i = 1; i <= 3; ++i) {
                this.purchaseLinesStmt.setObject(i, noteRows.getObject(i));
            }
            // Lines are recorded under the budget key, not the note key, so all purchase notes of
            // one budget add into the same C totals.
            this.addRowsFromStatement(year, series, number, this.purchaseLinesStmt, 3);
        }
    }

    private void addSalesLines(final Integer year, final String series, final Integer number) throws SQLException {
        if (this.salesNotesStmt == null) {
            this.salesNotesStmt = prepareStatement2("SELECT ANYO,SERIE,NUMERO FROM VENALBARANES ORDER BY PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO INDEX PRESANYO=?,PRESSERIE=?,PRESNUMERO=?");
        }
        if (this.salesLinesStmt == null) {
            this.salesLinesStmt = prepareStatement2("SELECT ARTICULO,A.NOMBRE,NOMBRE,UNIDADES,PRECIO,DESCUENTO FROM VENALBLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
        }
        int n = 1;
        this.salesNotesStmt.setObject(n++, year);
        this.salesNotesStmt.setObject(n++, series);
        this.salesNotesStmt.setObject(n++, number);
        final ResultSet noteRows = this.salesNotesStmt.executeQuery();
        while (noteRows.next()) {
            // Sales notes are keyed by year, series and number, the same three columns the line
            // query's INDEX expects.
            for (int i = 1; i <= 3; ++i) {
                this.salesLinesStmt.setObject(i, noteRows.getObject(i));
            }
            // Index 5 sends sales-note lines to the V pair of the temp table.
            this.addRowsFromStatement(year, series, number, this.salesLinesStmt, 5);
        }
    }

    private void addJobLines(final Integer year, final String series, final Integer number) throws SQLException {
        if (this.jobsStmt == null) {
            this.jobsStmt = prepareStatement2("SELECT ANYO,DEPARTAMENTO,NUMERO,TOTALMOB FROM TRABAJOS ORDER BY PRESANYO,PRESSERIE,PRESNUMERO,ANYO,DEPARTAMENTO,NUMERO INDEX PRESANYO=?,PRESSERIE=?,PRESNUMERO=?");
        }
        if (this.jobMaterialsStmt == null) {
            this.jobMaterialsStmt = prepareStatement2("SELECT ARTICULO,A.NOMBRE,NOMBRE,UNIDADES,PRECIO,DESCUENTO FROM TRABAMAT,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
        }
        int n = 1;
        this.jobsStmt.setObject(n++, year);
        this.jobsStmt.setObject(n++, series);
        this.jobsStmt.setObject(n++, number);
        final ResultSet jobs = this.jobsStmt.executeQuery();
        // Labor of all linked jobs is summed and written as one V labor row after the loop; with
        // no jobs the sum stays zero and addLaborRow writes nothing.
        BigDecimal laborTotal = Numbers.ZERO;
        while (jobs.next()) {
            for (int i = 1; i <= 3; ++i) {
                this.jobMaterialsStmt.setObject(i, jobs.getObject(i));
            }
            // Job materials share index 5 with sales-note lines, so both add into the same V
            // figures; a sales line of 2 units for 40.00 and a job material of the same article, 1
            // unit for 15.00, give V_UDS 3 and V_IMP 55.00.
            this.addRowsFromStatement(year, series, number, this.jobMaterialsStmt, 5);
            laborTotal = laborTotal.add(jobs.getBigDecimal("TOTALMOB"));
        }
        this.addLaborRow(year, series, number, laborTotal, 5);
    }

    private void createTempTable(final String incomeType) throws SQLException {
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE #TEMPORAL (");
        sb.append("ANYO     INTEGER    NOT NULL,");
        sb.append("SERIE    CHAR(2)    NOT NULL,");
        sb.append("NUMERO   INTEGER    NOT NULL,");
        sb.append("ARTICULO CHAR(15)   NOT NULL,");
        sb.append("NOMBRE   CHAR(45)   NOT NULL,");
        sb.append("P_UDS    DECIMAL(3) NOT NULL,");
        sb.append("P_IMP    DECIMAL(2) NOT NULL,");
        sb.append("C_UDS    DECIMAL(3) NOT NULL,");
        sb.append("C_IMP    DECIMAL(2) NOT NULL,");
        sb.append("V_UDS    DECIMAL(3) NOT NULL,");
        sb.append("V_IMP    DECIMAL(2) NOT NULL,");
        // "C" puts ARTICULO before NOMBRE in the primary key and "N" puts NOMBRE first; the
        // columns are otherwise identical, and any other value throws AssertionError before any
        // row is added.
        if ("C".equals(incomeType)) {
            sb.append("PRIMARY KEY (ANYO,SERIE,NUMERO,ARTICULO,NOMBRE))");
        }
        else {
            if (!"N".equals(incomeType)) {
                throw new AssertionError();
            }
            sb.append("PRIMARY KEY (ANYO,SERIE,NUMERO,NOMBRE,ARTICULO))");
        }
        // The statement is closed whatever happens; if executeUpdate failed, an exception from
        // close is attached as suppressed rather than replacing the first one.
        final Statement createTableStmt = this.createStatement2();
        Throwable t = null;
        try {
            createTableStmt.executeUpdate(sb.toString());
        }
        catch (Throwable t2) {
            t = t2;
            throw t2;
        }
        finally {
            if (createTableStmt != null) {
                if (t != null) {
                    try {
                        createTableStmt.close();
                    }
                    catch (Throwable t3) {
                        t.addSuppressed(t3);
                    }
                }
                else {
                    createTableStmt.close();
                }
            }
        }
    }

    /**
     * column_index picks which unit/amount pair receives the values: 1 for P, 3 for C, 5 for V.
     */
    private void addRowsFromStatement(final Integer year, final String series, final Integer number, final PreparedStatement st, final int column_index) throws SQLException {
        final ResultSet rs = st.executeQuery();
        while (rs.next()) {
            // lineCount grows with every line from every source in the run, so progress counts all
            // of them together.
            this.showProgress("Calculando", this.lineCount++);
            String article = rs.getString("ARTICULO");
            String name = rs.getString("A.NOMBRE");
            final BigDecimal quantity = rs.getBigDecimal("UNIDADES");
            // The stored amount is what ArticlePricing.applyDiscountTotal returns from units, unit
            // price and discount; the units themselves are stored unchanged.
            final BigDecimal price = ArticlePricing.applyDiscountTotal(quantity, rs.getBigDecimal("PRECIO"), rs.getBigDecimal("DESCUENTO"));
            // Lines without an article get an empty code and their own NOMBRE, so such lines merge
            // only with lines of the same text under the same budget.
            if (article == null) {
                article = "";
                name = rs.getString("NOMBRE");
            }
            this.upsertRow(year, series, number, article, name, quantity, price, column_index);
        }
    }

    private void addLaborRow(final Integer year, final String series, final Integer number, final BigDecimal price, final int column_index) throws SQLException {
        // Zero or negative totals write no row. The labor row has an empty article, name " Mano de
        // obra" and zero units, so its average cost is null; budget labor in P and job labor in V
        // share this key and fill one row.
        if (price.signum() > 0) {
            this.upsertRow(year, series, number, "", " Mano de obra", Numbers.ZERO, price, column_index);
        }
    }

    private void upsertRow(final Integer year, final String series, final Integer number, final String article, final String name, final BigDecimal quantity, final BigDecimal price, final int column_index) throws SQLException {
        if (this.insertStmt == null) {
            // Insert columns follow the order of the UPDATE parameters, six amounts then five key
            // values, so updateRow can bind either statement the same way.
            this.insertStmt = this.prepareInsert("#TEMPORAL", "P_UDS", "P_IMP", "C_UDS", "C_IMP", "V_UDS", "V_IMP", "ANYO", "SERIE", "NUMERO", "ARTICULO", "NOMBRE");
        }
        if (this.updateStmt == null) {
            this.updateStmt = prepareStatement2("UPDATE #TEMPORAL SET P_UDS=P_UDS+?,P_IMP=P_IMP+?,C_UDS=C_UDS+?,C_IMP=C_IMP+?,V_UDS=V_UDS+?,V_IMP=V_IMP+? WHERE ANYO=? AND SERIE=? AND NUMERO=? AND ARTICULO=? AND NOMBRE=?");
        }
        // Insert only when no existing row was updated
        if (this.updateRow(this.updateStmt, year, series, number, article, name, quantity, price, column_index) == 0) {
            this.updateRow(this.insertStmt, year, series, number, article, name, quantity, price, column_index);
        }
    }

    /**
     * Returns the executeUpdate count, which upsertRow reads to decide whether the insert is
     * needed.
     */
    private int updateRow(final PreparedStatement st, final Integer year, final String series, final Integer number, final String article, final String name, final BigDecimal quantity, final BigDecimal price, final int column_index) throws SQLException {
        int n;
        // Parameter pairs 1/2, 3/4, 5/6 are units/amount for P, C, V; only the pair at column_index gets the values
        for (n = 1; n <= 5; n += 2) {
            st.setObject(n, (n == column_index) ? quantity : Numbers.ZERO);
            st.setObject(n + 1, (n == column_index) ? price : Numbers.ZERO);
        }
        // After the loop n is 7, so the five key values take parameters 7 to 11, matching the
        // UPDATE's WHERE clause and the insert's key columns.
        st.setObject(n++, year);
        st.setObject(n++, series);
        st.setObject(n++, number);
        st.setObject(n++, article);
        st.setObject(n++, name);
        return st.executeUpdate();
    }

    private void runTempQuery() {
        if (this.tempQuery == null) {
            // Only the budget key is in ORDER BY; within one budget this statement sets no order.
            this.tempQuery = this.newQuery("SELECT * FROM #TEMPORAL ORDER BY ANYO,SERIE,NUMERO");
        }
        // This is the second pass; it only reads what the first pass wrote to #TEMPORAL.
        this.tempQuery.run();
    }

    private String budgetKey() {
        // Joins year, series and number with dots, e.g. year 7, series "AB", number 31 give
        // "7.AB.31".
        return this.tempQuery.get("ANYO") + "." + this.tempQuery.get("SERIE") + "." + this.tempQuery.get("NUMERO");
    }

    private BigDecimal averageCost(final String prefix) {
        final BigDecimal units = this.tempQuery.getBigDecimal(prefix + "_UDS");
        final BigDecimal cost = this.tempQuery.getBigDecimal(prefix + "_IMP");
        // Zero units give null rather than a division; otherwise amount over units rounded half up
        // to two decimals, e.g. 10.00 over 3 gives 3.33 and 5.01 over 2 gives 2.51.
        return (units.signum() == 0) ? null : cost.divide(units, 2, RoundingMode.HALF_UP);
    }

    @Override
    public SQLRow nextRow() {
        // Requires runTempQuery to have opened tempQuery; null marks the end of the rows.
        if (!this.tempQuery.hasNext()) {
            return null;
        }
        this.outRow.set("PRESUP", this.budgetKey());
        this.outRow.set("ARTICULO", this.tempQuery);
        // Trimming also strips the leading space of the labor row's name.
        this.outRow.set("NOMBRE", this.tempQuery.getString("NOMBRE").trim());
        this.outRow.set("P_UDS", this.tempQuery);
        this.outRow.set("P_MED", this.averageCost("P"));
        this.outRow.set("P_IMP", this.tempQuery);
        this.outRow.set("C_UDS", this.tempQuery);
        this.outRow.set("C_MED", this.averageCost("C"));
        this.outRow.set("C_IMP", this.tempQuery);
        this.outRow.set("V_UDS", this.tempQuery);
        this.outRow.set("V_MED", this.averageCost("V"));
        this.outRow.set("V_IMP", this.tempQuery);
        // The query advances only after every field is copied, so each call reads the current row
        // and leaves the next one ready.
        this.tempQuery.next();
        return this.outRow;
    }

    @Override
    public void close() throws SQLException {
        this.lineCount = 0;
        // Each statement and the temp query is closed and then set to null, so the lazy checks in
        // the methods above prepare them again on the next run.
        closeResource(this.projectBudgetsStmt);
        this.projectBudgetsStmt = null;
        closeResource(this.budgetLinesStmt);
        this.budgetLinesStmt = null;
        closeResource(this.budgetTotalStmt);
        this.budgetTotalStmt = null;
        closeResource(this.purchaseNotesStmt);
        this.purchaseNotesStmt = null;
        closeResource(this.purchaseLinesStmt);
        this.purchaseLinesStmt = null;
        closeResource(this.salesNotesStmt);
        this.salesNotesStmt = null;
        closeResource(this.salesLinesStmt);
        this.salesLinesStmt = null;
        closeResource(this.jobsStmt);
        this.jobsStmt = null;
        closeResource(this.jobMaterialsStmt);
        this.jobMaterialsStmt = null;
        closeResource(this.insertStmt);
        this.insertStmt = null;
        closeResource(this.updateStmt);
        this.updateStmt = null;
        closeResource(this.tempQuery);
        this.tempQuery = null;
    }

    static {
        (rowType = new SQLRowType()).add("PRESUP", Types.CHAR);
        // Twelve output columns: budget key, article, name, then units, average cost and amount
        // for P, C and V; the _MED columns are computed in nextRow and have no column in
        // #TEMPORAL.
        BudgetReport4.rowType.add("ARTICULO", Types.CHAR);
        BudgetReport4.rowType.add("NOMBRE", Types.CHAR);
        BudgetReport4.rowType.add("P_UDS", Types.DECIMAL);
        BudgetReport4.rowType.add("P_MED", Types.DECIMAL);
        BudgetReport4.rowType.add("P_IMP", Types.DECIMAL);
        BudgetReport4.rowType.add("C_UDS", Types.DECIMAL);
        BudgetReport4.rowType.add("C_MED", Types.DECIMAL);
        BudgetReport4.rowType.add("C_IMP", Types.DECIMAL);
        BudgetReport4.rowType.add("V_UDS", Types.DECIMAL);
        BudgetReport4.rowType.add("V_MED", Types.DECIMAL);
        BudgetReport4.rowType.add("V_IMP", Types.DECIMAL);
    }
}
