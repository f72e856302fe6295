package app.sales;

/** A report of the menus; the name some reports give ReportBase. */
public class BaseReport extends ReportBase {

    public BaseReport(AppContext context, String title) { super(context, title); }
}
