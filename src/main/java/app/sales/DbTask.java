package app.sales;

import java.sql.SQLException;

import data.jdbc.ConnectionBase;

/**
 * Procedure that regenerates the documents (PDF and XML) of a sales invoice through an
 * InvoiceDocumentGenerator on its own connection.
 */
public abstract class DbTask extends ConnectionBase {

  private InvoiceDocumentGenerator documents;

  protected void generateDocuments(Integer year, String series, Integer number) throws SQLException {
    if (documents == null) {
      documents = new InvoiceDocumentGenerator();
      documents.copyFrom(this);
    }
    documents.generateDocuments(year, series, number);
  }

  @Override
  public void close() throws SQLException {
    closeResource(documents);
    documents = null;
  }
}
