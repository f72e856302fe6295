/*
 * Keeps a job's PREFACMOB total in TRABAJOS in step with labor lines as they are inserted, updated
 * or deleted. Each prepare method first calls loadJob, which reads the job, stops on a cancelled
 * or invoiced job, seeds the header's PREFACMOB and caches the client, status and invoice flag.
 * Then the superclass step runs, and addToInvoiceTotal prices the affected rows, writes the new
 * total back and hands each amount to updatePendingInvoice. Statements and the balance helper are
 * made on first use and released in close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JobLaborInvoice extends RecordForm {

    private PreparedStatement jobQuery;
    private PreparedStatement jobUpdate;
    /**
     * Created on the first qualifying amount and kept until close. The next three fields are set
     * by loadJob and read by updatePendingInvoice, so loadJob must run first.
     */
    private BalanceUpdater pendingInvoice;
    private Integer clientCode;
    private String jobStatus;
    private boolean hasInvoiceAmount;

    @Override
    protected void defineColumns(SQLRowType rowType) {
        super.defineColumns(rowType);

        rowType.add("PREFACMOB", Types.DECIMAL);
    }

    private void loadJob(SQLRow row) throws SQLException {
        if (jobQuery == null) {
            String queryCompile
                    = "SELECT EXCLUSIVE CLIENTE,SITUACION,IMPORTEFAC,PREFACMOB,FACANYO"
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

            // Status "3" (reported as a cancelled job) and a non-null FACANYO (reported as
            // invoiced) both stop the change before the superclass step runs.
            if (jobStatus.equals("3")) {
                throw new SQLException("El trabajo está anulado.");
            }
            if (jobData.getObject("FACANYO") != null) {
                throw new SQLException("El trabajo está facturado.");
            }

            getHeader().set("PREFACMOB", jobData);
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
        // The job is found from the row's previous values, and both rows go against the single
        // total it loaded: the old line comes off first, then the new one is added.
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
        BigDecimal horas = row.getBigDecimal("HORAS"),
                precio = row.getBigDecimal("PRECIO"),
                descuento = row.getBigDecimal("DESCUENTO");

        // On the row from getOtherRow the hours are negated before pricing. For example, if the
        // negated old line prices at -20 and the new line at 30, a total of 100 becomes 80 and
        // then 110.
        if (row == getOtherRow()) {
            horas = horas.negate();
        } else {
            assert row == getCurrentRow();
        }

        BigDecimal addAmount
                = ArticlePricing.applyDiscountTotal(horas, precio, descuento);
        BigDecimal newTotal
                = getHeader().getBigDecimal("PREFACMOB").add(addAmount);

        getHeader().set("PREFACMOB", newTotal);

        if (jobUpdate == null) {
            String queryCompile
                    = "UPDATE TRABAJOS SET PREFACMOB=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?";

            jobUpdate = prepareStatement2(queryCompile);
        }

        int index = 1;
        jobUpdate.setObject(index++, newTotal);
        jobUpdate.setObject(index++, row.get("ANYO"));
        jobUpdate.setObject(index++, row.get("DEPARTAMENTO"));
        jobUpdate.setObject(index++, row.get("NUMERO"));

        // Zero rows updated means no job matched the line's key, so the change is refused.
        if (jobUpdate.executeUpdate() == 0) {
            throw new SQLException();
        }

        updatePendingInvoice(addAmount);
    }

    private void updatePendingInvoice(BigDecimal amount) throws SQLException {
        // The client's PDTFACT balance moves only for a job in status "2" with no IMPORTEFAC. An
        // update reaches here twice, once per row.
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

        // Each handle is nulled after closing, so later use prepares or creates it again.
        closeResource(jobQuery);
        jobQuery = null;

        closeResource(jobUpdate);
        jobUpdate = null;

        closeResource(pendingInvoice);
        pendingInvoice = null;
    }

}
