package app.sales;

import lib.util.XArray;

/**
 * Sales variant of the article report. Its procedure reads, after the article types, the
 * delivery-note series, the departments and the VAT series chosen, each as the include flag and
 * the codes.
 */
public class ArticleSalesReport extends ArticleReport2 {

	TypeFilter seriesFilter, departmentFilter, vatSeriesFilter;

	public ArticleSalesReport(AppContext model, ManagementParams management) {

		super(model, management, "ventas", "INF_VENTAS_ARTICULOS");

		seriesFilter = new TypeFilter(model, "Series de albaranes", 2, 15, "Incluir", "Excluir");
		seriesFilter.setParam("VENSERIES");
		departmentFilter = new TypeFilter(model, "Departamentos", 2, 15, "Incluir", "Excluir");
		departmentFilter.setParam("DEPARTAMENTOS");
		vatSeriesFilter = new TypeFilter(model, "Series de facturas", 2, 15, "Incluir", "Excluir");
		vatSeriesFilter.setParam("IVASREP");

		new ArticleReportWindow(this, "INFVENART");
	}

	@Override
	protected void addParams(XArray args, FieldMap params) {
		for (TypeFilter f : new TypeFilter[] { seriesFilter, departmentFilter, vatSeriesFilter }) {
			args.add(f.getMode());
			args.add(f.getSelected());
		}
	}

	@Override
	protected void configureTabs(TabbedPane tabs) {
		tabs.addTab("Series de albaranes", seriesFilter);
		tabs.addTab("Departamentos", departmentFilter);
		tabs.addTab("Series de facturas", vatSeriesFilter);
	}

	@Override
	protected void resetTypes() {
		super.resetTypes();
		seriesFilter.reset();
		departmentFilter.reset();
		vatSeriesFilter.reset();
	}

}
