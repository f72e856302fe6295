/*
 * Keeps a job's PREFACMAT total in TRABAJOS in step with material lines as they are inserted,
 * updated or deleted. Every prepare method calls loadJob first; it reads the job, rejects a
 * cancelled or invoiced one, seeds the header's PREFACMAT and caches client, status and invoice
 * flag. After the superclass step, addToInvoiceTotal prices the affected rows, stores the running
 * total on the job and passes each amount to updatePendingInvoice. Statements and the balance
 * helper are created lazily and freed in close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JobMaterialInvoice extends RecordForm {

    private PreparedStatement jobQuery;
    private PreparedStatement jobUpdate;
    /**
     * Lazily created and reused until close. The three fields below are filled by loadJob and
     * consumed by updatePendingInvoice, which depends on that order.
     */
    private BalanceUpdater pendingInvoice;
    private Integer clientCode;
    private String jobStatus;
    private boolean hasInvoiceAmount;

    @Override
    protected void defineColumns(SQLRowType rowType) {
        super.defineColumns(rowType);

        rowType.add("PREFACMAT", Types.DECIMAL);
    }

    private void loadJob(SQLRow row) throws SQLException {
        if (jobQuery == null) {
            String queryCompile
                    = "SELECT EXCLUSIVE CLIENTE,SITUACION,IMPORTEFAC,PREFACMAT,FACANYO"
                    + " FROM TRABAJOS"
                    + " WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?";

            jobQuery = prepareStatement2(queryCompile);
        }

        jobQuery.setObject(1, row.get("ANYO"));
        jobQuery.setObject(2, row.get("DEPARTAMENTO"));
        jobQuery.setObject(3, row.get("NUMERO"));

        try (ResultSet jobData = jobQuery.executeQuery()) {

            jobData.next();

            clientCode = (Integer) jobData.getObject("CLIENTE");
            jobStatus = jobData.getString("SITUACION");
            hasInvoiceAmount = jobData.getBigDecimal("IMPORTEFAC") != null;

            // A status of "3" (reported as cancelled) or a non-null FACANYO (reported as invoiced)
            // aborts the change before the superclass step.
            if (jobStatus.equals("3")) {
                throw new SQLException("El trabajo está anulado.");
            }
            if (jobData.getObject("FACANYO") != null) {
                throw new SQLException("El trabajo está facturado.");
            }

            getHeader().set("PREFACMAT", jobData);
        }
    }

    @Override
    public void prepareInsert() throws SQLException {
        loadJob(getCurrentRow());

        super.prepareInsert();

        addToInvoiceTotal(getCurrentRow());
    }

    @Override
    public void prepareUpdate() throws SQLException {
        // The job is looked up from the previous row values, and both rows are applied to that one
        // loaded total, old line removed first, new line added second.
        loadJob(getOtherRow());

        super.prepareUpdate();

        addToInvoiceTotal(getOtherRow());
        addToInvoiceTotal(getCurrentRow());
    }

    @Override
    public void prepareDelete() throws SQLException {
        loadJob(getOtherRow());

        super.prepareDelete();

        addToInvoiceTotal(getOtherRow());
    }

    private void addToInvoiceTotal(SQLRow row) throws SQLException {
        BigDecimal unidades = row.getBigDecimal("UNIDADES"),
                precio = row.getBigDecimal("PRECIO"),
                descuento = row.getBigDecimal("DESCUENTO");

        // Units on the row from getOtherRow are negated before pricing. For example, if the
        // negated old line prices at -15 and the new one at 40, a total of 200 becomes 185 and
        // then 225.
        if (row == getOtherRow()) {
            unidades = unidades.negate();
        } else {
            assert row == getCurrentRow();
        }

        BigDecimal addAmount
                = ArticlePricing.applyDiscountTotal(unidades, precio, descuento);
        BigDecimal newTotal
                = getHeader().getBigDecimal("PREFACMAT").add(addAmount);

        getHeader().set("PREFACMAT", newTotal);

        if (jobUpdate == null) {
            String queryCompile
                    = "UPDATE TRABAJOS SET PREFACMAT=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?";

            jobUpdate = prepareStatement2(queryCompile);
        }

        int index = 1;
        jobUpdate.setObject(index++, newTotal);
        jobUpdate.setObject(index++, row.get("ANYO"));
        jobUpdate.setObject(index++, row.get("DEPARTAMENTO"));
        jobUpdate.setObject(index++, row.get("NUMERO"));

        // No row updated means no job matched the line key, and the change is refused.
        if (jobUpdate.executeUpdate() == 0) {
            throw new SQLException();
        }

        updatePendingInvoice(addAmount);
    }

    private void updatePendingInvoice(BigDecimal amount) throws SQLException {
        // The client's PDTFACT balance changes only for a status "2" job without IMPORTEFAC.
        // During an update this runs once for each row.
        if (!hasInvoiceAmount && "2".equals(jobStatus)) {
            if (pendingInvoice == null) {
                pendingInvoice = new BalanceUpdater();
                pendingInvoice.copyFrom(this);
            }

            pendingInvoice.applyAmount("C", clientCode, "PDTFACT", amount);
        }
    }

    @Override
    public void close() throws SQLException {
        super.close();

        // Nulling each handle after closing makes later use prepare or create it again.
        closeResource(jobQuery);
        jobQuery = null;

        closeResource(jobUpdate);
        jobUpdate = null;

        closeResource(pendingInvoice);
        pendingInvoice = null;
    }

}
