/*
 * Builds the Swing editor for the sales delivery-note print format stored under the code
 * "FORVENALB". Text fields hold the captions printed on the note, the "Sí", "Columna" and "Total"
 * check boxes choose which items and totals are printed, and the advanced fields hold date
 * patterns, the item language, a background image, the printer, margins and colour. The
 * constructor wires listeners that tie the format type to seven fields, the order position to the
 * orders caption, and the serial and expiry boxes to each other. It then calls buildForm only when
 * build is true. The overridden hooks bind every widget to a storage key, attach two lookups, set
 * the defaults and assemble the nested tabs.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/*******************************************************************************
 ** DeliveryNoteForm2 - Detalles del formato de impresión de un albarán de venta
 ******************************************************************************/

public class DeliveryNoteForm2 extends BaseFormPanel {

    /**
     * The same formats object that is passed to the superclass constructor.
     */
    final SalesNoteFormats owner;

    
    // Campos
    private ChoiceField formatType = new ChoiceField(false); // tipo = NULL | R | N
    /**
     * Has no empty option and starts at "L". Each choice rewrites the orders caption.
     */
    private ChoiceField linesPositionType = new ChoiceField(false); // pedidosPos = L | P
    /**
     * Bound to PEDIDOSDES and starts at "A". Unlike the other two choices, it has no listener.
     */
    private ChoiceField linesDescriptionType = new ChoiceField(false); // pedidosDes = N | R | A
    /**
     * Printed captions, each bound in registerFields to an upper-case key. All of them get default
     * text in setDefaults except measure, which starts with none.
     */
    private TextField
	client = new TextField(30),
	deliveryNote = new TextField(30),
	date = new TextField(30),
	supplier = new TextField(30),
	taxId = new TextField(30), 
	phone = new TextField(30), 
	page = new TextField(30),
	fiscalAddress = new TextField(30),
	article = new TextField(30),
	articleSerial = new TextField(30),
	expiry = new TextField(30),
	barcode = new TextField(30),
	location = new TextField(30),
	concept = new TextField(30),
	yourReference = new TextField(30),
	group = new TextField(30), 
	boxes = new TextField(30),
	unitsPerBox = new TextField(30),
	units = new TextField(30),
	measure = new TextField(30),
	price = new TextField(30),
	discount = new TextField(30),
	net = new TextField(30),
	amount = new TextField(30),
	vatPercent = new TextField(30),
	orders = new TextField(30),
	carryOver = new TextField(30),
	subtotal = new TextField(30),
	commercialDiscount = new TextField(30),
	specialDiscount = new TextField(30),
	prompPaymentDiscount = new TextField(30),
	carriage = new TextField(30),
	packaging = new TextField(30),
	paymentMethod = new TextField(30),
	reference = new TextField(30),
	representative = new TextField(30),
	route = new TextField(30),
	agency = new TextField(30),
	carriageType = new TextField(30),
	packages = new TextField(30),
	weight = new TextField(30),
	volume = new TextField(30),
	taxBase = new TextField(30),
	vatAmount = new TextField(30),
	surchargePercent = new TextField(30),
	surchargeAmount = new TextField(30),
	total = new TextField(30),
	received = new TextField(30),
	signature = new TextField(30);
    /**
     * Most switches are bound under their caption's key with an X prefix, for example XARTSERIE,
     * while the "Columna" boxes use a Y prefix. The exceptions are IVAINCL, XFPOBSERV, XPROYECTO
     * and the XTOT keys for the totals. setDefaults ticks nineteen of them.
     */
    private CheckBox
	vatIncludedText = new CheckBox("Albarán con IVA incluido"),
	xSupplier = new CheckBox("Sí"), xTaxId = new CheckBox("Sí"), xPhone = new CheckBox("Sí"),
	xFiscalAddress = new CheckBox("Sí"),
	xArticle = new CheckBox("Sí"),
	xArticleSerial = new CheckBox("Sí"), yArticleSerial = new CheckBox("Columna"),
	xExpiry = new CheckBox("Sí"),
	xBarcode = new CheckBox("Sí"),
	xLocation = new CheckBox("Sí"),
	xYourReference = new CheckBox("Sí"), yYourReference = new CheckBox("Columna"),
	xGroup = new CheckBox("Sí"), xTotalGroup = new CheckBox("Total"),
	xBoxes = new CheckBox("Sí"), xTotalBoxes = new CheckBox("Total"),
	xUnitsPerBox = new CheckBox("Sí"),
	xUnits = new CheckBox("Sí"), xTotalUnits = new CheckBox("Total"),
	xMeasure = new CheckBox("Sí"),
	xPrice = new CheckBox("Sí"),
	xDiscount = new CheckBox("Sí"),
	xNet = new CheckBox("Sí"),
	xAmount = new CheckBox("Sí"),
	xVatPercent = new CheckBox("Sí"),
	xPaymentMethod = new CheckBox("Sí"),
	xObservations = new CheckBox("Observ."),
	xReference = new CheckBox("Sí"),
	xProject = new CheckBox("Proyecto"),
	xRepresentative = new CheckBox("Sí"),
	xRoute = new CheckBox("Sí"),
	xAgency = new CheckBox("Sí"),
	xCarriageType = new CheckBox("Sí"),
	xPackages = new CheckBox("Sí"),
	xWeight = new CheckBox("Sí"),
	xVolume = new CheckBox("Sí");
    /**
     * Only the code fields are bound to keys. The two label fields are only handed to addLookup
     * next to their codes. backgroundImage is a two-digit NumberField held through the TextField
     * type.
     */
    private TextField // Avanzado
	backgroundImage = new NumberField(2), backgroundImageLabel = new TextField(40),
	dateFormat = new TextField(30),
	expiryDateFormat = new TextField(30),
	articleLanguage = new TextField(5),
	articleLanguageLabel = new TextField(30);
    /**
     * Bound to MAILTEXT and shown as a tab of its own under "Cabecera".
     */
    private TextAreaPanel mailText = new TextAreaPanel();
    /**
     * The margins are three-digit number fields in millimetres, as the margins panel title states.
     * Their defaults come from Fonts.defaultMargins.
     */
    private TextField
	printer = new TextField(30),
	topMargin  = new NumberField(3, false),
	leftMargin = new NumberField(3, false),
	bottomMargin = new NumberField(3, false),
	rightMargin  = new NumberField(3, false);
    /**
     * Both colour flags start ticked in setDefaults, and duplex gets no initial value.
     */
    private CheckBox
	duplex = new CheckBox("Dúplex"),
	colorOriginals = new CheckBox("Originales en color"),
	colorCopies = new CheckBox("Copias en color");

    
    /** Crea el formato de albarán de venta "FORVENALB" */
    protected DeliveryNoteForm2(SalesNoteFormats formats, boolean build) {
	// "FORVENALB" is the format code this panel edits.
	super(formats, "FORVENALB");
	owner = formats;
	// Date patterns are SimpleDateFormat's, where case counts (dd day, DD day of the year).
	dateFormat.setUppercase(false);
	// Same reason for the expiry pattern, whose default "dd-MM-yyyy" would be wrong in upper case.
	expiryDateFormat.setUppercase(false);
	// Added first so the type can be left blank. The listener treats blank like "N" and restores
	// the defaults.
	formatType.addEmptyOption();
	formatType.addOption("Normal (A4)", "N");
	formatType.addOption("Reducido (A5)", "R");
	// Choosing "R" overwrites seven labels with shorter A5 texts, and any other choice, including
	// the empty option, puts their defaults back. Labels the user typed are lost either way.
	formatType.addSelectionListener(event -> {
		// getObject returns the selected option's value. Picking "Reducido (A5)" gives "R", so
		// client becomes "Cliente" and total becomes "Total".
		if ("R".equals(formatType.getObject())) {
		    client.setTextValue("Cliente");
		    date.setTextValue("Fecha");
		    // The long-month default pattern is replaced by a numeric one with a two-digit day and
		    // month and a four-digit year.
		    dateFormat.setTextValue("dd-MM-yyyy");
		    taxBase.setTextValue("Base"); vatAmount.setTextValue("IVA");
		    surchargeAmount.setTextValue("Recargo");
		    total.setTextValue("Total");
		} else {
		    // Puts back the setDefault texts, for example "Cód" for client and "Total albarán" for
		    // total.
		    restoreDefault(client); restoreDefault(date); restoreDefault(dateFormat); restoreDefault(taxBase); restoreDefault(vatAmount);
		    restoreDefault(surchargeAmount); restoreDefault(total);
		}
	    });
	// With no empty option, the choice holds either "L" or "P".
	linesPositionType.addOption("Líneas", "L");
	linesPositionType.addOption("Pie", "P");
	linesPositionType.addSelectionListener(event -> {
		// Picking "Pie" sets orders to "Pedidos en albarán". Picking "Líneas" sets "Pedido", which
		// is also its default. Any other value leaves the caption untouched.
		if ("L".equals(linesPositionType.getObject()))
		    orders.setTextValue("Pedido");
		else if ("P".equals(linesPositionType.getObject()))
		    orders.setTextValue("Pedidos en albarán");
	    });
	linesDescriptionType.addEmptyOption();
	linesDescriptionType.addOption("Número", "N");
	linesDescriptionType.addOption("Referencia", "R");
	linesDescriptionType.addOption("Ambos", "A");

	// La caducidad solo se imprime junto al número de serie en horizontal
	xArticleSerial.addActionListener(event -> { if (!xArticleSerial.isSelected()) xExpiry.setSelected(false); });
	// Switching the serial number to column layout also unticks expiry.
	yArticleSerial.addActionListener(event -> { if (yArticleSerial.isSelected()) xExpiry.setSelected(false); });
	// Ticking expiry forces the serial number on and off column layout. So no click leaves expiry
	// ticked with the serial either off or in a column.
	xExpiry.addActionListener(event -> {
		if (xExpiry.isSelected()) { xArticleSerial.setSelected(true); yArticleSerial.setSelected(false); }
	    });
	// When build is false the form is not built here, and buildForm is left to the caller.
	if (build) buildForm();
    }
    
    @Override
    protected void registerFields(FieldMap fields) {
	// The superclass's fields are bound before this format's own keys.
	super.registerFields(fields);
	fields.bind("TIPO", formatType); fields.bind("CLIENTE", client);
	fields.bind("ALBARAN", deliveryNote); fields.bind("FECHA", date);
	fields.bind("PROVEEDOR", supplier);
	fields.bind("DNICIF", taxId); fields.bind("TELEFONO", phone);
	fields.bind("PAGINA", page); fields.bind("DIRFISCAL", fiscalAddress);
	fields.bind("ARTICULO", article);
	fields.bind("ARTSERIE", articleSerial);
	fields.bind("CADUCIDAD", expiry);
	fields.bind("CBARRAS", barcode);
	fields.bind("UBICACION", location);
	fields.bind("CONCEPTO", concept);
	fields.bind("SUREFERENCIA", yourReference);
	fields.bind("GRUPO", group);
	fields.bind("CAJAS", boxes); fields.bind("UNICAJA", unitsPerBox); fields.bind("UNIDADES", units);
	fields.bind("MEDIDA", measure);
	fields.bind("PRECIO", price); fields.bind("DESCUENTO", discount);
	fields.bind("NETO", net); fields.bind("IMPORTE", amount); fields.bind("IVAPOR", vatPercent);
	fields.bind("PEDIDOS", orders);
	// The position and description choices are stored next to the orders caption under keys with
	// the same prefix.
	fields.bind("PEDIDOSPOS", linesPositionType);
	fields.bind("PEDIDOSDES", linesDescriptionType);
	fields.bind("SUMAYSIGUE", carryOver);
	fields.bind("IVAINCL", vatIncludedText); fields.bind("SUMA", subtotal);
	fields.bind("DTOCOM", commercialDiscount);
	fields.bind("DTOESP", specialDiscount);
	fields.bind("DTOPPAG", prompPaymentDiscount);
	fields.bind("PORTES", carriage);
	fields.bind("EMBALAJES", packaging);
	fields.bind("FORMAPAGO", paymentMethod);
	fields.bind("REFERENCIA", reference);
	fields.bind("REPRESENTANTE", representative);
	fields.bind("RUTA", route);
	fields.bind("AGENCIA", agency);
	fields.bind("TPORTES", carriageType);
	fields.bind("BULTOS", packages); fields.bind("PESO", weight); fields.bind("VOLUMEN", volume);
	fields.bind("BASE", taxBase); fields.bind("IVAIMP", vatAmount);
	fields.bind("RECPOR", surchargePercent); fields.bind("RECIMP", surchargeAmount);
	fields.bind("TOTALB", total);
	fields.bind("RECIBIDO", received);
	fields.bind("FIRMA", signature);

	// Print switches for the captions bound above, in the same order as the panels show them.
	fields.bind("XPROVEEDOR", xSupplier); fields.bind("XDNICIF", xTaxId); fields.bind("XTELEFONO", xPhone);
	fields.bind("XDIRFISCAL", xFiscalAddress);
	fields.bind("XARTICULO", xArticle);
	fields.bind("XARTSERIE", xArticleSerial); fields.bind("YARTSERIE", yArticleSerial);
	fields.bind("XCADUCIDAD", xExpiry);
	fields.bind("XCBARRAS", xBarcode);
	fields.bind("XUBICACION", xLocation);
	fields.bind("XSUREFERENCIA", xYourReference); fields.bind("YSUREFERENCIA", yYourReference);
	fields.bind("XGRUPO", xGroup); fields.bind("XTOTGRUPO", xTotalGroup);
	fields.bind("XCAJAS", xBoxes); fields.bind("XTOTCAJAS", xTotalBoxes);
	fields.bind("XUNICAJA", xUnitsPerBox);
	fields.bind("XUNIDADES", xUnits); fields.bind("XTOTUNIDADES", xTotalUnits);
	fields.bind("XMEDIDA", xMeasure);
	fields.bind("XPRECIO", xPrice);
	fields.bind("XDESCUENTO", xDiscount);
	fields.bind("XNETO", xNet);
	fields.bind("XIMPORTE", xAmount);
	fields.bind("XIVAPOR", xVatPercent);
	fields.bind("XFORMAPAGO", xPaymentMethod);
	fields.bind("XFPOBSERV", xObservations);
	fields.bind("XREFERENCIA", xReference);
	fields.bind("XPROYECTO", xProject);
	fields.bind("XREPRESENTANTE", xRepresentative); fields.bind("XRUTA", xRoute);
	fields.bind("XAGENCIA", xAgency);
	fields.bind("XTPORTES", xCarriageType);
	fields.bind("XBULTOS", xPackages); fields.bind("XPESO", xWeight); fields.bind("XVOLUMEN", xVolume);

	// Advanced settings: background image, the two date patterns, the item language, the mail
	// text, the printer and page layout.
	fields.bind("IMAGENFONDO", backgroundImage);
	fields.bind("FFECHA", dateFormat);
	fields.bind("FFECHACAD", expiryDateFormat);
	fields.bind("ARTIDIOMA", articleLanguage);
	fields.bind("MAILTEXT", mailText);
	fields.bind("IMPRESORA", printer);
	fields.bind("DUPLEX", duplex);
	// Each margin has its own key: PAGMARSUP is top, PAGMARIZQ left, PAGMARINF bottom and
	// PAGMARDER right.
	fields.bind("PAGMARSUP", topMargin); fields.bind("PAGMARIZQ", leftMargin);
	fields.bind("PAGMARINF", bottomMargin); fields.bind("PAGMARDER", rightMargin);
	fields.bind("COLORORG", colorOriginals); fields.bind("COLORCOP", colorCopies);
    }

    @Override
    protected void initLookups() {
	super.initLookups();
	// Pairs the language code with its description field, using the IDIOMAS table for the lookup.
	addLookup(articleLanguage, articleLanguageLabel, "IDIOMAS", "Idioma de artículos");
	// Same pairing for the background image against the LOGOTIPOS table.
	addLookup(backgroundImage, backgroundImageLabel, "LOGOTIPOS", "Logotipo");
    }

    @Override
    protected void setDefaults() {
	super.setDefaults();
	// A new format starts as A4, and the header captions start at their long texts.
	setDefault(formatType, "N");
	// titleField belongs to the superclass. Here it only gets this format's default title.
	setDefault(titleField, "ALBARÁN");
	setDefault(client, "Cód");
	setDefault(deliveryNote, "Nº albarán");
	setDefault(date, "Fecha de albarán");
	setDefault(supplier, "Nº proveedor");
	setDefault(taxId, "DNI o CIF");
	setDefault(phone, "Teléfono");
	setDefault(page, "Página");
	setDefault(fiscalAddress, "Dirección fiscal");
	setDefault(article, "Código");
	setDefault(articleSerial, "Nº Serie");
	setDefault(expiry, "Caducidad");
	setDefault(barcode, "Código barras");
	setDefault(location, "Ubicación");
	setDefault(concept, "Concepto");
	setDefault(yourReference, "Su referencia");
	setDefault(group, "Grupo");
	setDefault(boxes, "Cajas");
	setDefault(unitsPerBox, "Uds/Caj");
	setDefault(units, "Unidades");
	setDefault(price, "Precio");
	setDefault(discount, "% Dto");
	setDefault(net, "Neto");
	setDefault(amount, "Importe");
	setDefault(vatPercent, "% IVA");
	setDefault(orders, "Pedido");
	// The position is given an initial value rather than a default. "L" matches the "Pedido"
	// default of the orders caption.
	setInitialValue(linesPositionType, "L");
	setInitialValue(linesDescriptionType, "A");
	setDefault(carryOver, "Suma y sigue");
	setDefault(subtotal, "Suma");
	setDefault(commercialDiscount, "Descuento comercial");
	setDefault(specialDiscount, "Descuento especial");
	setDefault(prompPaymentDiscount, "Descuento por pronto pago");
	setDefault(carriage, "Portes");
	setDefault(packaging, "Embalajes");
	setDefault(paymentMethod, "Forma de pago");
	setDefault(reference, "Referencia");
	setDefault(representative, "Representante");
	setDefault(route, "Ruta");
	setDefault(agency, "Agencia");
	setDefault(carriageType, "Tipo de portes");
	setDefault(packages, "Bultos");
	setDefault(weight, "Kilos");
	setDefault(volume, "Volumen");
	setDefault(taxBase, "Base imponible");
	setDefault(vatAmount, "Importe IVA");
	setDefault(surchargePercent, "% Rec");
	setDefault(surchargeAmount, "Importe recargo");
	setDefault(total, "Total albarán");
	setDefault(received, "Recibí fecha");
	setDefault(signature, "Firma y/o sello");

	// Only these nineteen switches start ticked.
	setInitialValue(xTaxId, true); // DNI o CIF
	setInitialValue(xArticle, true);// Product code
	setInitialValue(xArticleSerial, true);// Serial number horizontal
	 setInitialValue(yYourReference, true);// Customer reference vertical
	setInitialValue(xUnits, true);// Unidades
	setInitialValue(xPrice, true);// Precio
	setInitialValue(xDiscount, true);// Descuento
	setInitialValue(xAmount, true);// Importe
	setInitialValue(xPaymentMethod, true);// Formapago
	setInitialValue(xObservations, true);// Observaciones
	 setInitialValue(xReference, true);// Referencia
	 setInitialValue(xProject, true);// Project
	 setInitialValue(xRepresentative, true);// Vendedor
	 setInitialValue(xRoute, true);// Ruta entrega
	 setInitialValue(xAgency, true);// Agencia transporte
	 setInitialValue(xCarriageType, true);// Tipo de portes
	 setInitialValue(xPackages, true);// Bultos
	setInitialValue(xWeight, true);// Peso
	 setInitialValue(xVolume, true);// Volumen

	// SimpleDateFormat pattern: an unpadded day, the quoted literal "de", the full month name
	// (four or more M letters give the full name), "de" again and a four-digit year.
	setDefault(dateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
	setDefault(expiryDateFormat, "dd-MM-yyyy");
	// The platform default insets are converted to millimetres, so the number fields show the same
	// unit as the margins panel title.
	Insets insets = Fonts.defaultMargins();
	setDefaultNumber(topMargin,  Fonts.toMillimeters(insets.top));
	setDefaultNumber(leftMargin, Fonts.toMillimeters(insets.left));
	setDefaultNumber(bottomMargin, Fonts.toMillimeters(insets.bottom));
	setDefaultNumber(rightMargin,  Fonts.toMillimeters(insets.right));
	// Both colour options start on, and duplex is left unset.
	setInitialValue(colorOriginals, true);
	setInitialValue(colorCopies, true);
    }

    /**
     * One row holds the default printer with the duplex switch beside it.
     */
    private FormPanel2 printerPanel() {
	FormPanel2 form = new FormPanel2();
	form.setBorder(new FormBorder());
	form.addRow("Impresora por defecto:", printer);
	form.addToRow(duplex);
	return form;
    }
    /**
     * The fields are laid out top, bottom, left, right on one line. That order differs from the
     * order of their keys in registerFields.
     */
    private FormPanel2 marginsPanel() {
	FormPanel2 form = new FormPanel2();
	form.setBorder(new FormBorder("Márgenes (milímetros)"));
	form.addInline("Superior:", topMargin);
	form.addInline(" Inferior:", bottomMargin);
	form.addInline(" Izquierdo:", leftMargin);
	form.addInline(" Derecho:", rightMargin);
	return form;
    }
    @Override
    protected FormPanel2 createOptionsPanel() {
	// Keeps the superclass options and appends the two date patterns and the item language lookup.
	FormPanel2 form = super.createOptionsPanel();
	form.addRow("Formato de fecha:", dateFormat);
	form.addRow("F. de fecha de caducidad:", expiryDateFormat);
	form.addRowWith("Idioma de artículos:", articleLanguage, articleLanguageLabel);
	return form;
    }

    /**
     * The two colour switches, each on a full-width row.
     */
    private JPanel colorPanel() {
	FormPanel2 form = new FormPanel2();
	form.setBorder(new FormBorder());
	form.addFullRow(colorOriginals);
	form.addFullRow(colorCopies);
	return form;
    }

    private JPanel printSettingsPanel() {
	// The printer, margins and options panels are added in that order. The colour panel is added
	// with the extra argument 1.
	SplitPanel split = new SplitPanel(true);
	split.add(printerPanel());
	split.add(marginsPanel());
	split.add(createOptionsPanel());
	split.add(colorPanel(), 1);
	return split;
    }

    private FormPanel2 headerPanel() {
	FormPanel2 form = new FormPanel2();
	form.setBorder(new FormBorder());

	// Choosing a type here triggers the caption rewrite wired in the constructor.
	form.addRow("Tipo:", formatType);
	form.addRowWith("Título:", titleField, printTitle);
	form.addRowWith("Logotipo:", logoField, printLogo);
	form.addRowWith("Membrete:", letterheadField, printLetterhead);
	form.addRowWith("Imagen fondo:", backgroundImage, backgroundImageLabel);
	form.addGap(6);
	// Client, note number, date and page rows have no print switch in this panel.
	form.addRow("Cliente:", client);
	form.addRow("Albarán:", deliveryNote);
	form.addRow("Fecha:", date);
	form.addRowWith("Nº proveedor:", supplier, xSupplier);
	form.addRowWith("DNI o CIF:", taxId, xTaxId);
	form.addRowWith("Teléfono:", phone, xPhone);
	form.addRow("Página:", page);
	return form;
    }
    
    /**
     * Protected so subclasses can lay out the lines tab differently. The bodyField and
     * bodyOption come from the base panel.
     */
    protected FormPanel2 linesPanel() {
	FormPanel2 form = new FormPanel2();
	form.setBorder(new FormBorder());
	// The first row carries the superclass's body field and option with an empty label.
	form.addRowWithSuffix("", bodyField, "  ");
	form.addToRow(this.bodyOption);
	form.addRowWith("Artículo:", article, xArticle);
	// Serial and expiry sit on adjacent rows because their check boxes constrain each other
	// through the constructor's listeners.
	form.addRowWith("Serie:", articleSerial, xArticleSerial);
	form.addToRow(yArticleSerial);
	form.addRowWith("Caducidad:", expiry, xExpiry);
	form.addRow("Concepto:", concept);
	form.addRowWith("Su referencia:", yourReference, xYourReference);
	form.addToRow(yYourReference);
	form.addRowWith("Grupo:", group, xGroup);
	form.addToRow(xTotalGroup);
	form.addRowWith("Cajas:", boxes, xBoxes);
	form.addToRow(xTotalBoxes);
	form.addRowWith("Unidades/caja:", unitsPerBox, xUnitsPerBox);
	form.addRowWith("Unidades:", units, xUnits);
	form.addToRow(xTotalUnits);
	form.addRowWith("Medida:", measure, xMeasure);
	form.addRowWith("Precio:", price, xPrice);
	form.addRowWith("Descuento:", discount, xDiscount);
	form.addRowWith("Neto:", net, xNet);
	form.addRowWith("Importe:", amount, xAmount);
	form.addRowWith("% IVA:", vatPercent, xVatPercent);
	return form;
    }
    private FormPanel2 otherLinesPanel() {
	FormPanel2 form = new FormPanel2();
	form.setBorder(new FormBorder());
	// The VAT-included switch sits alone on a row with an empty label.
	form.addRow("", vatIncludedText);
	form.addGap(6);
	form.addRowWith("Código de barras:", barcode, xBarcode);
	form.addRowWith("Ubicación:", location, xLocation);
	form.addRowWith("Dirección fiscal:", fiscalAddress, xFiscalAddress);
	form.addGap(6);
	form.addRow("Pedidos:", orders);
	// The two quote marks repeat "Pedidos" from the row above. The same holds for the discount
	// rows below.
	form.addRow("Posición  '' :", linesPositionType);
	form.addRow("Descripción  '' :", linesDescriptionType);
	form.addGap(6);
	form.addRow("Suma y sigue:", carryOver);
	form.addRow("Suma:", subtotal);
	form.addGap(6);
	form.addRow("Descuento comercial:", commercialDiscount);
	form.addRow("''  especial:", specialDiscount);
	form.addRow("''  pronto pago:", prompPaymentDiscount);
	form.addGap(6);
	form.addRow("Portes:", carriage);
	form.addRow("Embalajes:", packaging);
	return form;
    }
    private FormPanel2 vatPanel() {
	FormPanel2 form = new FormPanel2();
	form.setBorder(new FormBorder());
	// Captions for the VAT, surcharge and total lines of the footer. None of these has a print
	// switch.
	form.addRow("Base imponible:", taxBase);
	form.addRow("Importe de IVA:", vatAmount);
	form.addRow("% recargo:", surchargePercent);
	form.addRow("Importe de recargo:", surchargeAmount);
	form.addRow("Total albarán:", total);
	return form;
    }
    private FormPanel2 shippingPanel() {
	FormPanel2 form = new FormPanel2();
	form.setBorder(new FormBorder());
	// Transport details, each with its print switch. The payment and reference rows also carry the
	// observations and project switches.
	form.addRowWith("Ruta:", route, xRoute);
	form.addRowWith("Agencia:", agency, xAgency);
	form.addRowWith("Tipo de portes:", carriageType, xCarriageType);
	form.addRowWith("Bultos:", packages, xPackages);
	form.addRowWith("Kilos:", weight, xWeight);
	form.addRowWith("Volumen:", volume, xVolume);
	form.addGap(6);
	form.addRowWith("Representante:", representative, xRepresentative);
	form.addRowWith("Forma de pago:", paymentMethod, xPaymentMethod);
	form.addToRow(xObservations);
	form.addRowWith("Referencia:", reference, xReference);
	form.addToRow(xProject);
	form.addGap(6);
	form.addRow("Recibido:", received);
	form.addRow("Firma y/o sello:", signature);
	return form;
    }
    
    @Override
    protected JComponent createFormComponent() {
	// Header tabs: data, print settings and the mail text.
	TabbedPane headerTabs = new TabbedPane();
	headerTabs.addTab("Datos", headerPanel());
	headerTabs.addTab("Márgenes y localización", printSettingsPanel());
	headerTabs.addTab("Texto e-mail", mailText);
	
	// Body tabs: the line columns and the other line-related captions.
	TabbedPane linesTabs = new TabbedPane();
	linesTabs.addTab("Líneas", linesPanel());
	linesTabs.addTab("Otros datos", otherLinesPanel());

	// Footer tabs: tax totals, shipping data and the superclass's footer texts.
	TabbedPane footerTabs = new TabbedPane();
	footerTabs.addTab("IVA y recargo", vatPanel());
	footerTabs.addTab("Otros datos", shippingPanel());
	footerTabs.addTab("Textos", createFooterTextsPanel());
	
	TabbedPane mainTabs = new TabbedPane();
	mainTabs.addTab("Cabecera", headerTabs);
	mainTabs.addTab("Cuerpo", linesTabs);
	mainTabs.addTab(" Pie ", footerTabs);
	mainTabs.addTab("Observaciones", createNotesPanel());

	// The superclass's top panel goes above the four main tabs.
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(createTopPanel(), BorderLayout.NORTH);
	panel.add(mainTabs, BorderLayout.CENTER);
	return panel;
    }

}
