/*
 * Holds one fetched ticket with its invoice format values and the layout built from them, and
 * supplies the page sources that print it.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

class InvoicePrintJob extends BaseDocument2 {
   FieldMap params;
   InvoicePageLayout layout;
   int pageLimit;
   FieldMap columnNames;
   final TicketInvoicePrinter owner;

   InvoicePrintJob(TicketInvoicePrinter printer, FieldMap values) {
      super(printer, values);
      // At Integer.MAX_VALUE every page index stays below pageLimit, so InvoicePrintPage uses
      // originalColor unless this is lowered.
      this.pageLimit = 2147483647;
      this.columnNames = new FieldMap("ARTICULO", "NOMBRE", "SUREFERENCIA", "CAJAS", "UNIDADES", "MEDIDA", "PRECIO", "IMPORTE", "IVAPOR", "TITULO");
      this.owner = printer;
      this.params = values;
      // Created last, because the layout's constructor reads params and owner through this job.
      this.layout = new InvoicePageLayout(this);
   }

   @Override
   public PageSource createPage(Rectangle r, Connection con, FieldMap filterParams) {
      return new TicketLinesPage(this, r, con);
   }

   @Override
   public PageSource createBodyPage(Rectangle r, Connection con, FieldMap filterParams) {
      return new InvoicePrintPage(this, r);
   }
}
