/*
 * Entry point for printing note receipts as tickets: TicketPrinting receives the title, and
 * createDocument supplies a NoteReceiptPage built from the options, ticket size, borders and
 * coordinates.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;

public class NoteReceiptPrint extends TicketPrinting {

  public NoteReceiptPrint(AppContext context, ManagementParams pm) {
    super(context, pm, "Impresión de cobros de notas");
  }

  //---------------------------------------------------------------------------

  @Override
  protected BaseDocument2 createDocument(FieldMap options, 
                                       Dimension ticketSize, Insets borders, FieldMap coords) {

    return new NoteReceiptPage(this, options, ticketSize, borders, coords);
  }
}
