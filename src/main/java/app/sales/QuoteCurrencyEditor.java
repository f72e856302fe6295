/*
 * Edits PRESUPUESTOS headers. An update that changes the quote's currency is refused while the
 * quote still has lines in PRESUPLIN. The currency is the client's MONEDA, or the quote's own
 * MONEDA when it has no client. A delete gathers the quote's tracked file rows before the
 * superclass delete and removes those files only after it succeeds.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

public class QuoteCurrencyEditor extends RecordForm {

    private PreparedStatement clientCurrencyQuery;
    private PreparedStatement lineCheckQuery;
    private BlobFileTable rowTracker;

    @Override
    public void load() throws SQLException {
        loadTable("PRESUPUESTOS", "ANYO,SERIE,NUMERO", true);
    }

    @Override
    public void prepareUpdate() throws SQLException {
        checkCurrencyChange();

        super.prepareUpdate();
    }

    private void checkCurrencyChange() throws SQLException {
        // Objects.equals treats two null currencies as equal. For example, switching from a client
        // with MONEDA 1 to one with MONEDA 2 triggers the line check, while switching between two
        // clients that share a currency does not.
        if (!Objects.equals(clientCurrency(getCurrentRow()), clientCurrency(getOtherRow()))) {
            if (hasQuoteLines()) {
                throw new SQLException(
                        "No se puede cambiar la moneda porque el presupuesto tiene líneas.");
            }
        }
    }

    @Override
    public void prepareDelete() throws SQLException {

        // The file list is taken before the header delete so that it can be removed after that
        // delete returns.
        List quoteFiles = findQuoteRows();

        super.prepareDelete();

        rowTracker.deleteFiles(quoteFiles);
    }

    private List findQuoteRows() throws SQLException {
        SQLRow oldRow = getOtherRow();
        Integer year = oldRow.getInteger("ANYO");
        String series = oldRow.getString("SERIE");
        Integer number = oldRow.getInteger("NUMERO");

        if (rowTracker == null) {
            rowTracker = new BlobFileTable();
            rowTracker.setOwner(this);
        }

        return rowTracker.removeMatching(
                tableName(), getKeySpec(), new Object[]{year, series, number});
    }

    /**
     * The new row's key is used. Only whether a first row exists is tested.
     */
    private boolean hasQuoteLines() throws SQLException {
        if (lineCheckQuery == null) {
            String queryCompile
                    = "SELECT ANYO FROM PRESUPLIN"
                    + " ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?";

            lineCheckQuery = prepareStatement2(queryCompile);
        }

        int index = 1;
        lineCheckQuery.setObject(index++, getCurrentRow().get("ANYO"));
        lineCheckQuery.setObject(index++, getCurrentRow().get("SERIE"));
        lineCheckQuery.setObject(index++, getCurrentRow().get("NUMERO"));

        ResultSet rset = lineCheckQuery.executeQuery();

        return rset.next();
    }

    private Integer clientCurrency(SQLRow quoteRow) throws SQLException {

        // Without a client, the quote's own MONEDA column decides the currency.
        if (quoteRow.isNull("CLIENTE")) {
            return quoteRow.getInteger("MONEDA");
        }

        if (clientCurrencyQuery == null) {
            String queryCompile
                    = "SELECT MONEDA FROM CLIENTES WHERE CODIGO=?";

            clientCurrencyQuery = prepareStatement2(queryCompile);
        }

        clientCurrencyQuery.setObject(1, quoteRow.get("CLIENTE"));

        ResultSet rset = clientCurrencyQuery.executeQuery();

        rset.next();

        return (Integer) rset.getObject("MONEDA");
    }

    @Override
    public void close() throws SQLException {
        super.close();

        closeResource(rowTracker);
    }

} // publicclass QuoteCurrencyEditor
