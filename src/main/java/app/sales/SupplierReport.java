/*
 * Sets up the supplier article report with the "PROVEEDORES" key and opens its filter dialog under
 * INFCOMPRO.
 */
package app.sales;

public class SupplierReport extends ArticleByPartyReport {

	public SupplierReport(AppContext model, ManagementParams management) {
		
		super(model, management, "PROVEEDORES");
		
		new ReportFilterDialog(this, "INFCOMPRO");
	}
	
}
