/*
 * Defines the preview report shown before automatic invoicing; an AutoInvoiceReport fills each
 * page area.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

//--- Informe previo al proceso de generación de facturas automático ---
public class AutoInvoicePreview extends ReportBase {

  Session settings;

  public AutoInvoicePreview(AppContext context, Session s) {
    super(context, "Informe previo de facturación automática");
    settings = s;
  }

  @Override
  public PageSource createPart(Rectangle r, Connection dbms, FieldMap form) {
    // Each call builds a new AutoInvoiceReport, which runs the invoicing query again for this area
    // and form.
    return new AutoInvoiceReport(this, r, dbms, form);
  }
}
