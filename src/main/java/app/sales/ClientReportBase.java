package app.sales;

/** The procedure behind the record reports of clients; see RecordReportBase. */
public class ClientReportBase extends RecordReportBase {

	public ClientReportBase() { super("CLIENTES"); }
}
