package app.sales;

/**
 * Article report grouped by client.
 */
public class ClientSalesReport extends ArticleByPartyReport {

	public ClientSalesReport(AppContext model, ManagementParams management) {

		super(model, management, "CLIENTES");

		new ReportFilterDialog(this, "INFVENCLI");
	}

}
