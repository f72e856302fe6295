/*
 * Supplies a background page holding only the logo, and only for page indexes that TicketBody
 * recorded in the report's pager. Other pages, and reports without a logo, get null.
 */
package app.sales;

import java.awt.Rectangle;

/**
 * Clase para manejar el logo de un ticket.
 */
class TicketLogoPage extends PageSource {
    final TicketReport report;

    TicketLogoPage(TicketReport report, Rectangle bounds) {
        super(bounds);
        this.report = report;
    }

    @Override
    public PageBox pageAt(int pageIndex) {
        if (report.logo == null || !report.pager.contains(pageIndex))
            return null;
        PageBox page = new PageBox(getBounds());
        page.addImage(report.logo);
        return page;
    }
}
