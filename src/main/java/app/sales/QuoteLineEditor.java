/*
 * Edits quote lines in PRESUPLIN and keeps PRESUPUESTOS.TOTAL equal to the sum of the line
 * amounts. prepareInsert, prepareUpdate and prepareDelete load the quote into the header and hand
 * off to a CanonLines tracker, passing this object as the LineContext. addRow, updateRow and
 * deleteRow check discounts, adjust TOTAL by the line's priced amount and only then run the
 * superclass step. Through LineContext the tracker sees transaction type "C", the quote's client
 * as tariff id and its CAMBIO as base amount, all cached by loadQuote.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class QuoteLineEditor extends RecordForm implements LineContext {

    /**
     * Both fields are filled by loadQuote and returned to the tracker through the LineContext
     * getters.
     */
    private Integer clientCode;
    private BigDecimal exchangeRate;
    private PreparedStatement quoteQuery;
    private PreparedStatement quoteUpdate;
    private CanonLines totalsTracker;

    /**
     * "CANONES" expects exactly one more argument holding the three key values ANYO, SERIE and
     * NUMERO. The quote is loaded from those values before the tracker's load, so the LineContext
     * getters return values for that quote.
     */
    @Override
    public void execute(XArray args) throws SQLException {
        if ("CANONES".equals(args.get(0))) {
            assert args.size() == 2;

            load();

            XArray rowKeys = (XArray) args.get(1);

            assert rowKeys.size() == 3;

            SQLRow currentRow = getCurrentRow();
            currentRow.set("ANYO", rowKeys.get(0));
            currentRow.set("SERIE", rowKeys.get(1));
            currentRow.set("NUMERO", rowKeys.get(2));

            loadQuote(currentRow);

            totalsTracker.load(this);

        } else {
            // The tracker is created before any superclass command can reach the prepare methods,
            // which use it without a null check.
            ensureTotals();

            super.execute(args);
        }
    }

    @Override
    protected void defineColumns(SQLRowType rowType) {
        super.defineColumns(rowType);

        // TOTAL holds the quote total that loadQuote copies in and addToTotal changes.
        rowType.add("TOTAL", java.sql.Types.DECIMAL);
        rowType.add("CANONES", Types.BIT);
    }

    @Override
    public void load() throws SQLException {
        String key = "ANYO,SERIE,NUMERO,LINEA";

        // The same column list serves as both arguments.
        loadTable("PRESUPLIN", key, key);

        ensureTotals();
    }

    private void ensureTotals() {
        if (totalsTracker == null) {
            totalsTracker = new CanonLines();
            totalsTracker.setOwner((ConnectionBase) this);
        }
    }

    /**
     * No superclass insert happens here; addRow carries it out after the total has been adjusted.
     */
    @Override
    public void prepareInsert() throws SQLException {
        loadQuote(getCurrentRow());

        totalsTracker.insert((LineContext) this);
    }

    @Override
    public void addRow() throws SQLException {
        checkDiscounts();

        SQLRow row = getCurrentRow();
        BigDecimal addAmount = lineAmount(row);

        addToTotal(row, addAmount);

        // The superclass insert runs after TOTAL has been stored, so a failed total update stops
        // the line insert.
        super.prepareInsert();
    }

    @Override
    public void prepareUpdate() throws SQLException {
        loadQuote(getCurrentRow());

        totalsTracker.update((LineContext) this);
    }

    @Override
    public void updateRow() throws SQLException {
        checkDiscounts();

        SQLRow newLine = getCurrentRow();
        // Only the difference is applied: a line that prices at 50 before and 80 after raises
        // TOTAL by 30.
        BigDecimal addAmount = lineAmount(newLine),
                subAmount = lineAmount(getOtherRow());

        addToTotal(newLine, addAmount.subtract(subAmount));

        super.prepareUpdate();
    }

    @Override
    public void prepareDelete() throws SQLException {
        loadQuote(getOtherRow());

        totalsTracker.delete(this);
    }

    @Override
    public void deleteRow() throws SQLException {
        SQLRow oldLine = getOtherRow();
        BigDecimal subAmount = lineAmount(oldLine);

        // The whole old amount is subtracted before the superclass delete.
        addToTotal(oldLine, subAmount.negate());

        super.prepareDelete();
    }

    /**
     * DTO1 takes the value of DESCUENTO, and DTO2 and DTO3 are set to zero; the values are then
     * read back from the current row. combineDiscounts over the three must equal DESCUENTO.
     * compareTo ignores scale, so 10.0 and 10.00 match; any mismatch throws a SQLException with no
     * message.
     */
    private void checkDiscounts() throws SQLException {
        SQLRow row = getCurrentRow();

        setValue("DTO1", row.get("DESCUENTO"));
        setValue("DTO2", Numbers.ZERO);
        setValue("DTO3", Numbers.ZERO);

        BigDecimal descuento = row.getBigDecimal("DESCUENTO"),
                dto1 = row.getBigDecimal("DTO1"),
                dto2 = row.getBigDecimal("DTO2"),
                dto3 = row.getBigDecimal("DTO3");

        if (descuento.compareTo(
                ArticlePricing.combineDiscounts(dto1, dto2, dto3)) != 0) {
            throw new SQLException();
        }
    }

    private BigDecimal lineAmount(SQLRow row) {
        return ArticlePricing.applyDiscountTotal(
                row.getBigDecimal("UNIDADES"),
                row.getBigDecimal("PRECIO"),
                row.getBigDecimal("DESCUENTO"));
    }

    private void loadQuote(SQLRow row) throws SQLException {
        if (quoteQuery == null) {
            String queryCompile
                    = "SELECT EXCLUSIVE CLIENTE,CAMBIO,TOTAL"
                    + " FROM PRESUPUESTOS"
                    + " WHERE ANYO=? AND SERIE=? AND NUMERO=?";

            quoteQuery = prepareStatement2(queryCompile);
        }

        quoteQuery.setObject(1, row.get("ANYO"));
        quoteQuery.setObject(2, row.get("SERIE"));
        quoteQuery.setObject(3, row.get("NUMERO"));

        ResultSet quoteData = quoteQuery.executeQuery();

        quoteData.next();

        clientCode = (Integer) quoteData.getObject("CLIENTE");
        exchangeRate = quoteData.getBigDecimal("CAMBIO");

        // Lo sube al registro maestro para que se pueda modificar.
        getHeader().set("TOTAL", quoteData);
    }

    /**
     * The header and the stored quote are written with the same value, e.g. 100 plus 30 gives 130.
     * If no quote row matches the line key, the change is refused.
     */
    private void addToTotal(SQLRow line, BigDecimal addAmount)
            throws SQLException {
        SQLRow header = getHeader();
        BigDecimal newTotal = header.getBigDecimal("TOTAL").add(addAmount);

        header.set("TOTAL", newTotal);

        if (quoteUpdate == null) {
            String queryCompile
                    = "UPDATE PRESUPUESTOS SET TOTAL=?"
                    + " WHERE ANYO=? AND SERIE=? AND NUMERO=?";

            quoteUpdate = prepareStatement2(queryCompile);
        }

        int index = 1;
        quoteUpdate.setObject(index++, newTotal);
        quoteUpdate.setObject(index++, line.get("ANYO"));
        quoteUpdate.setObject(index++, line.get("SERIE"));
        quoteUpdate.setObject(index++, line.get("NUMERO"));

        if (quoteUpdate.executeUpdate() == 0) {
            throw new SQLException();
        }
    }

    /**
     * Implementa método de LineContext.
     */
    @Override
    public String getTransactionType() {
        return "C"; // Facturación a clientes.
    }

    /**
     * Implementa método de LineContext.
     */
    @Override
    public Integer getTariffId() {
        return clientCode;
    }

    /**
     * Implementa método de LineContext.
     */
    @Override
    public BigDecimal getBaseAmount() {
        return exchangeRate;
    }

    /**
     * Implementa método de LineContext.
     */
    @Override
    public boolean hasCanons() {
        return true;
    }

    @Override
    public void close() throws SQLException {
        super.close();

        // Statements are nulled so that a later call prepares them again.
        closeResource(quoteQuery);
        quoteQuery = null;

        closeResource(quoteUpdate);
        quoteUpdate = null;

        closeResource(totalsTracker);
    }

} // publicclass QuoteLineEditor
