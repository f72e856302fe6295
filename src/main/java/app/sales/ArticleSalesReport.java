package app.sales;

/**
 * Sales variant of the article report.
 */
public class ArticleSalesReport extends ArticleReport2 {

	public ArticleSalesReport(AppContext model, ManagementParams management) {

		super(model, management, "ventas", "INF_VENTAS_ARTICULOS");

		new ArticleReportWindow(this, "INFVENART");
	}

}
