/*
 * Supplies print-view pages by reading the InvoicePage objects already collected in the report's
 * rows. Offsets start at 1.
 */
package app.sales;

import java.awt.Rectangle;

//////////////////////////////////////////////////////////////////////

class InvoiceRowProvider extends PageSource {
    
    final InvoiceReport report;
    
    //////////////////////////////////////////////////////////////////////
    
    InvoiceRowProvider(InvoiceReport report,
                       Rectangle pageBounds) {
        super(pageBounds);
        this.report = report;
    }
    
    //////////////////////////////////////////////////////////////////////
    
    @Override
    public PageBox pageAt(int offset) {
        // With no rows, every offset yields null.
        if (report.rows.isEmpty())
            return null;
        // Offset 1 reads index 0; a null entry gives a null page.
        InvoicePage page = (InvoicePage) report.rows.get(offset - 1);
        return page == null ? null : page.buildPage();
    }
    
    //////////////////////////////////////////////////////////////////////
    
}
