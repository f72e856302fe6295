/*
 * Creates the cash box report with its parameter dialog, pre-fills the dialog in fillData and
 * builds a CashBoxReportFactory using the current print settings.
 */
package app.sales;

public class CashBoxReport extends ReportBase {
	Session params;
	private CashBoxParamsDialog options;

	public CashBoxReport(AppContext context, Session params) {
		super(context, "Informe de caja");
		this.params = params;
		options = new CashBoxParamsDialog(this);
	}

	@Override
	public void fillData(FieldMap map) {
		// Values are copied into the dialog fields before showDialog, so it opens pre-filled.
		options.getFields().copyFrom(map);
		options.showDialog();
	}

	@Override
	public ExportFormat createFactory() {
		ExportFormat factory = new CashBoxReportFactory(this);
		factory.setPrintSettings(getPrintSettings());

		return factory;
	}
}
