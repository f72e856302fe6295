/*
 * Builds the editing panel for a transfer delivery note format and passes FORTRASPASOS to its base
 * panel, the same code TransferNoteFormats uses in its descriptor. registerFields links each
 * stored column name to a widget, setDefaults fills in caption texts, the date pattern and
 * margins, and createFormComponent arranges the widgets in nested header, body, footer and notes
 * tabs. Listeners on three print checkboxes keep the serial, expiry and group options consistent
 * with each other.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class TransferNoteForm extends BaseFormPanel
{
	// Fields.
	private TextField noteNumber = new TextField(30);
	private TextField date = new TextField(30);
	private TextField entryWarehouse = new TextField(30);
	private TextField exitWarehouse = new TextField(30);
	private TextField page = new TextField(30);
	private TextField article = new TextField(30);
	private TextField serial = new TextField(30);
	private TextField expiry = new TextField(30);
	private TextField concept = new TextField(30);
	private TextField group = new TextField(30);
	private TextField boxes = new TextField(30);
	private TextField units = new TextField(30);
	private TextField measure = new TextField(30);
	private TextField delivered = new TextField(30);
	private TextField received = new TextField(30);
	private TextField signature = new TextField(30);
	// Options.
	private TextField dateFormat = new TextField(30);
	private TextField printer = new TextField(30);
	/**
	 * Margins are numeric fields in millimetres, as the border title in marginsPanel states.
	 */
	private TextField marginTop = new NumberField(3, false);
	private TextField marginLeft = new NumberField(3, false);
	private TextField marginBottom = new NumberField(3, false);
	private TextField marginRight = new NumberField(3, false);
	/**
	 * Each print checkbox is shown beside its field through addFieldWithOption and is registered
	 * under that field's column name with an X prefix.
	 */
	private CheckBox printSerial = new CheckBox("Sí");
	private CheckBox printExpiry = new CheckBox("Sí");
	private CheckBox printGroup = new CheckBox("Sí");
	private CheckBox printBoxes = new CheckBox("Sí");
	private CheckBox printMeasure = new CheckBox("Sí");
	private CheckBox duplex = new CheckBox("Dúplex");
	private CheckBox colorOriginals = new CheckBox("Originales en color");
	private CheckBox colorCopies = new CheckBox("Copias en color");
	/**
	 * Owning formats window, also handed to the base panel.
	 */
	final TransferNoteFormats owner;

	// Construir formulario.
	TransferNoteForm(TransferNoteFormats owner)
	{
		super(owner, "FORTRASPASOS");
		this.owner = owner;
		// bodyOption is set to null before buildForm runs, and createFormComponent here never adds
		// it, whereas WorkOrderForm places bodyOption in its body tab.
		bodyOption = null;
		buildForm();
		// Actualizar opciones de impresión al cambiar.
		printSerial.addActionListener(
			e -> {
				// Ticking serial clears group; unticking it also clears expiry, because expiry is
				// only allowed together with serial. Example: with serial and expiry both on,
				// unticking serial leaves both off.
				if (printSerial.isSelected())
					printGroup.setSelected(false);
				else
					printExpiry.setSelected(false);
			}
		);
		printExpiry.addActionListener(
			e -> {
				// Ticking expiry forces serial on and group off, so expiry never stays on without
				// serial.
				if (printExpiry.isSelected())
				{
					printSerial.setSelected(true);
					printGroup.setSelected(false);
				}
			}
		);
		printGroup.addActionListener(
			e -> {
				// Group excludes both serial and expiry. Example: with serial and expiry on,
				// ticking group leaves only group ticked.
				if (printGroup.isSelected())
				{
					printSerial.setSelected(false);
					printExpiry.setSelected(false);
				}
			}
		);
	}

	// Determinar campos a rellenar.
	@Override
	protected void registerFields(FieldMap fields)
	{
		super.registerFields(fields);
		// The first argument is the column that holds the widget's value; caption fields use plain
		// names and their print toggles the same name with an X prefix.
		fields.add("ALBARAN", noteNumber);
		fields.add("FECHA", date);
		fields.add("ALMENT", entryWarehouse);
		fields.add("ALMSAL", exitWarehouse);
		fields.add("PAGINA", page);
		fields.add("ARTICULO", article);
		fields.add("ARTSERIE", serial);
		fields.add("CADUCIDAD", expiry);
		fields.add("CONCEPTO", concept);
		fields.add("GRUPO", group);
		fields.add("CAJAS", boxes);
		fields.add("UNIDADES", units);
		fields.add("MEDIDA", measure);
		fields.add("ENTREGADO", delivered);
		fields.add("RECIBIDO", received);
		fields.add("FIRMA", signature);
		fields.add("FFECHA", dateFormat);
		// Date patterns are SimpleDateFormat's, where case counts (dd day, DD day of the year).
		dateFormat.setUppercase(false);
		// Only serial, expiry, group, boxes and measure have print toggles; article, concept and
		// units are always listed without one.
		fields.add("XARTSERIE", printSerial);
		fields.add("XCADUCIDAD", printExpiry);
		fields.add("XGRUPO", printGroup);
		fields.add("XCAJAS", printBoxes);
		fields.add("XMEDIDA", printMeasure);
		// Printer, duplex, the four margins and the two colour options are the values edited on
		// the "Márgenes y localización" tab.
		fields.add("IMPRESORA", printer);
		fields.add("DUPLEX", duplex);
		fields.add("PAGMARSUP", marginTop);
		fields.add("PAGMARIZQ", marginLeft);
		fields.add("PAGMARINF", marginBottom);
		fields.add("PAGMARDER", marginRight);
		fields.add("COLORORG", colorOriginals);
		fields.add("COLORCOP", colorCopies);
	}

	// Rellenar formulario con valores iniciales.
	@Override
	protected void setDefaults()
	{
		super.setDefaults();
		// The casts select the setDefault overload that takes an ObjectHolder and an Object, so
		// each text field starts with its caption string.
		setDefault((ObjectHolder) titleField, (Object) "Albarán de traspaso");
		setDefault((ObjectHolder) noteNumber, (Object) "Nº albarán");
		setDefault((ObjectHolder) date, (Object) "Fecha");
		setDefault((ObjectHolder) exitWarehouse, (Object) "Almacén de salida");
		setDefault((ObjectHolder) entryWarehouse, (Object) "Almacén de entrada");
		setDefault((ObjectHolder) page, (Object) "Página");
		setDefault((ObjectHolder) article, (Object) "Código");
		setDefault((ObjectHolder) serial, (Object) "Nº Serie");
		setDefault((ObjectHolder) expiry, (Object) "Caducidad");
		setDefault((ObjectHolder) concept, (Object) "Concepto");
		setDefault((ObjectHolder) group, (Object) "Grupo");
		setDefault((ObjectHolder) boxes, (Object) "Cajas");
		setDefault((ObjectHolder) units, (Object) "Unidades");
		setDefault((ObjectHolder) measure, (Object) "Medida");
		// Boxes and measure start ticked; serial, expiry and group get no default in this method.
		setDefault(printBoxes, true);
		setDefault(printMeasure, true);
		setDefault((ObjectHolder) delivered, (Object) "Entregado fecha");
		setDefault((ObjectHolder) received, (Object) "Recibido fecha");
		setDefault((ObjectHolder) signature, (Object) "Firma");
		// SimpleDateFormat pattern: unpadded day, the quoted literal de, the full month name (four
		// or more M letters) and a four-digit year.
		setDefault((ObjectHolder) dateFormat, (Object) "d 'de' MMMMMMMMMM 'de' yyyy");
		// Márgenes.
		Insets insets = Fonts.defaultMargins();
		// Each margin defaults to the matching side of Fonts.defaultMargins, converted by
		// Fonts.toMillimeters to fit the millimetre fields.
		setDefault(marginTop, Fonts.toMillimeters(insets.top));
		setDefault(marginLeft, Fonts.toMillimeters(insets.left));
		setDefault(marginBottom, Fonts.toMillimeters(insets.bottom));
		setDefault(marginRight, Fonts.toMillimeters(insets.right));
		// The colour options use setInitialValue instead of setDefault; both start ticked.
		setInitialValue(colorOriginals, true);
		setInitialValue(colorCopies, true);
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
	 * The leading spaces in the labels separate the four inline fields, which run top, bottom,
	 * left, right on one line.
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
	/**
	 * Adds the delivery note date pattern to the base options panel, so it is edited next to the
	 * inherited options.
	 */
	@Override
	protected FormPanel2 createOptionsPanel()
	{
		FormPanel2 f = super.createOptionsPanel();
		f.addField("Formato fecha albarán:", dateFormat);
		return f;
	}
	/**
	 * Each colour option gets its own line, whereas WorkOrderForm puts both on one line.
	 */
	private JPanel colorPanel()
	{
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addCheckBoxLine(colorOriginals);
		f.addCheckBoxLine(colorCopies);
		return f;
	}
	/**
	 * Joins the printer, margins, options and colour panels in a SplitPanel; only the colour panel
	 * is added with a second argument, 1.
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
		// Title, logo and letterhead are inherited fields, each paired with its inherited print
		// toggle.
		p1.addFieldWithOption("Título:", titleField, printTitle);
		p1.addFieldWithOption("Logotipo:", logoField, printLogo);
		p1.addFieldWithOption("Membrete:", letterheadField, printLetterhead);
		p1.addGap(6);
		// Exit warehouse is laid out before entry warehouse, the reverse of the registration
		// order.
		p1.addField("Almacén de salida:", exitWarehouse);
		p1.addField("Almacén de entrada:", entryWarehouse);
		p1.addField("Albarán:", noteNumber);
		p1.addField("Fecha:", date);
		p1.addField("Página:", page);
		// Ficha cabecera.
		TabbedPane pane = new TabbedPane();
		// The header is itself a tabbed pane, nested as the first tab of fichaCuerpo.
		pane.addTab("Datos", p1);
		pane.addTab("Márgenes y localización", optionsPanel());
		// Lista de artículos.
		FormPanel2 p2 = new FormPanel2();
		p2.setBorder(new FormBorder());
		// bodyField gets an empty label; the line columns follow, with print toggles beside
		// serial, expiry, group, boxes and measure.
		p2.addField("", bodyField);
		p2.addField("Código artículo:", article);
		p2.addFieldWithOption("Nº serie:", serial, printSerial);
		p2.addFieldWithOption("Caducidad:", expiry, printExpiry);
		p2.addField("Concepto:", concept);
		p2.addFieldWithOption("Grupo:", group, printGroup);
		p2.addFieldWithOption("Cajas:", boxes, printBoxes);
		p2.addField("Unidades:", units);
		p2.addFieldWithOption("Medida:", measure, printMeasure);
		p2.addGap(4);
		p2.addField("Entregado:", delivered);
		p2.addField("Recibido:", received);
		p2.addField("Firma:", signature);
		// Outer tabs: header, body, footer texts from createFooterTextsPanel and notes from
		// createNotesPanel.
		TabbedPane fichaCuerpo = new TabbedPane();
		fichaCuerpo.addTab("Cabecera", pane);
		fichaCuerpo.addTab("Cuerpo", p2);
		fichaCuerpo.addTab("Pie", createFooterTextsPanel());
		fichaCuerpo.addTab("Observaciones", createNotesPanel());
		// Crear y devolver panel de contenidos.
		JPanel panel = new JPanel(new BorderLayout());
		// createTopPanel sits above the tabs in the north of a BorderLayout.
		panel.add(createTopPanel(), BorderLayout.NORTH);
		panel.add(fichaCuerpo, BorderLayout.CENTER);
		return panel;
	}
}
