/*
 * Edits the risk report's parameters. Each control is bound to the key that RiskReport.buildQuery
 * reads from params. The insurer code field gets a name lookup. The form and the report's own type
 * filter are shown on two tabs.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class RiskReportDialog extends FilterDialog {
	final RiskReport report;
	/**
	 * Holds the insurer code sent as SEGUROCOD; when it is empty, buildQuery adds no insurer
	 * clause.
	 */
	private TextField insurer = new NumberField(2);
	private TextField insurerName = new TextField(40);
	private CheckBox overLimitOnly = new CheckBox("Clientes con riesgo l\u00edmite");
	private CheckBox noAvailableRisk = new CheckBox("Clientes sin riesgo disponible");
	private CheckBox alphabetical = new CheckBox("Listado alfab\u00e9tico");

	RiskReportDialog(RiskReport report) {
		super(report);
		this.report = report;

		setResizable(true);
		bindFields();
		buildLayout();
	}

	private void bindFields() {
		FieldMap fields = getFieldMap();
		fields.bind("SEGUROCOD", insurer);
		fields.bind("RLIMITE", overLimitOnly);
		fields.bind("RIESGODISP", noAvailableRisk);
		fields.bind("ALFABETICO", alphabetical);
		// Entering a code fills insurerName from the VENSEGUROS lookup.
		bindLookup(insurer, insurerName, "VENSEGUROS", "Aseguradora");
		// The 'has limit' option starts checked, so by default only clients with RLIMITE set are
		// listed.
		setDefault(overLimitOnly, Boolean.valueOf(true));
	}

	private void buildLayout() {
		FormPanel2 filterPanel = new FormPanel2();
		filterPanel.setBorder(new FormBorder());
		filterPanel.addPairRow("Aseguradora:", insurer, insurerName);
		filterPanel.addGap(4);
		filterPanel.addRow("", overLimitOnly);
		filterPanel.addRow("", noAvailableRisk);
		filterPanel.addRow("", alphabetical);
		filterPanel.addGap(4);
		filterPanel.addRow("Destino:", report.getDestinationField(true));
		TabbedPane tabbedPanel = new TabbedPane();
		tabbedPanel.addTab("Datos", filterPanel);
		// This tab shows the report's own filter instance, so selections made here are what
		// buildQuery reads.
		tabbedPanel.addTab("Clasificaci\u00f3n de clientes", report.typeFilter);
		getContentPane().add(tabbedPanel);
	}

	@Override
	public void restoreDefaults() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		super.restoreDefaults();
		// The type filter is not part of the field map, so it has to be reset separately.
		report.typeFilter.restoreDefaults();
	}

}
