/*
 * Maintains order headers for either COMPEDIDOS or VENPEDIDOS; tableName picks the line table
 * (COMPEDLIN or VENPEDLIN) and the party master (PROVEEDORES or CLIENTES). Work on individual
 * lines goes through a PurchaseOrderLine editor, which prepareEditor creates once and reloads each
 * time it is called. Updates that change the party must keep the same currency and have no served
 * lines, and they move TOTPENDIENTE risk from the old party to the new one. Deletes run every line
 * through the editor's delete and remove the order's tracked files. Commands starting with
 * "ANULAR_" cancel line units instead of reaching the superclass.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;

import lombok.SneakyThrows;

public class PurchaseOrderHeader extends RecordForm {

    /**
     * Both values begin with "ANULAR_", which is how execute sends them to cancelLines.
     */
    private static String cancelRestoType = "ANULAR_RESTO";
    private static String cancelSinStockType = "ANULAR_SINSTOCK";
    /**
     * The first three statements embed the table name, so reloadLines discards them;
     * stockFlagQuery does not and is kept.
     */
    private PreparedStatement linesQuery;
    private PreparedStatement servedCheckQuery;
    private PreparedStatement currencyQuery;
    private PreparedStatement stockFlagQuery;
    private StockLookup stockHelper;
    private PurchaseOrderLine lineEditor;
    private BlobFileTable rowTracker;

    @Override
    public void execute(XArray args) throws SQLException {
        String command = (String) args.get(0);

        if (command.startsWith("ANULAR_")) {
            cancelLines(args);

        } else {
            super.execute(args);
        }
    }

    protected PurchaseOrderLine createLineEditor() {
        return new PurchaseOrderLine();
    }

    /**
     * Closing the table-dependent statements here makes the next use prepare them against the
     * newly loaded table.
     */
    public void reloadLines(String caller) throws SQLException {
        assert caller.equals("COMPEDIDOS") || caller.equals("VENPEDIDOS");

        closeResource(linesQuery);
        linesQuery = null;
        closeResource(servedCheckQuery);
        servedCheckQuery = null;
        closeResource(currencyQuery);
        currencyQuery = null;

        loadTable(caller, "ANYO,SERIE,NUMERO", true);
    }

    @Override
    public void prepareInsert() throws SQLException {
        setValue("SERVIDO", false);

        super.prepareInsert();
    }

    @Override
    public void prepareUpdate() throws SQLException {
        super.prepareUpdate();

        changeSubject();
    }

    /**
     * The party column name comes from the line editor. For example, moving an order with
     * TOTPENDIENTE 500 gives the old party a risk change of -500 and the new party +500.
     */
    private void changeSubject() throws SQLException {
        prepareEditor();

        SQLRow currentRow = getCurrentRow();
        SQLRow oldRow = getOtherRow();
        String party = lineEditor.getPartyColumn();
        Integer partyNew = (Integer) currentRow.get(party);
        Integer partyOld = (Integer) oldRow.get(party);

        if (partyNew.equals(partyOld)) {
            return; // No interesa.
        }

        if (!currencyOf(partyNew).equals(currencyOf(partyOld))) {
            throw new SQLException("No se puede cambiar el sujeto porque el anterior no tiene la misma moneda.");
        }

        checkNoServedLines();

        BigDecimal totPendiente = oldRow.getBigDecimal("TOTPENDIENTE");

        lineEditor.updateRisk(partyOld, totPendiente.negate());
        lineEditor.updateRisk(partyNew, totPendiente);
    }

    /**
     * The header total is checked first, then the lines via the SERVIDO=TRUE index. The fetch size
     * is 1 because only whether any row exists matters.
     */
    private void checkNoServedLines() throws SQLException {
        String errorNoSubject = "No se puede cambiar el sujeto porque hay líneas servidas.";
        SQLRow oldRow = getOtherRow();

        if (oldRow.getBigDecimal("TOTSERVIDO").signum() != 0) {
            throw new SQLException(errorNoSubject);
        }

        if (servedCheckQuery == null) {
            String queryCompile
                    = "SELECT EXCLUSIVE ANYO"
                    + " FROM " + linesTable()
                    + " WHERE UNISERVIDO<>0"
                    + " ORDER BY ANYO,SERIE,NUMERO,SERVIDO,LINEA"
                    + " INDEX ANYO=?,SERIE=?,NUMERO=?,SERVIDO=TRUE";

            servedCheckQuery = prepareStatement2(queryCompile);
            servedCheckQuery.setFetchSize(1);
        }

        int index = 1;
        servedCheckQuery.setObject(index++, oldRow.get("ANYO"));
        servedCheckQuery.setObject(index++, oldRow.get("SERIE"));
        servedCheckQuery.setObject(index++, oldRow.get("NUMERO"));

        ResultSet rset = servedCheckQuery.executeQuery();

        if (rset.next()) {
            // Encontrada una línea servida...
            throw new SQLException(errorNoSubject);
        }
    }

    /**
     * The statement is prepared against the party master of the current table and reused until
     * reloadLines or close.
     */
    private Integer currencyOf(Integer party) throws SQLException {
        if (currencyQuery == null) {
            String queryCompile;

            if (tableName().equals("COMPEDIDOS")) {
                queryCompile = "SELECT MONEDA FROM PROVEEDORES WHERE CODIGO=?";

            } else if (tableName().equals("VENPEDIDOS")) {
                queryCompile = "SELECT MONEDA FROM CLIENTES WHERE CODIGO=?";

            } else {
                throw new AssertionError();
            }

            currencyQuery = prepareStatement2(queryCompile);
        }

        currencyQuery.setObject(1, party);
        ResultSet rset = currencyQuery.executeQuery();

        rset.next();

        return (Integer) rset.getObject("MONEDA");
    }

    /**
     * Lines are deleted through the editor and the file list is gathered before the header's own
     * delete. The files are removed only after that delete has returned without throwing.
     */
    @Override
    public void prepareDelete() throws SQLException {
        SQLRow row = getOtherRow();
        Integer anyo = row.getInteger("ANYO");
        String serie = row.getString("SERIE");
        Integer numero = row.getInteger("NUMERO");

        copyLinesToEditor(anyo, serie, numero);

        List rowFiles = findOrderRows(anyo, serie, numero);

        super.prepareDelete();

        rowTracker.deleteFiles(rowFiles);
    }

    /**
     * The key values are passed in ANYO, SERIE, NUMERO order, alongside the table's key spec.
     */
    List findOrderRows(Integer anyo, String serie, Integer numero)
            throws SQLException {
        if (rowTracker == null) {
            rowTracker = new BlobFileTable();
            rowTracker.setOwner(this);
        }

        return rowTracker.removeMatching(
                tableName(), getKeySpec(), new Object[]{anyo, serie, numero});
    }

    /**
     * Each line is loaded into the editor's previous-row slot and deleted through it, so the
     * per-line delete logic runs for every line of the order.
     */
    private void copyLinesToEditor(Integer anyo, String serie, Integer numero)
            throws SQLException {
        prepareEditor();

        SQLRow lineaAQ = lineEditor.getOtherRow();
        ResultSet rset = queryLines(anyo, serie, numero);

        while (rset.next()) {
            lineaAQ.set(rset);
            lineEditor.prepareDelete();
        }
    }

    /**
     * Re-executing the shared statement closes any result set it returned earlier.
     */
    private ResultSet queryLines(Integer anyo, String serie, Integer numero)
            throws SQLException {
        if (linesQuery == null) {
            String queryCompile
                    = "SELECT EXCLUSIVE * FROM " + linesTable()
                    + " ORDER BY ANYO,SERIE,NUMERO,LINEA"
                    + " INDEX ANYO=?,SERIE=?,NUMERO=?";

            linesQuery = prepareStatement2(queryCompile);
        }

        int index = 1;
        linesQuery.setObject(index++, anyo);
        linesQuery.setObject(index++, serie);
        linesQuery.setObject(index++, numero);

        return linesQuery.executeQuery();
    }

    @SneakyThrows
    private String linesTable() {
        if (tableName().equals("COMPEDIDOS")) {
            return "COMPEDLIN";

        } else if (tableName().equals("VENPEDIDOS")) {
            return "VENPEDLIN";

        } else {
            throw new AssertionError();
        }
    }

    /**
     * Arguments are the type, table, ANYO, SERIE and NUMERO, plus a warehouse for ANULAR_SINSTOCK
     * only. Any type other than ANULAR_RESTO takes the stock path. The refresh flag set here
     * overrides the false that prepareEditor sets.
     */
    void cancelLines(XArray args) throws SQLException {
        Iterator iter = args.iterator();
        String type = (String) iter.next();
        String table = (String) iter.next();
        Integer anyo = (Integer) iter.next();
        String serie = (String) iter.next();
        Integer numero = (Integer) iter.next();

        reloadLines(table);
        prepareEditor();

        RowAmountFunction howMany;

        if (cancelRestoType.equals(type)) {
            howMany = this::pendingUnits;

            lineEditor.setRefreshEnabled(false);

        } else {
            assert cancelSinStockType.equals(type);

            Integer warehouse = (Integer) iter.next();

            howMany = (rset) -> returnableAmount(rset, warehouse);

            lineEditor.setRefreshEnabled(true);
        }

        assert !iter.hasNext();

        cancelEachRow(anyo, serie, numero, howMany);
    }

    private void cancelEachRow(
            Integer anyo, String serie, Integer numero, RowAmountFunction howMany)
            throws SQLException {
        ResultSet rset = queryLines(anyo, serie, numero);

        while (rset.next()) {
            applyCancel(rset, howMany);
        }
    }

    /**
     * A zero amount leaves the line untouched. Otherwise it is added to the existing UNIANULADO,
     * so 2 already cancelled plus 3 gives 5. The previous row is a copy taken before the change,
     * and the line is marked served.
     */
    private void applyCancel(ResultSet rset, RowAmountFunction howMany)
            throws SQLException {
        BigDecimal uniAnulado = howMany.run(rset);

        if (uniAnulado.signum() == 0) {
            return;
        }

        uniAnulado = rset.getBigDecimal("UNIANULADO").add(uniAnulado);

        SQLRow currentRow = lineEditor.getCurrentRow();
        SQLRow otherRow = lineEditor.getOtherRow();

        currentRow.set(rset);
        otherRow.set(currentRow);
        currentRow.set("UNIANULADO", uniAnulado);
        currentRow.set("SERVIDO", true);

        lineEditor.prepareUpdate();
    }

    private BigDecimal pendingUnits(ResultSet rset) throws SQLException {
        return PurchaseOrderLine.calcPending(rset.getBigDecimal("UNIDADES"),
                rset.getBigDecimal("UNISERVIDO"),
                rset.getBigDecimal("UNIANULADO"));
    }

    /**
     * Lines without an article, and articles whose PSTOCKN is null or true, cancel nothing.
     * Otherwise the shortfall is pending minus stock, floored at zero: 10 pending with 4 in stock
     * cancels 6, and with 12 in stock cancels 0.
     */
    private BigDecimal returnableAmount(ResultSet rset, Integer warehouse)
            throws SQLException {

        String itemId = rset.getString("ARTICULO");

        if (itemId == null) {
            return Numbers.ZERO;
        }
        if (stockFlagQuery == null) {
            stockFlagQuery = prepareStatement2(
                "SELECT PSTOCKN FROM ARTICULOS WHERE CODIGO=?");
        }

        stockFlagQuery.setObject(1, itemId);

        ResultSet rset2 = stockFlagQuery.executeQuery();

        rset2.next();

        Boolean stockFlag = (Boolean) rset2.getObject("PSTOCKN");

        if (stockFlag == null || stockFlag) {
            return Numbers.ZERO;
        }

        BigDecimal amount = pendingUnits(rset).subtract(stockUnits(itemId, warehouse));

        return (amount.signum() > 0) ? amount : Numbers.ZERO;
    }

    /**
     * Only the first row returned by the stock helper is read.
     */
    private BigDecimal stockUnits(String itemId, Integer warehouse)
            throws SQLException {
        if (stockHelper == null) {
            stockHelper = new StockLookup();
            stockHelper.copyFrom(this);
        }

        stockHelper.computeStockForWarehouse(itemId, warehouse);

        SQLRow resultRow = stockHelper.nextRow();

        assert resultRow != null;

        return resultRow.getBigDecimal("STOCKUNI");
    }

    /**
     * Refresh is switched off after every reload; cancelLines may turn it back on.
     */
    private void prepareEditor() throws SQLException {
        if (lineEditor == null) {
            lineEditor = createLineEditor();
            lineEditor.setOwner(this);
        }

        lineEditor.reloadLines(linesTable());
        lineEditor.setRefreshEnabled(false);
    }

    @Override
    public void close() throws SQLException {
        super.close();

        closeResource(linesQuery);
        linesQuery = null;
        closeResource(servedCheckQuery);
        servedCheckQuery = null;
        closeResource(currencyQuery);
        currencyQuery = null;
        closeResource(stockFlagQuery);
        stockFlagQuery = null;
        closeResource(stockHelper);
        closeResource(lineEditor);
        closeResource(rowTracker);
    }

} // publicclass PurchaseOrderHeader
