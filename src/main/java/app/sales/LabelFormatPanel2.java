/*
 * Maintenance form for package label formats, keyed by a two-digit numeric code and requiring a
 * name. The constructor resets the decimal choice's options, binds every field to its column, sets
 * the key, indexes and required name, fills in defaults, and builds the layout. Defaults come from
 * fixed captions, from the company held by the owning frame, and from the page size and margins
 * reported by Fonts. The layout puts code and name above four tabs: label captions, sender
 * address, paper and language settings, and CSV settings.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class LabelFormatPanel2 extends BaseForm {
	private TextField codeField = new NumberField(2);
	private TextField nameField = new TextField(40);
	/**
	 * Each 30-wide field holds the caption for one label item. Station, reference and agency are
	 * each paired with a Sí check box bound to the X-prefixed column of the same name.
	 */
	private TextField senderField = new TextField(30);
	private TextField stationField = new TextField(30);
	private TextField recipientField = new TextField(30);
	private TextField dateField = new TextField(30);
	private TextField weightField = new TextField(30);
	private TextField volumeField = new TextField(30);
	private TextField contentField = new TextField(30);
	private TextField contentDescField = new TextField(30);
	private TextField packagesField = new TextField(30);
	private TextField referenceField = new TextField(30);
	private TextField agencyField = new TextField(30);
	/**
	 * The sender block binds to the R-prefixed columns. The fiscal name defaults to the company
	 * name, and the address, post code, city and province start from the company's data.
	 */
	private TextField senderNameField = new TextField(40);
	private TextField senderTradeNameField = new TextField(40);
	private TextField addressField = new TextField(40);
	private TextField address2Field = new TextField(40);
	private TextField postalCodeField = new TextField(8, true);
	private TextField cityField = new TextField(40);
	private TextField provinceField = new TextField(40);
	private TextField countryField = new TextField(40);
	private CheckBox stationCheck = new CheckBox("Sí");
	private CheckBox referenceCheck = new CheckBox("Sí");
	private CheckBox agencyCheck = new CheckBox("Sí");
	private TextField languageField = new TextField(2);
	private TextField dateFormatField = new TextField(30);
	/**
	 * Its options are replaced in the constructor, so Coma stores true and Punto stores false in
	 * COMADECIMAL.
	 */
	private ChoiceField commaDecimalCheck = new ChoiceField(false);
	private TextField printerField = new TextField(30);
	/**
	 * Paper size, margins, label grid and spacing are three-digit numeric fields. The paper
	 * section's caption gives its unit as millimetres.
	 */
	private TextField paperWidthField = new NumberField(3, false);
	private TextField paperHeightField = new NumberField(3, false);
	private TextField topMarginField = new NumberField(3, false);
	private TextField leftMarginField = new NumberField(3, false);
	private TextField bottomMarginField = new NumberField(3, false);
	private TextField rightMarginField = new NumberField(3, false);
	private TextField rowsField = new NumberField(3, false);
	private TextField columnsField = new NumberField(3, false);
	private TextField hSpacingField = new NumberField(3, false);
	private TextField vSpacingField = new NumberField(3, false);
	private TextAreaPanel csvFileField = new TextAreaPanel();
	private TextAreaPanel csvExecField = new TextAreaPanel();
	final PackageLabelFrame frame;

	LabelFormatPanel2(PackageLabelFrame frame) {
		super(frame, "FORATBULTOS", "Formatos de Etiquetas de Bultos");
		// frame must be assigned before setupDefaults runs, because the defaults read
		// frame.company.
		this.frame = frame;
		// Clearing first leaves the choice with exactly the two options added here.
		commaDecimalCheck.clearOptions();
		commaDecimalCheck.addOption("Coma", true);
		commaDecimalCheck.addOption("Punto", false);
		bindFields(getFields());
		setupIndexes();
		setupDefaults();
		getContent().add(buildTabs());
	}

	private void bindFields(FieldMap m) {
		m.bind("CODIGO", codeField);
		m.bind("NOMBRE", nameField);
		m.bind("REMITE", senderField);
		m.bind("ESTACION", stationField);
		m.bind("XESTACION", stationCheck);
		m.bind("DESTINO", recipientField);
		m.bind("FECHA", dateField);
		m.bind("PESO", weightField);
		m.bind("VOLUMEN", volumeField);
		m.bind("CONTENIDO", contentField);
		m.bind("CONTENIDOV", contentDescField);
		m.bind("BULTOS", packagesField);
		m.bind("REFERENCIA", referenceField);
		m.bind("XREFERENCIA", referenceCheck);
		m.bind("AGENCIA", agencyField);
		m.bind("XAGENCIA", agencyCheck);
		m.bind("RNOMBREF", senderNameField);
		m.bind("RNOMBREC", senderTradeNameField);
		m.bind("RDOMICILIO", addressField);
		m.bind("RDOMICILIO2", address2Field);
		m.bind("RCPOSTAL", postalCodeField);
		m.bind("RPOBLACION", cityField);
		m.bind("RPROVINCIA", provinceField);
		m.bind("RPAIS", countryField);
		m.bind("CSVFILE", csvFileField);
		m.bind("CSVEXEC", csvExecField);
		m.bind("LENGUAJE", languageField);
		m.bind("FFECHA", dateFormatField);
		m.bind("COMADECIMAL", commaDecimalCheck);
		m.bind("IMPRESORA", printerField);
		m.bind("PAGANCHURA", paperWidthField);
		m.bind("PAGALTURA", paperHeightField);
		m.bind("PAGMARSUP", topMarginField);
		m.bind("PAGMARIZQ", leftMarginField);
		m.bind("PAGMARINF", bottomMarginField);
		m.bind("PAGMARDER", rightMarginField);
		m.bind("PAGFILAS", rowsField);
		m.bind("PAGCOLUMNAS", columnsField);
		m.bind("PAGSEPHTAL", hSpacingField);
		m.bind("PAGSEPVERT", vSpacingField);
	}

	/**
	 * The code is both the key and an index. The name is indexed as well, and it must be filled
	 * before a record is saved.
	 */
	private void setupIndexes() {
		setKey("CODIGO");
		addIndex("CODIGO");
		addIndex("NOMBRE");
		setRequired(nameField, "Nombre");
	}

	/**
	 * Captions default to their Spanish item names, and the sender's fiscal name defaults to the
	 * company name. The address fields use setInitial rather than setDefault with the company's
	 * values, and the country and trade name get no starting value.
	 */
	private void setupDefaults() {
		setDefault(senderField, "Remitente");
		setDefault(stationField, "Estación");
		setDefault(stationCheck, true);
		setDefault(recipientField, "Destinatario");
		setDefault(dateField, "Fecha");
		setDefault(weightField, "Kilos");
		setDefault(volumeField, "Volumen");
		setDefault(contentField, "Contenido");
		setDefault(packagesField, "Bultos");
		setDefault(referenceField, "Referencia");
		setDefault(referenceCheck, true);
		setDefault(agencyField, "Agencia");
		setDefault(senderNameField, frame.company.getName());
		setInitial(addressField, frame.company.getAddress());
		setInitial(address2Field, frame.company.getAddress2());
		setInitial(postalCodeField, frame.company.getPostalCode());
		setInitial(cityField, frame.company.getCity());
		setInitial(provinceField, frame.company.getProvince());
		setDefault(languageField, "es");
		// The decimal choice starts on Coma, and the language and date format default to es and
		// the pattern dd-MM-yyyy.
		setInitial(commaDecimalCheck, true);
		setDefault(dateFormatField, "dd-MM-yyyy");
		// Page size and margins come from Fonts in page units and are stored in millimetres, the
		// unit that the paper section's caption names and the label printing reads.
		Dimension pageSize = Fonts.getPageSize();
		setDefault(paperWidthField, Integer.valueOf(Fonts.toMillimeters(pageSize.width)));
		setDefault(paperHeightField, Integer.valueOf(Fonts.toMillimeters(pageSize.height)));
		Insets margins = Fonts.getMargins();
		setDefault(topMarginField, Integer.valueOf(Fonts.toMillimeters(margins.top)));
		setDefault(leftMarginField, Integer.valueOf(Fonts.toMillimeters(margins.left)));
		setDefault(bottomMarginField, Integer.valueOf(Fonts.toMillimeters(margins.bottom)));
		setDefault(rightMarginField, Integer.valueOf(Fonts.toMillimeters(margins.right)));
		// The label grid defaults to 2 rows by 2 columns, with a spacing of 20 both horizontally
		// and vertically.
		setDefault(rowsField, Integer.valueOf(2));
		setDefault(columnsField, Integer.valueOf(2));
		setDefault(hSpacingField, Integer.valueOf(20));
		setDefault(vSpacingField, Integer.valueOf(20));
	}

	/**
	 * Code and name sit inline in one strip, which buildTabs places above the tab pane.
	 */
	protected FormPanel2 buildHeader() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addInline("Código:", codeField);
		form.addInline("  Nombre:", nameField);
		return form;
	}

	private FormPanel2 buildDataTab() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Remitente:", senderField);
		form.addPair("Estación:", stationField, stationCheck);
		form.addRow("Destinatario:", recipientField);
		form.addRow("Fecha:", dateField);
		form.addRow("Peso:", weightField);
		form.addRow("Volumen:", volumeField);
		form.addRow("Bultos:", packagesField);
		form.addRow("Contenido:", contentField);
		form.addRow("Descripción Contenido:", contentDescField);
		form.addPair("Referencia:", referenceField, referenceCheck);
		form.addPair("Agencia:", agencyField, agencyCheck);
		return form;
	}

	/**
	 * The printer is on top, the paper size and margins are on the left, and the label grid is in
	 * the centre. Each pair puts width with height, top with bottom and left with right.
	 */
	private JPanel buildLayoutTab() {
		FormPanel2 p1 = new FormPanel2();
		p1.setBorder(new FormBorder());
		p1.addRow("Impresora por Defecto:", printerField);
		FormPanel2 p2 = new FormPanel2();
		p2.setBorder(new FormBorder("Configuración Papel (milímetros)"));
		p2.addPair("Anchura y Altura: ", paperWidthField, paperHeightField);
		p2.addPair("Márgenes Superior e Inferior: ", topMarginField, bottomMarginField);
		p2.addPair("Márgenes Izquierdo y Derecho: ", leftMarginField, rightMarginField);
		FormPanel2 p3 = new FormPanel2();
		p3.setBorder(new FormBorder("Configuración Etiquetas"));
		p3.addPair("Filas y Columnas: ", rowsField, columnsField);
		p3.addPair("Separación Htal. y Vert: ", hSpacingField, vSpacingField);
		JPanel p = new JPanel(new BorderLayout());
		p.add(p1, BorderLayout.NORTH);
		p.add(p2, BorderLayout.WEST);
		p.add(p3, BorderLayout.CENTER);
		return p;
	}

	private FormPanel2 buildSenderTab() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Nombre Fiscal:", senderNameField);
		form.addRow("Nombre Comercial:", senderTradeNameField);
		form.addRow("Domicilio:", addressField);
		// The caption of ditto marks labels the second address line as continuing the address
		// above.
		form.addRow("'' :", address2Field);
		form.addRow("Código Postal:", postalCodeField);
		form.addRow("Población:", cityField);
		form.addRow("Provincia:", provinceField);
		form.addRow("País:", countryField);
		return form;
	}

	private FormPanel2 buildLanguageTab() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Lenguaje:", languageField);
		form.addRow("Decimales:", commaDecimalCheck);
		form.addRow("Formato Fecha:", dateFormatField);
		return form;
	}

	/**
	 * Stacks a caption and a text area for the CSV file and then for the CSV program.
	 */
	private JComponent buildCsvTab() {
		SplitPanel split = new SplitPanel(true);
		split.add(new JLabel(" Archivo CSV:"));
		split.add(csvFileField, 1);
		split.add(new JLabel(" Programa CSV:"));
		split.add(csvExecField, 1);
		return split;
	}

	/**
	 * The layout and language sections share the third tab, with layout on top. The header stays
	 * outside the tabs, so code and name remain visible on every tab.
	 */
	private JComponent buildTabs() {
		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(buildLayoutTab(), BorderLayout.NORTH);
		p1.add(buildLanguageTab(), BorderLayout.CENTER);
		TabbedPane cardTabs = new TabbedPane();
		cardTabs.addTab(" Datos ", buildDataTab());
		cardTabs.addTab("Remitente", buildSenderTab());
		cardTabs.addTab("Márgenes y Localización", p1);
		cardTabs.addTab("Otros Datos", buildCsvTab());
		JPanel p = new JPanel(new BorderLayout());
		p.add(buildHeader(), BorderLayout.NORTH);
		p.add(cardTabs, BorderLayout.CENTER);
		return p;
	}
}
