package app.sales;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/** A document whose pages are drawn over a printed form, the form's pages given by createPrintable. */
public abstract class PageBuilder extends BaseDocument2 {

    protected PageBuilder(ReportBase report, FieldMap params) { super(report, params); }

    /** The pages of the form drawn under the document's, or null. */
    public PageSource createPrintable(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }

    @Override
    public PageSource createBackPage(Rectangle area, Connection con, FieldMap params) throws SQLException {
        PageSource form = createPrintable(area, con, params);
        return form != null ? form : super.createBackPage(area, con, params);
    }

    /** The sheet of paper. */
    public Dimension getPaperSize() { return getPageSize(); }
}
