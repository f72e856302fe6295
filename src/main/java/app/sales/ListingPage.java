package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a plain listing: each page is a copy of a table laid out by the report, headed by the
 * lines of the selection, and takes one line for each row of a query, the columns filled by
 * name, until the page is full. A listing with no rows has no pages.
 */
class ListingPage extends PageSource {

    private final ReportTable template;
    private final SQLQuery query;
    private final ArrayList columns;
    private final List<String> heading = new ArrayList<>();

    ListingPage(Rectangle area, ReportTable template, SQLQuery query, AddressLines selection) {
        super(area);
        this.template = template;
        this.query = query;
        this.columns = template.getColumnNames();
        if (selection != null) {
            selection.finish();
            for (String line = selection.nextLine(); line != null; line = selection.nextLine()) heading.add(line);
        }
    }

    /** A table of the page's width for a listing's columns, with a text column for the selection lines. */
    static ReportTable table(Rectangle area, FontStyle style) {
        return new ReportTable(new java.awt.Dimension(area.width, area.height), style);
    }

    @Override
    public PageBox pageAt(int page) {
        if (!query.hasNext()) return null;
        PageBox box = toPageBox();
        ReportTable table = new ReportTable(template);
        if (page == 1 && !heading.isEmpty()) {
            // The selection lines take the table's width, on a row of their own.
            table.addColumn("TEXTO");
            for (String line : heading) table.set("TEXTO", line).emit();
            table.emit();
        }
        box.add(table);
        while (query.hasNext() && table.remainingLines() > 0) {
            ReportBase.fillRow(query, columns, table);
            query.next();
        }
        return box;
    }
}
