/*
 * An editor panel for the packing-list print format, which the base form handles under the code
 * FORVENALBPACK. Each overridden hook calls its base version first and then adds this format's
 * parts. registerFields binds every text field and checkbox to a key. initLookups ties the
 * article-language code to a lookup over IDIOMAS. setDefaults fills Spanish label texts, a date
 * pattern, four flags and the page margins. createFormComponent arranges the inherited and local
 * fields into nested tabs.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

@SuppressWarnings("serial")
class PackingListSettingsPanel extends BaseFormPanel {
	private TextField customerField = new TextField(30);
	private TextField deliveryNoteField = new TextField(30);
	private TextField invoiceField = new TextField(30);
	private TextField dateField = new TextField(30);
	private TextField referenceField = new TextField(30);
	private TextField carrierField = new TextField(30);
	private TextField packagesField = new TextField(30);
	private TextField weightField = new TextField(30);
	private TextField volumeField = new TextField(30);
	private TextField pageField = new TextField(30);
	private TextField parcelField = new TextField(30);
	private TextField yourReferenceField = new TextField(30);
	private TextField articleField = new TextField(30);
	private TextField serialField = new TextField(30);
	private TextField conceptField = new TextField(30);
	private TextField boxesField = new TextField(30);
	private TextField unitsField = new TextField(30);
	private TextField measureField = new TextField(30);
	/**
	 * Each flag is stored under the key of its text field with an X prefix, and the layout puts it
	 * beside that field. Only eight items have such a flag.
	 */
	private CheckBox xDeliveryNoteFlag = new CheckBox("Sí");
	private CheckBox xInvoiceFlag = new CheckBox("Sí");
	private CheckBox xArticleFlag = new CheckBox("Sí");
	private CheckBox xSerialFlag = new CheckBox("Sí");
	private CheckBox xYourReferenceFlag = new CheckBox("Sí");
	private CheckBox xBoxesFlag = new CheckBox("Sí");
	private CheckBox xUnitsFlag = new CheckBox("Sí");
	private CheckBox xMeasureFlag = new CheckBox("Sí");
	private TextField dateFormatField = new TextField(30);
	private TextField articleLanguageField = new TextField(5);
	/**
	 * Companion of articleLanguageField: initLookups links the two through IDIOMAS, and
	 * createOptionsPanel shows them as one pair. It is never put in the field map.
	 */
	private TextField languageCombo = new TextField(30);
	private TextField printerField = new TextField(30);
	/**
	 * Number fields held as TextField; setDefaults fills them with Integer millimetre values.
	 */
	private TextField marginTopField = new NumberField(3, false);
	private TextField marginLeftField = new NumberField(3, false);
	private TextField marginBottomField = new NumberField(3, false);
	private TextField marginRightField = new NumberField(3, false);
	private CheckBox logoColorFlag = new CheckBox("Logotipo en color");
	/**
	 * The dialog passed to the constructor, kept with its concrete PackingFormatDialog type.
	 */
	final PackingFormatDialog owner;

	PackingListSettingsPanel(PackingFormatDialog db) {
		// Hands the owning dialog and the format code to the base form.
		super(db, "FORVENALBPACK");
		this.owner = db;
		// Set after the base constructor has run, so the format is built without the observations
		// font the base class offers.
		this.optionalField = null;
		this.buildForm();
	}

	@Override
	protected void registerFields(FieldMap fieldMap) {
		// Base fields such as the title, logo and body go into the map before this format's own
		// keys.
		super.registerFields(fieldMap);
		fieldMap.put("CLIENTE", this.customerField);
		fieldMap.put("ALBARAN", this.deliveryNoteField);
		fieldMap.put("FACTURA", this.invoiceField);
		fieldMap.put("FECHA", this.dateField);
		fieldMap.put("REFERENCIA", this.referenceField);
		fieldMap.put("ATRANSPORTE", this.carrierField);
		fieldMap.put("BULTOS", this.packagesField);
		fieldMap.put("PESO", this.weightField);
		fieldMap.put("VOLUMEN", this.volumeField);
		fieldMap.put("PAGINA", this.pageField);
		fieldMap.put("BULTO", this.parcelField);
		fieldMap.put("SUREFERENCIA", this.yourReferenceField);
		fieldMap.put("ARTICULO", this.articleField);
		fieldMap.put("ARTSERIE", this.serialField);
		fieldMap.put("CONCEPTO", this.conceptField);
		fieldMap.put("CAJAS", this.boxesField);
		fieldMap.put("UNIDADES", this.unitsField);
		fieldMap.put("MEDIDA", this.measureField);
		// Flag keys pair with the text keys above, e.g. ALBARAN and XALBARAN. CLIENTE, FECHA,
		// BULTO and CONCEPTO get no flag.
		fieldMap.put("XALBARAN", this.xDeliveryNoteFlag);
		fieldMap.put("XFACTURA", this.xInvoiceFlag);
		fieldMap.put("XSUREFERENCIA", this.xYourReferenceFlag);
		fieldMap.put("XARTICULO", this.xArticleFlag);
		fieldMap.put("XARTSERIE", this.xSerialFlag);
		fieldMap.put("XCAJAS", this.xBoxesFlag);
		fieldMap.put("XUNIDADES", this.xUnitsFlag);
		fieldMap.put("XMEDIDA", this.xMeasureFlag);
		fieldMap.put("FFECHA", this.dateFormatField);
		// Date patterns are SimpleDateFormat's, where case counts (dd day, DD day of the year).
		this.dateFormatField.setUppercase(false);
		fieldMap.put("ARTIDIOMA", this.articleLanguageField);
		fieldMap.put("IMPRESORA", this.printerField);
		// The margin keys hold the millimetre numbers shown in the layout tab, not Insets units.
		fieldMap.put("PAGMARSUP", this.marginTopField);
		fieldMap.put("PAGMARIZQ", this.marginLeftField);
		fieldMap.put("PAGMARINF", this.marginBottomField);
		fieldMap.put("PAGMARDER", this.marginRightField);
		fieldMap.put("COLOR", this.logoColorFlag);
	}

	@Override
	protected void initLookups() {
		super.initLookups();
		// Joins the code field and its companion through the IDIOMAS lookup, with "Idioma de
		// artículos" as the caption.
		this.addLookup(this.articleLanguageField, this.languageCombo, "IDIOMAS", "Idioma de artículos");
	}

	@Override
	protected void setDefaults() {
		super.setDefaults();
		// titleField is inherited; this line replaces whatever title default the base version set
		// with PACKING LIST.
		this.setDefaultValue((ObjectHolder) this.titleField, (Object) "PACKING LIST");
		this.setDefaultValue((ObjectHolder) this.customerField, (Object) "Cliente");
		this.setDefaultValue((ObjectHolder) this.deliveryNoteField, (Object) "Albarán");
		this.setDefaultValue((ObjectHolder) this.invoiceField, (Object) "Factura");
		this.setDefaultValue((ObjectHolder) this.dateField, (Object) "Fecha");
		this.setDefaultValue((ObjectHolder) this.referenceField, (Object) "Referencia");
		this.setDefaultValue((ObjectHolder) this.carrierField, (Object) "Agencia");
		this.setDefaultValue((ObjectHolder) this.packagesField, (Object) "Bultos");
		this.setDefaultValue((ObjectHolder) this.weightField, (Object) "Peso");
		this.setDefaultValue((ObjectHolder) this.volumeField, (Object) "Volumen");
		this.setDefaultValue((ObjectHolder) this.pageField, (Object) "Página");
		this.setDefaultValue((ObjectHolder) this.parcelField, (Object) "Bulto");
		this.setDefaultValue((ObjectHolder) this.yourReferenceField, (Object) "Su referencia");
		this.setDefaultValue((ObjectHolder) this.articleField, (Object) "Artículo");
		this.setDefaultValue((ObjectHolder) this.serialField, (Object) "Serie");
		this.setDefaultValue((ObjectHolder) this.conceptField, (Object) "Concepto");
		this.setDefaultValue((ObjectHolder) this.boxesField, (Object) "Cajas");
		this.setDefaultValue((ObjectHolder) this.unitsField, (Object) "Unidades");
		this.setDefaultValue((ObjectHolder) this.measureField, (Object) "Medida");

		// The pattern gives a two-digit day, a two-digit month and a four-digit year with hyphens
		// between them. It keeps its mixed case only because registerFields turned uppercasing off
		// for this field.
		this.setDefaultValue((ObjectHolder) this.dateFormatField, (Object) "dd-MM-yyyy");

		// Only these four flags start checked. The invoice, serial, your-reference, boxes and
		// measure flags stay as constructed.
		this.setFlag(this.xDeliveryNoteFlag, true);
		this.setFlag(this.xArticleFlag, true);
		this.setFlag(this.xUnitsFlag, true);
		this.setFlag(this.logoColorFlag, true);

		// Default page margins, converted to millimetres
		Insets insets = Fonts.margins();
		// Each side of the Insets from Fonts.margins goes through Fonts.toMillimetres and is boxed
		// as an Integer for its number field.
		this.setDefaultValue(this.marginTopField, Integer.valueOf(Fonts.toMillimetres(insets.top)));
		this.setDefaultValue(this.marginLeftField, Integer.valueOf(Fonts.toMillimetres(insets.left)));
		this.setDefaultValue(this.marginBottomField, Integer.valueOf(Fonts.toMillimetres(insets.bottom)));
		this.setDefaultValue(this.marginRightField, Integer.valueOf(Fonts.toMillimetres(insets.right)));
	}

	/**
	 * A bordered one-row panel for the default printer, placed first in the layout tab.
	 */
	private FormPanel2 createPrinterPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addLabeled("Impresora por defecto:", this.printerField);
		return form;
	}

	/**
	 * All four margins sit on one line, and the leading spaces in the later labels keep them
	 * apart. On screen the order is top, bottom, left, right, not the top, left, bottom, right
	 * order used in setDefaults.
	 */
	private FormPanel2 createMarginsPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder("Márgenes (milímetros)"));
		form.addInline("Superior:", this.marginTopField);
		form.addInline(" Inferior:", this.marginBottomField);
		form.addInline(" Izquierdo:", this.marginLeftField);
		form.addInline(" Derecho:", this.marginRightField);
		return form;
	}

	@Override
	protected FormPanel2 createOptionsPanel() {
		FormPanel2 form = super.createOptionsPanel();
		form.addLabeled("Formato de fecha:", this.dateFormatField);
		form.addPair("Idioma de artículos:", this.articleLanguageField, this.languageCombo);
		return form;
	}

	private JPanel createColorPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addComponent(this.logoColorFlag);
		return form;
	}

	/**
	 * Printer, margins and options go into the split panel in that order. The colour panel is
	 * added with the extra argument 1, unlike the other three.
	 */
	private JPanel createLayoutPanel() {
		SplitPanel split = new SplitPanel(true);
		split.add(this.createPrinterPanel());
		split.add(this.createMarginsPanel());
		split.add(this.createOptionsPanel());
		split.add(this.createColorPanel(), 1);
		return split;
	}

	/**
	 * The top block pairs each inherited header element with its print toggle. The detail block
	 * lists the header labels, with a flag beside only the delivery note and the invoice. In the
	 * BorderLayout the top block keeps its natural height in NORTH while the detail block takes
	 * the rest in CENTER.
	 */
	private JPanel createDataPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addPair("Título:", this.titleField, this.printTitle);
		form.addPair("Logotipo:", this.logoField, this.printLogo);
		form.addPair("Membrete:", this.letterheadField, this.printLetterhead);

		FormPanel2 detailForm = new FormPanel2();
		detailForm.setBorder(new FormBorder());
		detailForm.addPair("Albarán:", this.deliveryNoteField, this.xDeliveryNoteFlag);
		detailForm.addPair("Factura:", this.invoiceField, this.xInvoiceFlag);
		detailForm.addLabeled("Fecha packing list:", this.dateField);
		detailForm.addLabeled("Cliente:", this.customerField);
		detailForm.addLabeled("Referencia:", this.referenceField);
		detailForm.addLabeled("Agencia transportes:", this.carrierField);
		detailForm.addLabeled("Bultos:", this.packagesField);
		detailForm.addLabeled("Peso:", this.weightField);
		detailForm.addLabeled("Volumen:", this.volumeField);
		detailForm.addLabeled("Página:", this.pageField);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, BorderLayout.NORTH);
		panel.add(detailForm, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * The inherited body field and body option come first, followed by the line-level labels.
	 * Every line label has a flag beside it except Bulto and Concepto.
	 */
	private JComponent createBodyPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("", this.bodyField, "  ");
		form.addRow(this.bodyOption);
		form.addLabeled("Bulto:", this.parcelField);
		form.addPair("Su referencia:", this.yourReferenceField, this.xYourReferenceFlag);
		form.addPair("Artículo:", this.articleField, this.xArticleFlag);
		form.addPair("Serie:", this.serialField, this.xSerialFlag);
		form.addLabeled("Concepto:", this.conceptField);
		form.addPair("Cajas:", this.boxesField, this.xBoxesFlag);
		form.addPair("Unidades:", this.unitsField, this.xUnitsFlag);
		form.addPair("Medida:", this.measureField, this.xMeasureFlag);
		return form;
	}

	@Override
	protected JComponent createFormComponent() {
		TabbedPane headerTabs = new TabbedPane();
		headerTabs.addTab("Datos", this.createDataPanel());
		headerTabs.addTab("Márgenes y localización", this.createLayoutPanel());

		TabbedPane mainTabs = new TabbedPane();
		mainTabs.addTab("Cabecera", headerTabs);
		mainTabs.addTab("Cuerpo", this.createBodyPanel());
		mainTabs.addTab(" Pie ", this.createFooterTextsPanel());
		mainTabs.addTab("Observaciones", this.createNotesPanel());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(this.createTopPanel(), BorderLayout.NORTH);
		panel.add(mainTabs, BorderLayout.CENTER);
		return panel;
	}
}
