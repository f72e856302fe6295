/*
 * Builds the filter dialog for the tariff listing. It offers the article range, family, listing
 * options, cost columns and the five rates, and binds each control to a named entry in the
 * dialog's parameter map. Parameters are bound before the layout is built, so lookups and defaults
 * attach to the same controls that are then placed on the panels. The report's type filter sits on
 * a second tab and is saved together with the parameters. Each refresh sets the report's
 * orientation from how many value columns are checked.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;

class TariffListDialog extends FilterDialog {
	private TextField startArticle = new TextField(15);
	private TextField startArticleName = new TextField(45);
	private TextField endArticle = new TextField(15);
	private TextField endArticleName = new TextField(45);
	private TextField familyCode = new TextField(10);
	private TextField familyName = new TextField(30);
	private CheckBox separatePages = new CheckBox("Separar páginas por familia");
	private CheckBox alphabetical = new CheckBox("Listado alfabético");
	private CheckBox includeBarcodes = new CheckBox("Incluir código de barras");
	private CheckBox grossCost = new CheckBox("Coste bruto");
	private CheckBox fixedCost = new CheckBox("Coste fijo");
	private CheckBox purchasePrice = new CheckBox("Precio de coste");
	private CheckBox rate1 = new CheckBox("Tarifa 1");
	private CheckBox rate1Vat = new CheckBox("Tarifa 1 IVA incluido");
	private CheckBox rate2 = new CheckBox("Tarifa 2");
	private CheckBox rate3 = new CheckBox("Tarifa 3");
	private CheckBox rate4 = new CheckBox("Tarifa 4");
	private CheckBox rate5 = new CheckBox("Tarifa 5");
	/**
	 * The owning report supplies the output panel, the type filter and the column count used for
	 * orientation.
	 */
	final TariffListReport report;

	TariffListDialog(TariffListReport report) {
		super(report);
		this.report = report;
		setResizable(true);
		bindParameters();
		buildLayout();
	}

	/**
	 * The bound keys are the names that TariffListReport.buildQuery, the preview and the exporter
	 * read from the parameters, so they must match those readers.
	 */
	private void bindParameters() {
		FieldMap params = getParameters();
		params.bind("ARTINI", startArticle);
		params.bind("ARTFIN", endArticle);
		params.bind("FAMILIA", familyCode);
		params.bind("PAGINA", separatePages);
		params.bind("ALFABETICO", alphabetical);
		params.bind("CBARRAS", includeBarcodes);
		params.bind("COSTEBRUTO", grossCost);
		params.bind("COSTEFIJO", fixedCost);
		params.bind("PCOSTE", purchasePrice);
		params.bind("PVENTA1", rate1);
		params.bind("PVENTAIVA", rate1Vat);
		params.bind("PVENTA2", rate2);
		params.bind("PVENTA3", rate3);
		params.bind("PVENTA4", rate4);
		params.bind("PVENTA5", rate5);

		// Each lookup ties a code field to its name field and to the given table.
		setLookup(startArticle, startArticleName, "ARTICULOS", "Artículo inicio");
		setLookup(endArticle, endArticleName, "ARTICULOS", "Artículo fin");
		setLookup(familyCode, familyName, "FAMILIAS", "Familia");
		// By default the listing is alphabetical, rate 1 and its VAT-included column are on, and
		// barcodes are off.
		setDefault(alphabetical, Boolean.TRUE);
		setDefault(includeBarcodes, Boolean.FALSE);
		setDefault(rate1, Boolean.TRUE);
		setDefault(rate1Vat, Boolean.TRUE);

		// Without the VALORAR_INF_COMPRAS setting the three cost checkboxes are disabled.
		if (!getApplication().getSettings().getFlag("VALORAR_INF_COMPRAS")) {
			grossCost.setEnabled(false);
			fixedCost.setEnabled(false);
			purchasePrice.setEnabled(false);
		}
	}

	/**
	 * Articles go across the top, with family, listing options and costs on the left, rates in the
	 * middle and the report's output panel at the bottom.
	 */
	private void buildLayout() {
		FormPanel2 articlePanel = new FormPanel2();
		articlePanel.setBorder(new FormBorder("Artículos"));
		articlePanel.addRow("Inicio:", startArticle, startArticleName);
		articlePanel.addRow("Fin:", endArticle, endArticleName);

		FormPanel2 familyPanel = new FormPanel2();
		familyPanel.setBorder(new FormBorder());
		familyPanel.addRow("Familia:", familyCode, familyName);

		FormPanel2 listPanel = new FormPanel2();
		listPanel.setBorder(new FormBorder());
		listPanel.addCheck(separatePages);
		listPanel.addLabel("    ");
		listPanel.addCheck(alphabetical);
		listPanel.addCheck(includeBarcodes);

		FormPanel2 costPanel = new FormPanel2();
		costPanel.setBorder(new FormBorder());
		costPanel.addCheck(grossCost);
		costPanel.addCheck(fixedCost);
		costPanel.addCheck(purchasePrice);

		FormPanel2 ratesPanel = new FormPanel2();
		ratesPanel.setBorder(new FormBorder());
		ratesPanel.addCheck(rate1);
		ratesPanel.addCheck(rate1Vat);
		ratesPanel.addCheck(rate2);
		ratesPanel.addCheck(rate3);
		ratesPanel.addCheck(rate4);
		ratesPanel.addCheck(rate5);

		// Family sits above the listing options, and cost checkboxes fill the space beside them.
		JPanel left = new JPanel(new BorderLayout());
		left.add(familyPanel, BorderLayout.NORTH);
		left.add(listPanel, BorderLayout.WEST);
		left.add(costPanel, BorderLayout.CENTER);

		JPanel center = new JPanel(new BorderLayout());
		center.add(articlePanel, BorderLayout.NORTH);
		center.add(left, BorderLayout.WEST);
		center.add(ratesPanel, BorderLayout.CENTER);
		center.add(report.outputPanel(true), BorderLayout.SOUTH);

		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", center);
		tabs.addTab("Clasificación", report.typeFilter);
		getContentPane().add(tabs);
	}

	@Override
	public void onSave() throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The base class saves the bound parameters first, and the type filter, a separate object,
		// is saved after.
		super.onSave();
		report.typeFilter.save();
	}

	@Override
	public void refreshControls() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		// Fewer than five checked value columns selects portrait and five or more do not. For
		// example, the defaults (rate 1 and VAT-included) count 2, which gives portrait.
		// Orientation is set before the base refresh runs.
		report.setPortrait(report.countSelectedColumns(getParameters()) < 5);
		super.refreshControls();
	}
}
