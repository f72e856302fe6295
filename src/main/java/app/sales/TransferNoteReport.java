/*
 * Configures a transfer note report. Its constructor creates the print dialog, selected records go
 * to that dialog, and each document is built as a TransferNoteRowSource. Remarks come from OBSERV
 * and article names from A.NOMBRE, and none of the append hooks adds anything to the SQL filter.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Transfer notes report.
 */
public class TransferNoteReport extends ReportBase {

  ManagementParams source;
  private TransferNotePrintDialog printDialog;

  public TransferNoteReport(AppContext context, ManagementParams source) {
    super(context, "Albaranes de traspaso");

    this.source = source;

    // The dialog is created after initialize, and its constructor calls back into this report for
    // the frame and the destination.
    initialize();

    // Init dialog
    printDialog = new TransferNotePrintDialog(this);
  }

  @Override
  public void selectRecord(FieldMap f) {
    // Copies the key, the format and the copy count from the chosen record into the dialog.
    printDialog.applyRecord(f);
  }

  @Override
  public BaseDocument2 createDocument(FieldMap f) {
    return new TransferNoteRowSource(this, f);
  }

  @Override
  protected String getRemarks(ResultSet rs) throws SQLException {
    return rs.getString("OBSERV");
  }

  @Override
  protected String getArticleName(SQLQuery query) {
    return query.getString("A.NOMBRE");
  }

  @Override
  protected void appendTitle(StringBuilder sqlFilter) {
    // Nothing to append
  }

  @Override
  protected void appendSubtitle(StringBuilder sqlFilter) {
    // Nothing to append
  }

  @Override
  protected void appendDetail(StringBuilder sqlFilter) {
    // Nothing to append
  }

  @Override
  protected void appendSummary(StringBuilder sqlFilter) {
    // Nothing to append
  }

  @Override
  protected void appendFooter(StringBuilder sqlFilter) {
    // Nothing to append
  }
}
