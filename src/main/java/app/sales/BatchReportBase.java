package app.sales;

/** The procedure behind the record reports of sales representatives; see RecordReportBase. */
public class BatchReportBase extends RecordReportBase {

	public BatchReportBase() { super("REPRESENTANTES"); }
}
