/*
 * Edits one ticket print-format record from the FORTICKETS table. It holds code and name, logo and
 * letterhead lookups, caption texts for ticket, client, line, payment and VAT items with their
 * checkboxes, decimal and date formats, the footer text, and paper, margin and printer settings.
 * The constructor sets the decimal choice and then, in order, binds columns, sets up key, search
 * and lookup fields, seeds defaults and adds the content panel. createContentPanel puts the code
 * and name row on top of tabs for header, totals, footer and table orders.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class TicketFormPanel
        extends BaseForm
{
	/**
	 * CODIGO is the record key and is searchable. NOMBRE is also searchable and serves as the
	 * description field.
	 */
	private TextField code = new NumberField(2);
	private TextField name = new TextField(40);
	/**
	 * From here to vatAmount, each field holds a caption string bound to its own column.
	 * initDefaults seeds most of them, for example "Le atendió" for seller.
	 */
	private TextField ticket = new TextField(30);
	private TextField note = new TextField(30);
	private TextField client = new TextField(30);
	private TextField phone = new TextField(30);
	private TextField observations = new TextField(30);
	private TextField serialNumber = new TextField(30);
	private TextField price = new TextField(30);
	private TextField discount = new TextField(30);
	private TextField seller = new TextField(30);
	private TextField table = new TextField(30);
	private TextField total = new TextField(30);
	private TextField onAccount = new TextField(30);
	private TextField pending = new TextField(30);
	private TextField cash = new TextField(30);
	private TextField delivered = new TextField(30);
	private TextField returned = new TextField(30);
	private TextField card = new TextField(30);
	private TextField cardHolder = new TextField(30);
	private TextField authNumber = new TextField(30);
	private TextField vatPercent = new TextField(30);
	private TextField vatBase = new TextField(30);
	private TextField vatAmount = new TextField(30);
	/**
	 * Two-digit codes for the logo and letterhead. configureLookups resolves them into the text
	 * fields beside them through LOGOTIPOS and MEMBRETES, and those text fields are bound to no
	 * column.
	 */
	private TextField logo = new NumberField(2);
	private TextField logoText = new TextField(40);
	private TextField letterhead = new NumberField(2);
	private TextField letterheadText = new TextField(40);
	private TextField language = new TextField(5);
	private TextField languageText = new TextField(30);
	private TextField dateFormat = new TextField(30);
	private TextField printer = new TextField(30);
	/**
	 * Printer named in the table-orders tab next to the "(cajón portamonedas)" note, stored in
	 * IMPRECAJON apart from the default printer.
	 */
	private TextField cashDrawerPrinter = new TextField(30);
	/**
	 * Paper size in millimetres, 70 wide by 200 high by default. The four margins below default to
	 * 0.
	 */
	private TextField paperWidth = new NumberField(3, false);
	private TextField paperHeight = new NumberField(3, false);
	private TextField marginTop = new NumberField(3, false);
	private TextField marginLeft = new NumberField(3, false);
	private TextField marginBottom = new NumberField(3, false);
	private TextField marginRight = new NumberField(3, false);
	/**
	 * boxFlag and articleFlag carry full-sentence labels and are placed on rows with an empty
	 * label, because they have no caption field beside them.
	 */
	private CheckBox boxFlag = new CheckBox("Indicar nº de caja");
	private CheckBox clientFlag = new CheckBox("Sí");
	private CheckBox articleFlag = new CheckBox("Indicar código de artículo");
	private CheckBox serialFlag = new CheckBox("Sí");
	private CheckBox priceFlag = new CheckBox("Sí");
	private CheckBox discountFlag = new CheckBox("Sí");
	private CheckBox sellerFlag = new CheckBox("Sí");
	private CheckBox tableFlag = new CheckBox("Sí");
	private CheckBox vatFlag = new CheckBox("Sí");
	/**
	 * Decimal separator choice: "Coma" stores true and "Punto" stores false in COMADECIMAL.
	 * initDefaults selects true, so the comma is the starting value.
	 */
	private ChoiceField decimalComma = new ChoiceField(false);
	/**
	 * Footer text bound to PIE and shown directly as the "Pie" tab.
	 */
	private TextAreaPanel footer = new TextAreaPanel();
	final TicketFormatFrame owner;
	
	TicketFormPanel(TicketFormatFrame frame)
	{
		// The base form receives the FORTICKETS table and the window title.
		super(frame, "FORTICKETS", "Formatos de tickets");
		this.owner = frame;
		this.decimalComma.clearOptions();
		this.decimalComma.addOption("Coma", Boolean.TRUE);
		this.decimalComma.addOption("Punto", Boolean.FALSE);
		// Each setup step runs here in the constructor after the field initializers, so every
		// widget exists. Columns are bound before lookups and defaults refer to the same fields,
		// and the panel is built last.
		registerFields(getFieldMap());
		configureLookups();
		initDefaults();
		getContentPanel().add(createContentPanel());
	}
	
	/**
	 * Binds this form's columns without calling a base version. Each column name appears once, and
	 * the three lookup text fields stay unbound.
	 */
	protected void registerFields(FieldMap fields)
	{
		fields.bind("CODIGO", this.code);
		fields.bind("NOMBRE", this.name);
		fields.bind("LOGOTIPO", this.logo);
		fields.bind("MEMBRETE", this.letterhead);
		fields.bind("XCAJA", this.boxFlag);
		fields.bind("TICKET", this.ticket);
		fields.bind("NOTA", this.note);
		fields.bind("CLIENTE", this.client);
		fields.bind("XCLIENTE", this.clientFlag);
		fields.bind("TELEFONO", this.phone);
		fields.bind("OBSERV", this.observations);
		fields.bind("XARTICULO", this.articleFlag);
		fields.bind("ARTSERIE", this.serialNumber);
		fields.bind("XARTSERIE", this.serialFlag);
		fields.bind("PRECIO", this.price);
		fields.bind("XPRECIO", this.priceFlag);
		fields.bind("DESCUENTO", this.discount);
		fields.bind("XDESCUENTO", this.discountFlag);
		fields.bind("VENDEDOR", this.seller);
		fields.bind("XVENDEDOR", this.sellerFlag);
		fields.bind("MESA", this.table);
		fields.bind("XMESA", this.tableFlag);
		fields.bind("XIVAPOR", this.vatFlag);
		fields.bind("TOTAL", this.total);
		fields.bind("ACUENTA", this.onAccount);
		fields.bind("PENDIENTE", this.pending);
		fields.bind("EFECTIVO", this.cash);
		fields.bind("ENTREGADO", this.delivered);
		fields.bind("DEVUELTO", this.returned);
		fields.bind("TARJETA", this.card);
		fields.bind("TITULAR", this.cardHolder);
		fields.bind("NUMAUTORIZ", this.authNumber);
		fields.bind("IVAPOR", this.vatPercent);
		fields.bind("IVABIM", this.vatBase);
		fields.bind("IVAIMP", this.vatAmount);
		fields.bind("ARTIDIOMA", this.language);
		fields.bind("FFECHA", this.dateFormat);
		fields.bind("COMADECIMAL", this.decimalComma);
		fields.bind("PIE", this.footer);
		fields.bind("IMPRESORA", this.printer);
		fields.bind("IMPRECAJON", this.cashDrawerPrinter);
		fields.bind("PAGANCHURA", this.paperWidth);
		fields.bind("PAGALTURA", this.paperHeight);
		fields.bind("PAGMARSUP", this.marginTop);
		fields.bind("PAGMARIZQ", this.marginLeft);
		fields.bind("PAGMARINF", this.marginBottom);
		fields.bind("PAGMARDER", this.marginRight);
	}
	
	private void configureLookups()
	{
		// CODIGO identifies the record and, together with NOMBRE, is offered as a search field.
		setKeyField("CODIGO");
		addSearchField("CODIGO");
		addSearchField("NOMBRE");
		addLookup(this.logo, this.logoText, "LOGOTIPOS", "Logotipo");
		addLookup(this.letterhead, this.letterheadText, "MEMBRETES", "Membrete");
		addLookup(this.language, this.languageText, "IDIOMAS", "Idioma de artículos");
		// The name field becomes the record description under the caption "Nombre".
		setDescription(this.name, "Nombre");
	}
	
	private void initDefaults()
	{
		// Only caption fields, the date format, four flags, the decimal choice and the paper
		// settings get defaults. clientFlag, serialFlag, discountFlag, boxFlag and articleFlag
		// start without one.
		setDefaultValue((ObjectHolder) this.ticket, (Object) "Factura simplificada");
		setDefaultValue((ObjectHolder) this.note, (Object) "NOTA");
		setDefaultValue((ObjectHolder) this.client, (Object) "Cliente");
		setDefaultValue((ObjectHolder) this.phone, (Object) "Teléfono");
		setDefaultValue((ObjectHolder) this.observations, (Object) "Observaciones");
		setDefaultValue((ObjectHolder) this.serialNumber, (Object) "S/N");
		setDefaultValue((ObjectHolder) this.price, (Object) "Precio");
		setDefaultValue((ObjectHolder) this.discount, (Object) "%Dto");
		setDefaultValue((ObjectHolder) this.seller, (Object) "Le atendió");
		setDefaultValue((ObjectHolder) this.table, (Object) "Mesa");
		// Money captions carry the euro sign in their text, as in "Total €" and "Pendiente €".
		setDefaultValue((ObjectHolder) this.total, (Object) "Total €");
		setDefaultValue((ObjectHolder) this.onAccount, (Object) "Entrega a cuenta");
		setDefaultValue((ObjectHolder) this.pending, (Object) "Pendiente €");
		setDefaultValue((ObjectHolder) this.cash, (Object) "** Pago efectivo **");
		setDefaultValue((ObjectHolder) this.delivered, (Object) "Entregado €");
		setDefaultValue((ObjectHolder) this.returned, (Object) "Devuelto €");
		setDefaultValue((ObjectHolder) this.card, (Object) "** Pago tarjeta bancaria **");
		setDefaultValue((ObjectHolder) this.cardHolder, (Object) "Titular");
		setDefaultValue((ObjectHolder) this.authNumber, (Object) "Nº autorización");
		setDefaultValue((ObjectHolder) this.vatPercent, (Object) "Tipo IVA");
		setDefaultValue((ObjectHolder) this.vatBase, (Object) "Base imponible");
		setDefaultValue((ObjectHolder) this.vatAmount, (Object) "Importe");
		setDefaultValue((ObjectHolder) this.dateFormat, (Object) "dd-MM-yyyy");
		setDefaultFlag(this.priceFlag, Boolean.valueOf(true));
		setDefaultFlag(this.sellerFlag, Boolean.valueOf(true));
		setDefaultFlag(this.vatFlag, Boolean.valueOf(true));
		setDefaultFlag(this.tableFlag, Boolean.valueOf(true));
		// Uses setDefaultFlag with true, which matches the "Coma" option added in the constructor.
		setDefaultFlag(this.decimalComma, Boolean.valueOf(true));
		setDefaultValue(this.paperWidth, Integer.valueOf(70));
		setDefaultValue(this.paperHeight, Integer.valueOf(200));
		setDefaultValue(this.marginTop, Integer.valueOf(0));
		setDefaultValue(this.marginLeft, Integer.valueOf(0));
		setDefaultValue(this.marginBottom, Integer.valueOf(0));
		setDefaultValue(this.marginRight, Integer.valueOf(0));
	}
	
	private FormPanel2 createDataPanel()
	{
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addLabeledPair("Logotipo:", this.logo, this.logoText);
		form.addLabeledPair("Membrete:", this.letterhead, this.letterheadText);
		form.addGap(4);
		// The empty label keeps the checkbox in the field column, aligned with the captions below
		// it. A 4-pixel gap goes on each side.
		form.addLabeledRow("", this.boxFlag);
		form.addGap(4);
		form.addLabeledRow("Ticket:", this.ticket);
		form.addLabeledRow("Nota:", this.note);
		form.addLabeledPair("Cliente:", this.client, this.clientFlag);
		form.addLabeledRow("Teléfono:", this.phone);
		form.addLabeledRow("Observaciones:", this.observations);
		form.addGap(4);
		// Starts the line-item block; the serial, price and discount captions with their flags
		// follow it.
		form.addLabeledRow("", this.articleFlag);
		form.addLabeledPair("Nº serie:", this.serialNumber, this.serialFlag);
		form.addLabeledPair("Precio:", this.price, this.priceFlag);
		form.addLabeledPair("Descuento:", this.discount, this.discountFlag);
		return form;
	}
	
	private FormPanel2 createTotalsPanel()
	{
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addLabeledPair("Vendedor:", this.seller, this.sellerFlag);
		form.addLabeledRow("Total:", this.total);
		form.addLabeledRow("A cuenta:", this.onAccount);
		form.addLabeledRow("Pendiente:", this.pending);
		form.addLabeledRow("Efectivo:", this.cash);
		form.addLabeledRow("Entregado:", this.delivered);
		form.addLabeledRow("Devuelto:", this.returned);
		form.addGap(4);
		form.addLabeledRow("Tarjeta:", this.card);
		form.addLabeledRow("Titular:", this.cardHolder);
		form.addLabeledRow("Nº autorización:", this.authNumber);
		form.addGap(4);
		form.addLabeledPair("% IVA:", this.vatPercent, this.vatFlag);
		form.addLabeledRow("Base imponible IVA:", this.vatBase);
		form.addLabeledRow("Importe IVA:", this.vatAmount);
		return form;
	}
	
	private FormPanel2 createCodePanel()
	{
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addInline("Código:", this.code);
		form.addInline(" Nombre:", this.name);
		return form;
	}
	
	private JPanel createPrinterPanel()
	{
		FormPanel2 printerForm = new FormPanel2();
		printerForm.setBorder(new FormBorder());
		printerForm.addLabeledRow("Impresora por defecto:", this.printer);
		FormPanel2 paperForm = new FormPanel2();
		paperForm.setBorder(new FormBorder("Configuración del papel (milímetros)"));
		// Each pair row holds two number fields: width and height, then top and bottom margins,
		// then left and right margins.
		paperForm.addLabeledPair("Anchura y altura:", this.paperWidth, this.paperHeight);
		paperForm.addLabeledPair("Márgenes superior e inferior:", this.marginTop, this.marginBottom);
		paperForm.addLabeledPair("Márgenes izquierdo y derecho:", this.marginLeft, this.marginRight);
		FormPanel2 formatForm = new FormPanel2();
		formatForm.setBorder(new FormBorder());
		formatForm.addLabeledRow("Decimales:", this.decimalComma);
		formatForm.addLabeledRow("Formato fecha:", this.dateFormat);
		formatForm.addLabeledPair("Idioma artículos:", this.language, this.languageText);
		// Stacks the default-printer, paper and format panels; the format panel is added with a
		// second argument of 1.
		SplitPanel container = new SplitPanel(true);
		container.add(printerForm);
		container.add(paperForm);
		container.add(formatForm, 1);
		return container;
	}
	
	private FormPanel2 createTablePanel()
	{
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addLabeledPair("Mesa:", this.table, this.tableFlag);
		// The note after the field shows that this printer is the one for the cash drawer.
		form.addLabeledWithNote("Impresora:", this.cashDrawerPrinter, "(cajón portamonedas)");
		return form;
	}
	
	/**
	 * Header tabs hold the data panel and the printer and localisation panel. Top-level tabs add
	 * the totals, the footer text and the table-orders panel.
	 */
	protected JComponent createContentPanel()
	{
		TabbedPane headerTabs = new TabbedPane();
		headerTabs.addTab("Datos", createDataPanel());
		headerTabs.addTab("Márgenes y localización", createPrinterPanel());
		TabbedPane mainTabs = new TabbedPane();
		mainTabs.addTab("Cabecera", headerTabs);
		mainTabs.addTab("Datos", createTotalsPanel());
		mainTabs.addTab("Pie", this.footer);
		mainTabs.addTab("Comandas", createTablePanel());
		JPanel panel = new JPanel(new BorderLayout());
		// The code and name row stays above the tabs in the north slot, whichever tab is selected.
		panel.add(createCodePanel(), "North");
		panel.add(mainTabs, "Center");
		return panel;
	}
}
