package app.sales;

/**
 * Printing of purchase orders ("Compras > Pedidos > Fichas"): one order, in the format and with
 * the copies chosen, valued or not.
 */
public class PedidoPrintReport extends ReportBase {

	final ManagementParams params;

	public PedidoPrintReport(AppContext app, ManagementParams params) {
		super(app, "Fichas de pedidos de compra");
		this.params = params;
		new OrderOptions(this, "COMPEDIDOS", "FORCOMPED");
	}

	@Override
	ExportFormat createFormat() {
		PedidoReportDefinition format = new PedidoReportDefinition();
		format.session = params;
		return format;
	}
}
