/*
 * Swing filter dialog for the article listing. Its constructor creates the fields, fills the
 * choices, binds each field to a filter key that ArticleReport.buildQuery or ArticleReportPage
 * reads, and then lays out two tabs: the filters and output panel, and the report's type builder.
 * The valuation choice drives the VAT box through a listener. accept runs the base accept and then
 * commits the type selection held by the report builder.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
class ArticleReportDialog extends FilterDialog {
	private TextField artFromField = new TextField(15);
	private TextField artFromLabel = new TextField(45);
	private TextField artToField = new TextField(15);
	private TextField artToLabel = new TextField(45);
	private TextField familyField = new TextField(10);
	private TextField familyLabel = new TextField(30);
	private TextField supplierField;
	private TextField supplierNameField;
	private DateField lastSaleDateField;
	private DateField lastPurchaseDateField;
	private CheckBox stockNegativeBox;
	private CheckBox stockZeroBox;
	private CheckBox stockPositiveBox;
	private CheckBox pageBreakBox;
	private CheckBox alphabeticBox;
	private CheckBox printDescriptionBox;
	private CheckBox printNotesBox;
	private CheckBox vatIncludedBox;
	private ChoiceField hiddenChoice;
	private ChoiceField valuationChoice;
	final ArticleListReport report;

	ArticleReportDialog(ArticleListReport list) {
		super(list);
		this.report = list;
		// The supplier field width comes from the report source's settings.
		supplierField = new NumberField(report.source.getSupplierCodeWidth());
		supplierNameField = new TextField(40);
		lastSaleDateField = new DateField();
		lastPurchaseDateField = new DateField();
		stockNegativeBox = new CheckBox("Negativo");
		stockZeroBox = new CheckBox("Cero");
		stockPositiveBox = new CheckBox("Positivo");
		pageBreakBox = new CheckBox("Separar páginas por familia");
		alphabeticBox = new CheckBox("Listado alfabético");
		printDescriptionBox = new CheckBox("Imprimir descripción");
		printNotesBox = new CheckBox("Imprimir observaciones");
		vatIncludedBox = new CheckBox("IVA incluido");
		hiddenChoice = new ChoiceField(false);
		valuationChoice = new ChoiceField(true);
		setResizable(true);
		// Must run before bindParameters, which sets the hidden choice default to false and so
		// needs that option to exist.
		initValuationChoices();
		bindParameters();
		buildLayout();
	}

	private void initValuationChoices() {
		hiddenChoice.addOption("No", false);
		hiddenChoice.addOption("Sí", true);
		// "IVA incluido" only applies to sale prices
		valuationChoice.addValueListener((ChangeListener) new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				String value = (String) valuationChoice.getObject();
				vatIncludedBox.setEnabled("V".equals(value));
				// The box is unticked whenever it is disabled, so the stored IVAINCL value never
				// stays true without a sale-price valuation.
				if (value == null || "C".equals(value)) {
					vatIncludedBox.setSelected(false);
				}
			}
		});
		// "No valorar" stores null, which gives no price columns in buildQuery; cost and sale
		// options appear only when the matching application setting is present.
		valuationChoice.addOption("No valorar", null);
		if (getApplication().getSettings().hasOption("VALORAR_INF_COMPRAS"))
			valuationChoice.addOption("Precio de coste", "C");
		if (getApplication().getSettings().hasOption("VALORAR_INF_VENTAS"))
			valuationChoice.addOption("Precio de venta", "V");
		// Starts disabled until the listener sees "V".
		vatIncludedBox.setEnabled(false);
	}

	/**
	 * Each key must match the name that buildQuery, ArticleReportPage or ArticleReportRows reads;
	 * PRO_NOM and PAGINA are read only by the printed page.
	 */
	private void bindParameters() {
		FieldMap params = getFieldMap();
		params.bind("ARTINI", artFromField);
		params.bind("ARTFIN", artToField);
		params.bind("FAMILIA", familyField);
		params.bind("PROVEEDOR", supplierField);
		params.bind("PRO_NOM", supplierNameField);
		params.bind("STOCKNEG", stockNegativeBox);
		params.bind("STOCKCERO", stockZeroBox);
		params.bind("STOCKPOS", stockPositiveBox);
		params.bind("PAGINA", pageBreakBox);
		params.bind("ALFABETICO", alphabeticBox);
		params.bind("UVFECHA", lastSaleDateField);
		params.bind("UCFECHA", lastPurchaseDateField);
		params.bind("OCULTO", hiddenChoice);
		params.bind("DESCRIP", printDescriptionBox);
		params.bind("OBSERV", printNotesBox);
		params.bind("VALORAR", valuationChoice);
		params.bind("IVAINCL", vatIncludedBox);
		// Each lookup ties a code field to the label beside it, using the named table.
		bindLookup(artFromField, artFromLabel, "ARTICULOS", "Artículo inicio");
		bindLookup(artToField, artToLabel, "ARTICULOS", "Artículo fin");
		bindLookup(familyField, familyLabel, "FAMILIAS", "Familia");
		BindingHelper.bindLookup(this, supplierField, supplierNameField, "PROVEEDORES", "Proveedor");
		// Alphabetic is on by default, which changes the sort order and where buildQuery applies
		// the code range.
		setDefault(alphabeticBox, true);
		setDefault(hiddenChoice, false);
	}

	/**
	 * Groups the fields into four bordered forms; the stock and flags forms share a split panel
	 * with the valuation form, under the article form and above the output panel.
	 */
	private void buildLayout() {
		FormPanel2 articleForm = new FormPanel2();
		articleForm.setBorder(new FormBorder());
		articleForm.addRow("Artículo inicio:", artFromField, artFromLabel);
		articleForm.addRow("''  fin:", artToField, artToLabel);
		articleForm.addSpace(4);
		articleForm.addRow("Familia:", familyField, familyLabel);
		articleForm.addRow("Proveedor:", supplierField, supplierNameField);
		FormPanel2 flagsForm = new FormPanel2();
		flagsForm.setBorder(new FormBorder());
		flagsForm.addField("", pageBreakBox);
		flagsForm.addField("", alphabeticBox);
		flagsForm.addField("", printDescriptionBox);
		flagsForm.addField("", printNotesBox);
		FormPanel2 stockForm = new FormPanel2();
		stockForm.setBorder(new FormBorder());
		stockForm.addField("Artículos no vendidos desde:", lastSaleDateField);
		stockForm.addField("''  no comprados desde:", lastPurchaseDateField);
		stockForm.addSpace(4);
		stockForm.addField("''  ocultos en búsquedas:", hiddenChoice);
		stockForm.addSpace(4);
		stockForm.addLabel("Stock:", 2);
		stockForm.addInline(stockNegativeBox);
		stockForm.addInline(stockZeroBox);
		stockForm.addInline(stockPositiveBox);
		FormPanel2 valuationForm = new FormPanel2();
		valuationForm.setBorder(new FormBorder("Tipo de valoración"));
		valuationForm.addField(valuationChoice);
		valuationForm.addSpace(4);
		valuationForm.addField(vatIncludedBox);
		SplitPanel split = new SplitPanel(false);
		split.add(stockForm);
		split.add(flagsForm);
		split.add(valuationForm, 1);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(articleForm, BorderLayout.NORTH);
		panel.add(split, BorderLayout.CENTER);
		panel.add(report.createOutputPanel(true), BorderLayout.SOUTH);
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", panel);
		// The type builder on this tab is the selection that ArticleReport.buildParameters puts
		// into ARTTIPOS.
		tabs.addTab("Clasificación", report.reportBuilder);
		getContentPane().add(tabs);
	}

	@Override
	public void accept() throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// If the base accept throws, the type selection is not committed.
		super.accept();
		report.reportBuilder.commit();
	}
}
