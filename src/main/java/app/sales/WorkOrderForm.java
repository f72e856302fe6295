/*
 * Builds the editing panel for a work order print format and passes FORTRABAJOS to its base panel.
 * registerFields links each stored column name to a widget, initLookups ties the article language
 * code to the IDIOMAS list, setDefaults supplies captions, print toggles, date patterns and
 * margins, and createFormComponent arranges everything in nested header, body, footer and notes
 * tabs. A choice field offers Normal (A4) with value N and Reducido (A5) with value R. Unlike the
 * transfer note form, no listener links the print checkboxes, so each one is independent.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class WorkOrderForm extends BaseFormPanel
{
	// Fields.
	private ChoiceField tipo = new ChoiceField(false);
	private TextField client = new TextField(30);
	private TextField job = new TextField(30);
	private TextField date = new TextField(30);
	private TextField notice = new TextField(30);
	private TextField reference = new TextField(30);
	private TextField supplier = new TextField(30);
	private TextField taxId = new TextField(30);
	private TextField phone = new TextField(30);
	private TextField page = new TextField(30);
	private TextField manager = new TextField(30);
	private TextField article = new TextField(30);
	private TextField serial = new TextField(30);
	private TextField barcode = new TextField(30);
	private TextField concept = new TextField(30);
	private TextField lineDate = new TextField(30);
	private TextField units = new TextField(30);
	private TextField measure = new TextField(30);
	private TextField price = new TextField(30);
	private TextField discount = new TextField(30);
	private TextField amount = new TextField(30);
	private TextField signature = new TextField(30);
	/**
	 * Footer captions for the material and labour totals, tax base, VAT and grand total, laid out
	 * together in the footer's data tab.
	 */
	private TextField totalMaterial = new TextField(30);
	private TextField totalLabor = new TextField(30);
	private TextField taxBase = new TextField(30);
	private TextField vat = new TextField(30);
	private TextField total = new TextField(30);
	// Print options.
	private CheckBox printNotice = new CheckBox("Sí");
	private CheckBox printReference = new CheckBox("Sí");
	/**
	 * printProject is the only print toggle with its own caption instead of "Sí" and with no
	 * paired text field; it is placed alone after the reference row.
	 */
	private CheckBox printProject = new CheckBox("Proyecto");
	private CheckBox printSupplier = new CheckBox("Sí");
	private CheckBox printTaxId = new CheckBox("Sí");
	private CheckBox printManager = new CheckBox("Sí");
	private CheckBox printArticle = new CheckBox("Sí");
	private CheckBox printSerial = new CheckBox("Sí");
	private CheckBox printBarcode = new CheckBox("Sí");
	private CheckBox printLineDate = new CheckBox("Sí");
	private CheckBox printUnits = new CheckBox("Sí");
	private CheckBox printMeasure = new CheckBox("Sí");
	private CheckBox printPrice = new CheckBox("Sí");
	private CheckBox printDiscount = new CheckBox("Sí");
	private CheckBox printAmount = new CheckBox("Sí");
	// Options.
	private TextField copies = new NumberField(2, false);
	private TextField dateFormat = new TextField(30);
	private TextField lineDateFormat = new TextField(30);
	/**
	 * languageCode and languageList are bound together by bindLookup in initLookups; only
	 * languageCode is registered, under ARTIDIOMA.
	 */
	private TextField languageCode = new TextField(5);
	private TextField languageList = new TextField(30);
	/**
	 * mailText is registered as MAILTEXT and becomes its own header tab.
	 */
	private TextAreaPanel mailText = new TextAreaPanel();
	private TextField printer = new TextField(30);
	private TextField marginTop = new NumberField(3, false);
	private TextField marginLeft = new NumberField(3, false);
	private TextField marginBottom = new NumberField(3, false);
	private TextField marginRight = new NumberField(3, false);
	private CheckBox duplex = new CheckBox("Dúplex");
	private CheckBox colorOriginals = new CheckBox("Originales en color");
	private CheckBox colorCopies = new CheckBox("Copias en color");
	/**
	 * Owning format window, also handed to the base panel.
	 */
	final JobFormatFrame owner;

	// Construir formulario.
	WorkOrderForm(JobFormatFrame owner)
	{
		super(owner, "FORTRABAJOS");
		this.owner = owner;
		// optionalField is set to null before buildForm runs; nothing else in this class assigns
		// it.
		optionalField = null;
		// Tipos.
		tipo.clearOptions();
		// Clearing the options first leaves the choice with exactly these two values, N and R;
		// setDefaults starts it at N.
		tipo.addOption("Normal (A4)", "N");
		tipo.addOption("Reducido (A5)", "R");
		// buildForm is called only after tipo has both options, so anything that reads tipo during
		// the build finds N and R already present.
		buildForm();
	}

	// Determinar campos a rellenar.
	@Override
	protected void registerFields(FieldMap fields)
	{
		super.registerFields(fields);
		// TIPO is registered first among this form's own fields, right after the inherited ones.
		fields.add("TIPO", tipo);
		fields.add("CLIENTE", client);
		fields.add("TRABAJO", job);
		fields.add("FECHA", date);
		fields.add("AVISO", notice);
		fields.add("REFERENCIA", reference);
		fields.add("PROVEEDOR", supplier);
		fields.add("DNICIF", taxId);
		fields.add("TELEFONO", phone);
		fields.add("PAGINA", page);
		fields.add("RESPONSABLE", manager);
		// The article column is stored as CLAVE and its toggle as XCLAVE, not as ARTICULO as in
		// TransferNoteForm.
		fields.add("CLAVE", article);
		fields.add("ARTSERIE", serial);
		fields.add("CBARRAS", barcode);
		fields.add("CONCEPTO", concept);
		fields.add("FECHALIN", lineDate);
		fields.add("UNIDADES", units);
		fields.add("MEDIDA", measure);
		fields.add("PRECIO", price);
		fields.add("DESCUENTO", discount);
		fields.add("IMPORTE", amount);
		fields.add("FIRMA", signature);
		fields.add("TOTALMAT", totalMaterial);
		fields.add("TOTALMOB", totalLabor);
		fields.add("BASE", taxBase);
		fields.add("IVAIMP", vat);
		fields.add("TOTAL", total);
		// Every toggle uses its field's column name with an X prefix, except XPROYECTO, which has
		// no PROYECTO field in this form.
		fields.add("XAVISO", printNotice);
		fields.add("XREFERENCIA", printReference);
		fields.add("XPROYECTO", printProject);
		fields.add("XPROVEEDOR", printSupplier);
		fields.add("XDNICIF", printTaxId);
		fields.add("XRESPONSABLE", printManager);
		fields.add("XCLAVE", printArticle);
		fields.add("XARTSERIE", printSerial);
		fields.add("XCBARRAS", printBarcode);
		fields.add("XFECHALIN", printLineDate);
		fields.add("XUNIDADES", printUnits);
		fields.add("XMEDIDA", printMeasure);
		fields.add("XPRECIO", printPrice);
		fields.add("XDESCUENTO", printDiscount);
		fields.add("XIMPORTE", printAmount);
		// Copies, the two date patterns, the language code, mail text, printer, duplex, margins
		// and colours are the values edited on the options and e-mail tabs of the header.
		fields.add("NUMCOPIAS", copies);
		fields.add("FFECHA", dateFormat);
		fields.add("FFECHALIN", lineDateFormat);
		// Date patterns are SimpleDateFormat's, where case counts (dd day, DD day of the year).
		dateFormat.setUppercase(false);
		lineDateFormat.setUppercase(false);
		// languageList is left out of the map, so only the language code is kept.
		fields.add("ARTIDIOMA", languageCode);
		fields.add("MAILTEXT", mailText);
		fields.add("IMPRESORA", printer);
		fields.add("DUPLEX", duplex);
		fields.add("PAGMARSUP", marginTop);
		fields.add("PAGMARIZQ", marginLeft);
		fields.add("PAGMARINF", marginBottom);
		fields.add("PAGMARDER", marginRight);
		fields.add("COLORORG", colorOriginals);
		fields.add("COLORCOP", colorCopies);
	}

	// Inicializar listas.
	@Override
	protected void initLookups()
	{
		super.initLookups();
		// Binds the code field to the IDIOMAS list under the title "Idioma de artículos";
		// createOptionsPanel then shows the two side by side through addFieldWithOption.
		bindLookup(languageCode, languageList, "IDIOMAS", "Idioma de artículos");
	}

	// Rellenar formulario con valores iniciales.
	@Override
	protected void setDefaults()
	{
		super.setDefaults();
		// N selects "Normal (A4)" as the starting type.
		setDefault((ObjectHolder) tipo, (Object) "N");
		setDefault((ObjectHolder) titleField, (Object) "PARTE DE TRABAJO");
		// The casts select the ObjectHolder and Object overload of setDefault, so each caption
		// field starts with its text.
		setDefault((ObjectHolder) client, (Object) "Cód");
		setDefault((ObjectHolder) job, (Object) "Trabajo");
		setDefault((ObjectHolder) date, (Object) "Fecha");
		setDefault((ObjectHolder) notice, (Object) "Aviso");
		setDefault((ObjectHolder) reference, (Object) "Referencia");
		setDefault((ObjectHolder) supplier, (Object) "Nº proveedor");
		setDefault((ObjectHolder) taxId, (Object) "DNI o CIF");
		setDefault((ObjectHolder) phone, (Object) "Teléfono");
		setDefault((ObjectHolder) page, (Object) "Página");
		setDefault((ObjectHolder) manager, (Object) "Responsable");
		setDefault((ObjectHolder) article, (Object) "Artículo / Operario");
		setDefault((ObjectHolder) serial, (Object) "Nº serie");
		setDefault((ObjectHolder) barcode, (Object) "Código barras");
		setDefault((ObjectHolder) concept, (Object) "Concepto");
		setDefault((ObjectHolder) lineDate, (Object) "Fecha");
		setDefault((ObjectHolder) units, (Object) "Unidades");
		setDefault((ObjectHolder) price, (Object) "Precio");
		setDefault((ObjectHolder) discount, (Object) "% Dto");
		setDefault((ObjectHolder) amount, (Object) "Importe");
		setDefault((ObjectHolder) signature, (Object) "Firma");
		setDefault((ObjectHolder) totalMaterial, (Object) "Material");
		setDefault((ObjectHolder) totalLabor, (Object) "Mano obra");
		setDefault((ObjectHolder) taxBase, (Object) "Base imponible");
		setDefault((ObjectHolder) vat, (Object) "IVA");
		setDefault((ObjectHolder) total, (Object) "Total");
		// These ten toggles start ticked; reference, project, supplier, tax ID and barcode get no
		// initial value here.
		setInitialValue(printNotice, true);
		setInitialValue(printManager, true);
		setInitialValue(printArticle, true);
		setInitialValue(printSerial, true);
		setInitialValue(printLineDate, true);
		setInitialValue(printUnits, true);
		setInitialValue(printMeasure, true);
		setInitialValue(printPrice, true);
		setInitialValue(printDiscount, true);
		setInitialValue(printAmount, true);
		// Copies start at 0.
		setDefault(copies, 0);
		// dd-MM-yyyy prints the day and month with two digits and the year with four, separated by
		// dashes; both the header and the line dates use it.
		setDefault((ObjectHolder) dateFormat, (Object) "dd-MM-yyyy");
		setDefault((ObjectHolder) lineDateFormat, (Object) "dd-MM-yyyy");
		// Márgenes.
		Insets insets = Fonts.defaultMargins();
		// As in the transfer note form, each margin defaults to Fonts.defaultMargins converted to
		// millimetres.
		setDefault(marginTop, Fonts.toMillimeters(insets.top));
		setDefault(marginLeft, Fonts.toMillimeters(insets.left));
		setDefault(marginBottom, Fonts.toMillimeters(insets.bottom));
		setDefault(marginRight, Fonts.toMillimeters(insets.right));
	}

	// Crear panel del tab "Cabecera".
	private FormPanel2 printerPanel()
	{
		// Default printer name and the duplex option in one bordered panel.
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addField("Impresora por defecto:", printer);
		f.addCheckBox(duplex);
		return f;
	}
	/**
	 * The leading spaces in the labels separate the four inline margin fields on one line.
	 */
	private FormPanel2 marginsPanel()
	{
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder("Márgenes (milímetros)"));
		f.addInlineField("Superior:", marginTop);
		f.addInlineField(" Inferior:", marginBottom);
		f.addInlineField(" Izquierdo:", marginLeft);
		f.addInlineField(" Derecho:", marginRight);
		return f;
	}
	@Override
	protected FormPanel2 createOptionsPanel()
	{
		// Extends the base options with the copy count, both date patterns and the language code
		// with its bound list.
		FormPanel2 f = super.createOptionsPanel();
		f.addField("Nº de copias:", copies);
		f.addField("Formato de fecha:", dateFormat);
		f.addField("Formato fecha líneas:", lineDateFormat);
		f.addFieldWithOption("Idioma artículos:", languageCode, languageList);
		return f;
	}
	/**
	 * Both colour options sit on one line, separated by three spaces of text.
	 */
	private JPanel colorPanel()
	{
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addInlineCheckBox(colorOriginals);
		f.addInlineText("   ");
		f.addInlineCheckBox(colorCopies);
		return f;
	}
	/**
	 * Same SplitPanel arrangement as the transfer form, with the colour panel added using the
	 * extra argument 1.
	 */
	private JPanel optionsPanel()
	{
		SplitPanel panel = new SplitPanel(true);
		panel.add(printerPanel());
		panel.add(marginsPanel());
		panel.add(createOptionsPanel());
		panel.add(colorPanel(), 1);
		return panel;
	}

	// Crear formulario.
	@Override
	protected JComponent createFormComponent()
	{
		// Datos generales.
		FormPanel2 p1 = new FormPanel2();
		p1.setBorder(new FormBorder());
		// Type is the first row, above the inherited title, logo and letterhead rows.
		p1.addField("Tipo:", tipo);
		p1.addFieldWithOption("Título:", titleField, printTitle);
		p1.addFieldWithOption("Logotipo:", logoField, printLogo);
		p1.addFieldWithOption("Membrete:", letterheadField, printLetterhead);
		p1.addGap(6);
		p1.addField("Cliente:", client);
		p1.addField("Trabajo:", job);
		p1.addField("Fecha:", date);
		// Notice, reference, supplier, tax ID and manager show their print toggle beside them;
		// client, job, date, phone and page have none.
		p1.addFieldWithOption("Aviso:", notice, printNotice);
		p1.addFieldWithOption("Referencia:", reference, printReference);
		// printProject stands alone as a checkbox row between the reference and supplier rows.
		p1.addCheckBox(printProject);
		p1.addFieldWithOption("Proveedor:", supplier, printSupplier);
		p1.addFieldWithOption("DNI o CIF:", taxId, printTaxId);
		p1.addField("Teléfono:", phone);
		p1.addField("Página:", page);
		p1.addFieldWithOption("Responsable:", manager, printManager);
		// Crear panel de cabecera.
		TabbedPane pane1 = new TabbedPane();
		// Header tabs: data, options and the e-mail text area.
		pane1.addTab("Datos", p1);
		pane1.addTab("Márgenes y localización", optionsPanel());
		pane1.addTab("Texto e-mail", mailText);
		// Crear lista de artículos.
		FormPanel2 p2 = new FormPanel2();
		p2.setBorder(new FormBorder());
		// bodyField is followed by two spaces of text, then bodyOption on its own row; this form
		// keeps bodyOption, whereas TransferNoteForm sets it to null.
		p2.addFieldWithText("", bodyField, "  ");
		p2.addCheckBox(bodyOption);
		// Every line column except concept has a print toggle beside it.
		p2.addFieldWithOption("Artículo / Operario:", article, printArticle);
		p2.addFieldWithOption("Serie:", serial, printSerial);
		p2.addFieldWithOption("Código barras:", barcode, printBarcode);
		p2.addField("Concepto:", concept);
		p2.addFieldWithOption("Fecha línea:", lineDate, printLineDate);
		p2.addFieldWithOption("Unidades:", units, printUnits);
		p2.addFieldWithOption("Medida:", measure, printMeasure);
		p2.addFieldWithOption("Precio:", price, printPrice);
		p2.addFieldWithOption("Descuento:", discount, printDiscount);
		p2.addFieldWithOption("Importe:", amount, printAmount);
		// Crear panel de pie.
		FormPanel2 p3 = new FormPanel2();
		p3.setBorder(new FormBorder());
		// Labour is laid out before materials, the reverse of the registration order.
		p3.addField("Mano de obra:", totalLabor);
		p3.addField("Materiales:", totalMaterial);
		p3.addField("Base imponible:", taxBase);
		p3.addField("IVA:", vat);
		p3.addField("Total:", total);
		p3.addField("Firma:", signature);
		// Crear panel de pie con tabbed pane.
		TabbedPane pane2 = new TabbedPane();
		// The footer is a tabbed pane holding the totals panel and the inherited footer texts.
		pane2.addTab("Datos", p3);
		pane2.addTab("Textos", createFooterTextsPanel());
		// Crear panel de detalles.
		TabbedPane pane = new TabbedPane();
		// Outer tabs: the " Pie " title carries surrounding spaces, and the notes tab shows
		// notesField directly instead of createNotesPanel.
		pane.addTab("Cabecera", pane1);
		pane.addTab("Cuerpo", p2);
		pane.addTab(" Pie ", pane2);
		pane.addTab("Observaciones", notesField);
		// Crear y devolver panel de contenidos.
		JPanel panel = new JPanel(new BorderLayout());
		// createTopPanel sits above the tabs in the north of a BorderLayout.
		panel.add(createTopPanel(), BorderLayout.NORTH);
		panel.add(pane, BorderLayout.CENTER);
		return panel;
	}
}
