/*
 * Deletes one sales invoice, identified by year, series and number, and detaches everything that
 * was billed on it. run reads the key from its arguments and calls the steps in a fixed order. It
 * first updates the invoice row and prepares the VAT report helper. It then rejects invoices that
 * already carry TicketBAI data. Next it posts delivery-note and job amounts to the client ledger
 * while unlinking them, deletes the header and removes the VAT report entry. Statements and helper
 * objects are created on first use and kept in fields until close releases them.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class InvoiceDeleter extends ConnectionBase {
  private PreparedStatement deliveryNotesQuery;
  private PreparedStatement unlinkDeliveryNotesStmt;
  private PreparedStatement jobsQuery;
  private PreparedStatement unlinkJobsStmt;
  private PreparedStatement resetInvoiceStmt;
  private PreparedStatement deleteInvoiceStmt;
  private PreparedStatement tbaiQueryStmt;
  private PreparedStatement pendingStmt;
  private BalanceUpdater clientLedger;
  private IvaRegister vatReport;
  private WorkHeaderTable jobHistory;

  @Override
  public void run(XArray args) throws SQLException {
    // Arguments are read by position as year, series and number. A shorter array makes next()
    // throw NoSuchElementException, other types make the casts throw ClassCastException, and the
    // assert only fires when assertions are enabled.
    Iterator<?> it = args.iterator();
    Integer year = (Integer) it.next();
    String series = (String) it.next();
    Integer number = (Integer) it.next();
    assert !it.hasNext();
    // Runs first, so a key with no invoice fails before any other table is changed.
    resetInvoice(year, series, number);
    // Must come before flushVatReport, because it creates the vatReport object that the last step
    // dereferences.
    recordVatReport(year, series, number);
    checkNotSentToTicketBai(year, series, number);
    // Delivery notes are totalled before they are unlinked. processDeliveryNotes finds them
    // through their FACANYO/FACSERIE/FACNUMERO link, which unlinkDeliveryNotes clears, so swapping
    // the two calls would post nothing to the ledger.
    processDeliveryNotes(year, series, number);
    unlinkDeliveryNotes(year, series, number);
    // Jobs are totalled and unlinked one by one inside processJobs, so no separate unlink step
    // follows.
    processJobs(year, series, number);
    deleteInvoiceHeader(year, series, number);
    flushVatReport(year, series, number);
  }

  private void resetInvoice(Integer year, String series, Integer number) throws SQLException {
    if (resetInvoiceStmt == null) {
      resetInvoiceStmt = prepareStatement2("UPDATE VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    int i = 1;
    resetInvoiceStmt.setObject(i++, year);
    resetInvoiceStmt.setObject(i++, series);
    resetInvoiceStmt.setObject(i++, number);
    // Zero affected rows means no invoice has this key, and the bare SQLException stops the
    // deletion here.
    if (resetInvoiceStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  private void checkNotSentToTicketBai(Integer year, String series, Integer number)
      throws SQLException {
    if (tbaiQueryStmt == null) {
      tbaiQueryStmt = prepareStatement2("SELECT TBAI FROM TBAIFAC WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    int i = 1;
    tbaiQueryStmt.setObject(i++, year);
    tbaiQueryStmt.setObject(i++, series);
    tbaiQueryStmt.setObject(i++, number);
    ResultSet rs = tbaiQueryStmt.executeQuery();
    // Only a row with a non-null TBAI blocks deletion; no row, or a null TBAI, lets it go on. The
    // message shows the key as year-series.number, so 7, "B", 15 prints as 7-B.15.
    if (rs.next() && rs.getObject("TBAI") != null) {
      String facnum = year + "-" + series + "." + number;
      throw new SQLException("No se puede borrar la factura " + facnum + " porque ya se envió a TicketBAI.");
    }
  }

  private void processDeliveryNotes(Integer year, String series, Integer number) throws SQLException {
    if (deliveryNotesQuery == null) {
      deliveryNotesQuery = prepareStatement2("SELECT CLIENTE,TOTALBARAN FROM VENALBARANES"
          + " ORDER BY FACANYO,FACSERIE,FACNUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    }
    // The three placeholders take the invoice key in the order year, series, number.
    int i = 1;
    deliveryNotesQuery.setObject(i++, year);
    deliveryNotesQuery.setObject(i++, series);
    deliveryNotesQuery.setObject(i++, number);
    ResultSet rs = deliveryNotesQuery.executeQuery();
    while (rs.next()) {
      // Each linked delivery note posts its TOTALBARAN to its own client, so an invoice covering
      // several clients updates several balances.
      addClientTotal((Integer) rs.getObject("CLIENTE"), rs.getBigDecimal("TOTALBARAN"));
    }
  }

  private void unlinkDeliveryNotes(Integer year, String series, Integer number) throws SQLException {
    if (unlinkDeliveryNotesStmt == null) {
      unlinkDeliveryNotesStmt = prepareStatement2("UPDATE VENALBARANES SET FACANYO=NULL,FACSERIE=NULL,FACNUMERO=NULL"
          + " WHERE FACANYO=? AND FACSERIE=? AND FACNUMERO=?");
    }
    int i = 1;
    unlinkDeliveryNotesStmt.setObject(i++, year);
    unlinkDeliveryNotesStmt.setObject(i++, series);
    unlinkDeliveryNotesStmt.setObject(i++, number);
    // The row count is not checked, because an invoice with no delivery notes is still valid.
    unlinkDeliveryNotesStmt.executeUpdate();
  }

  private void processJobs(Integer year, String series, Integer number) throws SQLException {
    if (jobsQuery == null) {
      jobsQuery = prepareStatement2("SELECT ANYO,DEPARTAMENTO,NUMERO,CLIENTE,IMPORTEFAC,PREFACTURA,"
          + "PREFACMAT,PREFACMOB FROM TRABAJOS ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO"
          + " INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    }
    jobsQuery.setObject(1, year);
    jobsQuery.setObject(2, series);
    jobsQuery.setObject(3, number);
    ResultSet rs = jobsQuery.executeQuery();
    while (rs.next()) {
      // The amount is IMPORTEFAC, or the sum of PREFACMAT and PREFACMOB when it is null. For
      // example, null, 120.00 and 30.50 give 150.50.
      BigDecimal importe = rs.getBigDecimal("IMPORTEFAC");
      if (importe == null) {
        importe = rs.getBigDecimal("PREFACMAT").add(rs.getBigDecimal("PREFACMOB"));
      }
      unlinkJob((Integer) rs.getObject("ANYO"), rs.getString("DEPARTAMENTO"),
          (Integer) rs.getObject("NUMERO"), (Integer) rs.getObject("CLIENTE"),
          rs.getString("PREFACTURA"), importe);
    }
  }

  private void unlinkJob(Integer year, String dpto, Integer numero, Integer cliente,
      String preinvoiceFlag, BigDecimal importe) throws SQLException {
    if (unlinkJobsStmt == null) {
      unlinkJobsStmt = prepareStatement2("UPDATE TRABAJOS SET FACANYO=NULL,FACSERIE=NULL,FACNUMERO=NULL"
          + " WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
    }
    unlinkJobsStmt.setObject(1, year);
    unlinkJobsStmt.setObject(2, dpto);
    unlinkJobsStmt.setObject(3, numero);
    // The job is matched by its own key just read from TRABAJOS; zero rows raises an SQLException
    // and aborts the rest of the deletion.
    if (unlinkJobsStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
    // Only jobs flagged "A" also have their preinvoice removed, through jobHistory, which is built
    // on first need with this object as owner.
    if (preinvoiceFlag.equals("A")) {
      if (jobHistory == null) {
        jobHistory = new WorkHeaderTable();
        jobHistory.setOwner(this);
      }
      jobHistory.deletePreinvoice(year, dpto, numero);
    }
    // Posted after the unlink succeeds, so a failed unlink adds nothing to the ledger.
    addClientTotal(cliente, importe);
  }

  private void addClientTotal(Integer cliente, BigDecimal importe) throws SQLException {
    // Delivery notes and jobs both post through here. The ledger is built once, with
    // copyFrom(this) run only at creation, and every call passes the same "C" and "PDTFACT"
    // arguments, so only client and amount vary.
    if (clientLedger == null) {
      clientLedger = new BalanceUpdater();
      clientLedger.copyFrom(this);
    }
    clientLedger.applyAmount("C", cliente, "PDTFACT", importe);
  }

  private void deleteInvoiceHeader(Integer year, String series, Integer number) throws SQLException {
    if (deleteInvoiceStmt == null) {
      deleteInvoiceStmt = prepareStatement2("DELETE FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    deleteInvoiceStmt.setObject(1, year);
    deleteInvoiceStmt.setObject(2, series);
    deleteInvoiceStmt.setObject(3, number);
    // Zero deleted rows raises an SQLException, as in resetInvoice.
    if (deleteInvoiceStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  private void recordVatReport(Integer year, String series, Integer number) throws SQLException {
    if (vatReport == null) {
      vatReport = new IvaRegister();
      vatReport.setOwner(this);
    }
    // The helper is created once per instance, but its table is set again to IVAREP on every run.
    vatReport.setTable("IVAREP");
  }

  private void flushVatReport(Integer year, String series, Integer number)
      throws SQLException {
    // Depends on recordVatReport having already created vatReport during this run.
    vatReport.remove(year, series, number);
  }

  @Override
  public void close() throws SQLException {
    // Each statement is closed and set to null, so a later run prepares it again. The three helper
    // objects are passed to closeResource without their fields being cleared.
    closeResource(deliveryNotesQuery);
    deliveryNotesQuery = null;
    closeResource(unlinkDeliveryNotesStmt);
    unlinkDeliveryNotesStmt = null;
    closeResource(jobsQuery);
    jobsQuery = null;
    closeResource(unlinkJobsStmt);
    unlinkJobsStmt = null;
    closeResource(resetInvoiceStmt);
    resetInvoiceStmt = null;
    closeResource(deleteInvoiceStmt);
    deleteInvoiceStmt = null;
    closeResource(tbaiQueryStmt);
    tbaiQueryStmt = null;
    closeResource(pendingStmt);
    pendingStmt = null;
    closeResource(vatReport);
    closeResource(clientLedger);
    closeResource(jobHistory);
  }
}
