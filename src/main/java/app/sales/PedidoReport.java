package app.sales;

/**
 * Printing of sales orders ("Ventas > Pedidos > Fichas"): one order, in the format and with the
 * copies chosen, valued or not.
 */
public class PedidoReport extends ReportBase {

	final ManagementParams params;

	public PedidoReport(AppContext app, ManagementParams params) {
		super(app, "Fichas de pedidos de venta");
		this.params = params;
		new OrderOptions(this, "VENPEDIDOS", "FORVENPED");
	}

	@Override
	ExportFormat createFormat() { return new PedidoPrintModel(params); }

	/** An order handed from another window (a client's orders): the options open on it, for its format and copies. */
	@Override
	void loadFilters(FieldMap values) {
		open();
		getFilterDialog().getFieldMap().copyFrom(values);
	}
}
