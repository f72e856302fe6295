package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Procedure that cancels a sales invoice and regenerates its documents (PDF and XML) through an
 * InvoiceDocumentGenerator on its own connection, or takes the cancellation back.
 */
public abstract class DbTask extends ConnectionBase {

  private InvoiceDocumentGenerator documents;

  /**
   * Cancels the invoice: its IVANUL row, with the date and time of the cancellation, takes it out
   * of the VAT book (the readers of IVAREP skip or mark it), then its documents are made again.
   */
  protected void generateDocuments(Integer year, String series, Integer number) throws SQLException {
    try (PreparedStatement st = prepareInsert("IVANUL", "ANYO", "SERIE", "NUMERO", "FECHA", "HORA")) {
      int p = 1;
      st.setObject(p++, year);
      st.setObject(p++, series);
      st.setObject(p++, number);
      st.setObject(p++, new XDate());
      st.setObject(p++, new XTime());
      st.executeUpdate();
    }
    if (documents == null) {
      documents = new InvoiceDocumentGenerator();
      documents.copyFrom(this);
    }
    documents.generateDocuments(year, series, number);
  }

  /** Marks a recovered invoice as issued again: its cancellation (IVANUL row) is dropped. */
  protected void markPrinted(Integer year, String series, Integer number) throws SQLException {
    try (PreparedStatement st = prepareStatement2("DELETE FROM IVANUL WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
      int p = 1;
      st.setObject(p++, year);
      st.setObject(p++, series);
      st.setObject(p++, number);
      st.executeUpdate();
    }
  }

  @Override
  public void close() throws SQLException {
    closeResource(documents);
    documents = null;
  }
}
