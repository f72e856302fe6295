/*
 * Ticket document for note receipts: NoteReceiptPrint creates it, and createPageSource builds a
 * NoteReceiptReport for the given box and loads its query before returning it.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;

class NoteReceiptPage extends TicketReport {

  final NoteReceiptPrint owner11;

  //---------------------------------------------------------------------------

  NoteReceiptPage(NoteReceiptPrint owner, 
                  FieldMap options, Dimension ticketSize, Insets borders, FieldMap params) {
                  
    super(owner, options, ticketSize, borders, params);
    owner11 = owner;

  }

  //---------------------------------------------------------------------------

  @Override
  public PageSource createPageSource(Rectangle box, Connection conn, FieldMap params) {
    NoteReceiptReport report = new NoteReceiptReport(this, box, params);
    // loadQuery runs the query and hands it to this page through setQuery.
    report.loadQuery(conn, params);
    return report;
  }
}
