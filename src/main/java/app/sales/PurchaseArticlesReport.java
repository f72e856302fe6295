/*
 * Sets up the purchases-by-article report with the "compras" key and the INF_COMPRAS_ARTICULOS
 * name, then opens its parameter window under the INFCOMART key.
 */
package app.sales;

public class PurchaseArticlesReport extends ArticleReport2 {

	public PurchaseArticlesReport(AppContext model, ManagementParams management) {
		
		super(model, management, "compras", "INF_COMPRAS_ARTICULOS");
		
		new ArticleReportWindow(this, "INFCOMART");
	}
	
}
