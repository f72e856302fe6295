package app.sales;

import java.awt.Rectangle;

/**
 * Detail page source adding the colour layer and first-page layout from the report settings.
 */
class PurchaseInvoicePage extends PageSource
{
    final PurchaseInvoiceReport2 report;

    PurchaseInvoicePage(PurchaseInvoiceReport2 OfferInvoiceReport2, Rectangle bounds)
    {
        super(bounds);
        this.report = OfferInvoiceReport2;
    }

    @Override
    public PageBox pageAt(int pageno)
    {
		// Pages marked in the pager are skipped by returning null.
		if(report.pager.contains(pageno))
			return null;
        PageBox result = report.settings.createPage();
        // Pages before pageLimit use the original colour, later pages the copy colour.
        result.add(
            pageno < report.pageLimit
                ? report.settings.colorOriginal
                : report.settings.colorCopy);
    	result.add(report.settings.firstPage);
        return result;
    }

}
