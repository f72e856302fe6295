/*
 * Sets up the article list report: the constructor prepares a type filter over the TIPOSART table
 * and opens the setup dialog. createListing builds an ArticleReport that carries the current
 * settings.
 */
package app.sales;

public class ArticleListReport extends ReportBase {
	ManagementParams		source;
	TypeFilter reportBuilder;

	public ArticleListReport(AppContext context, ManagementParams source) {
		super(context, "Listado de artículos");
		this.source = source;
		reportBuilder = new TypeFilter(context);
		reportBuilder.setWidth(8);
		reportBuilder.setTable("TIPOSART");
		new ArticleReportDialog(this);
	}

	@Override
	public ExportFormat createListing() {
		ExportFormat report = new ArticleReport(this);
		report.setSettings(getSettings());
		return report;
	}
}
