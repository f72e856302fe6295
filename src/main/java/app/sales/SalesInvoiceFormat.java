/*
 * Builds the Swing editor for the sales invoice print format, a page of captions and switches.
 * Most text fields hold the caption text for one invoice item (their defaults are captions such as
 * "Nº factura"). Check boxes choose whether an item is shown, as a column or with a total, and
 * three choice fields pick sort or date options. The constructor sets up the choice options and
 * three listeners that tie the serial-number, column and expiry boxes together, then optionally
 * builds the form. The layout methods nest bordered FormPanel2 panels into tabs: header, body,
 * footer, receipt and notes.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Form panel that edits the sales invoice print format stored under the key "FORVENFAC". Each
 * input control is bound to a field name in registerFields, given a default in setDefaults and
 * placed on a tab in createFormComponent. Adding a setting means touching all three places, or it will
 * either not persist or not appear on screen.
 */
public class SalesInvoiceFormat extends BaseFormPanel {
	
	/**
	 * Dialog that created this panel; the constructor also passes it to the superclass.
	 */
	final InvoiceFormatsDialog		owner;
	
	/**
	 * Delivery-note order: empty, "N" for number or "F" for date. The codes are the option values,
	 * not the captions, and setDefaults presets "N".
	 */
	private ChoiceField				albaranSortOrder = new ChoiceField( false );	
	/**
	 * Unlike the other two choices, this one gets no empty option, and setDefaults gives it no
	 * preset.
	 */
	private ChoiceField				orderDescriptionSort = new ChoiceField( false );
	/**
	 * Boolean-valued choice shown under the caption "Fecha:" in orderPanel: false is the "Trabajo"
	 * option, true is "Finalización", and setDefaults presets true.
	 */
	private ChoiceField				jobFinishedSort = new ChoiceField( false );	
	/**
	 * Caption fields like this one get their starting text from setDefaults. Each is stored under
	 * its own key in registerFields and shown beside its show box, if it has one.
	 */
	private TextField				invoiceNumber = new TextField( 30 );
	private TextField				invoiceDate = new TextField( 30 );
	private TextField				supplierNumber = new TextField( 30 );
	private TextField				taxId = new TextField( 30 );
	private TextField				page = new TextField( 30 );
	private TextField				rectifiedInvoices = new TextField( 30 );
	private TextField				rectifyReason = new TextField( 30 );
	private TextField				articleCode = new TextField( 30 );
	private TextField				serialNumber = new TextField( 30 );
	private TextField				expiryDate = new TextField( 30 );
	private TextField				concept = new TextField( 30 );
	private TextField				supplierReference = new TextField( 30 );
	private TextField				group = new TextField( 30 );
	private TextField				boxes = new TextField( 30 );
	private TextField				unitsPerBox = new TextField( 30 );
	private TextField				units = new TextField( 30 );
	private TextField				measure = new TextField( 30 );
	private TextField				price = new TextField( 30 );
	private TextField				discount = new TextField( 30 );
	private TextField				net = new TextField( 30 );
	private TextField				amount = new TextField( 30 );
	private TextField				deliveryNote = new TextField( 30 );
	private TextField				deliveryNoteReference = new TextField( 30 );
	private TextField				salesRep = new TextField( 30 );
	private TextField				carrier = new TextField( 30 );
	private TextField				packages = new TextField( 30 );
	private TextField				orders = new TextField( 30 );
	private TextField				job = new TextField( 30 );
	private TextField				jobReference = new TextField( 30 );
	private TextField				jobMaterial = new TextField( 30 );
	private TextField				jobLabor = new TextField( 30 );
	private TextField				jobTotal = new TextField( 30 );	
	private TextField				dueDate = new TextField( 30 );
	private TextField				carriedSum = new TextField( 30 );
	private TextField				insuredDue = new TextField( 30 );
	private TextField				sum = new TextField( 30 );
	private TextField				commercialDiscount = new TextField( 30 );
	private TextField				specialDiscount = new TextField( 30 );
	private TextField				prontoPaymentDiscount = new TextField( 30 );
	private TextField				financialCharges = new TextField( 30 );
	private TextField				shipping = new TextField( 30 );
	private TextField				packaging = new TextField( 30 );
	private TextField				paymentMethod = new TextField( 30 );
	private TextField				paymentDays = new TextField( 30 );
	private TextField				bankDebit = new TextField( 30 );
	
	/**
	 * Tax-summary captions placed on the footer's "IVA y recargo" tab by vatPanel. vatPercent is
	 * the exception: it sits among the line captions in linesPanel.
	 */
	private TextField				taxBase = new TextField( 30 );
	private TextField				vatPercent = new TextField( 30 );
	private TextField				vatAmount = new TextField( 30 );
	private TextField				surchargePercent = new TextField( 30 );
	private TextField				surchargeAmount = new TextField( 30 );
	private TextField				invoiceTotal = new TextField( 30 );
	private TextField				withholdingBase = new TextField( 30 );
	private TextField				withholdingPercent = new TextField( 30 );
	private TextField				withholdingAmount = new TextField( 30 );
	private TextField				totalToPay = new TextField( 30 );
	/**
	 * Stored as RESGUARDO and placed first on the "Resguardo" tab, above the receipt's picture,
	 * caption and size rows.
	 */
	private CheckBox				printReceipt = new CheckBox( "Imprimir resguardo" );
	/**
	 * Receipt height and separation are number fields, filled with 40 and 10 by default in
	 * setDefaults; the receipt panel labels both in millimetres.
	 */
	private TextField				receiptHeight = new NumberField( 3, false );
	private TextField				receiptMargin = new NumberField( 3, false );	
	private TextField				phone = new TextField( 30 );
	private TextField				customerCode = new TextField( 30 );
	private TextField				commission = new TextField( 30 );	
	/**
	 * Picture number typed by the user. The lookup in initLookups fills receiptLogoFile from the
	 * "LOGOTIPOS" list, and only the number field is registered for saving.
	 */
	private TextField				receiptLogo = new NumberField( 2 );
	private TextField				receiptLogoFile = new TextField( 40 );
	/**
	 * Works like the receipt logo pair but looks up the "MEMBRETES" list. Only this number field
	 * is registered, as RESMEMBRETE, and the name field beside it is not.
	 */
	private TextField				receiptLetterhead = new NumberField( 2 );
	private TextField				receiptLetterheadFile = new TextField( 40 );
	/**
	 * Boxes captioned "Sí" sit beside the caption they control and are stored under that caption's
	 * key prefixed with X. For example, showSupplier pairs with PROVEEDOR and is saved as
	 * XPROVEEDOR.
	 */
	private CheckBox				showSupplier = new CheckBox( "S" + 'í' );
	private CheckBox				showTaxId = new CheckBox( "S" + 'í' );	
	private CheckBox				showRectified = new CheckBox( "S" + 'í' );	
	private CheckBox				showArticle = new CheckBox( "S" + 'í' );	
	private CheckBox				showSerial = new CheckBox( "S" + 'í' );	
	/**
	 * Stored as YARTSERIE. Checking it clears showExpiry through the constructor's listener, and
	 * checking showExpiry clears it again.
	 */
	private CheckBox				serialAsColumn = new CheckBox( "Columna" );	
	private CheckBox				showExpiry = new CheckBox( "S" + 'í' );	
	private CheckBox				showSupplierReference = new CheckBox( "S" + 'í' );	
	/**
	 * Stored as YSUREFERENCIA. setDefaults presets it checked with presetChecked, while
	 * showSupplierReference itself gets no default.
	 */
	private CheckBox				supplierReferenceAsColumn = new CheckBox( "Columna" );
	private CheckBox				showGroup = new CheckBox( "S" + 'í' );
	/**
	 * Total boxes (XTOTGRUPO, XTOTCAJAS, XTOTUNIDADES) are appended after their column's row in
	 * linesPanel.
	 */
	private CheckBox				groupTotal = new CheckBox( "Total" );	
	private CheckBox				showBoxes = new CheckBox( "S" + 'í' );
	private CheckBox				boxesTotal = new CheckBox( "Total" );	
	private CheckBox				showUnitsPerBox = new CheckBox( "S" + 'í' );
	private CheckBox				showUnits = new CheckBox( "S" + 'í' );
	private CheckBox				unitsTotal = new CheckBox( "Total" );	
	private CheckBox				showMeasure = new CheckBox( "S" + 'í' );	
	private CheckBox				showPrice = new CheckBox( "S" + 'í' );	
	private CheckBox				showDiscount = new CheckBox( "S" + 'í' );	
	private CheckBox				showNet = new CheckBox( "S" + 'í' );	
	private CheckBox				showVatPercent = new CheckBox( "S" + 'í' );	
	private CheckBox				showDeliveryNote = new CheckBox( "S" + 'í' );	
	private CheckBox				showDeliveryNoteReference = new CheckBox( "S" + 'í' );
	/**
	 * Appended to the delivery-note reference row and stored as XALBARANPRO. deliveryNoteNotes
	 * below gets a row of its own with an empty caption.
	 */
	private CheckBox				deliveryNoteProject = new CheckBox( "Proyecto" );		
	private CheckBox				deliveryNoteNotes = new CheckBox( "Observaciones albar" + 'á' + "n" );	
	private CheckBox				showSalesRep = new CheckBox( "S" + 'í' );	
	private CheckBox				showCarrier = new CheckBox( "S" + 'í' );	
	private CheckBox				showPackages = new CheckBox( "S" + 'í' );
	private CheckBox				showJob = new CheckBox( "S" + 'í' );
	private CheckBox				showJobReference = new CheckBox( "S" + 'í' );
	private CheckBox				jobProject = new CheckBox( "Proyecto" );		
	private CheckBox				showDueDate = new CheckBox( "S" + 'í' );	
	private CheckBox				showInsuredDue = new CheckBox( "S" + 'í' );	
	private CheckBox				showPaymentMethod = new CheckBox( "S" + 'í' );	
	private CheckBox				showPaymentDays = new CheckBox( "S" + 'í' );	
	private CheckBox				showBankDebit = new CheckBox( "S" + 'í' );	
	private CheckBox				showPhone = new CheckBox( "S" + 'í' );	
	private CheckBox				showCustomer = new CheckBox( "S" + 'í' );	
	private CheckBox				showCommission = new CheckBox( "S" + 'í' );	
	/**
	 * Uses the same "LOGOTIPOS" list as receiptLogo. Only the number is registered, as
	 * IMAGENFONDO, and backgroundImageFile is only the lookup's partner.
	 */
	private TextField				backgroundImage = new NumberField( 2 );
	private TextField				backgroundImageFile = new TextField( 40 );	
	/**
	 * The constructor disables uppercasing on these four patterns. setDefaults gives the invoice
	 * date a long pattern and the other three "dd-MM-yyyy".
	 */
	private TextField				invoiceDateFormat = new TextField( 30 );
	private TextField				deliveryNoteDateFormat = new TextField( 30 );
	private TextField				expiryDateFormat = new TextField( 30 );
	private TextField				dueDateFormat = new TextField( 30 );
	/**
	 * Five-wide code field that initLookups pairs with articleLanguageList from the "IDIOMAS"
	 * list. Only the code is saved, as ARTIDIOMA.
	 */
	private TextField				articleLanguage = new TextField( 5 );
	private TextField				articleLanguageList = new TextField( 30 );
	/**
	 * Becomes the whole "Texto e-mail" tab by itself and is stored as MAILTEXT.
	 */
	private TextAreaPanel			mailText = new TextAreaPanel();
	private TextField				defaultPrinter = new TextField( 30 );
	/**
	 * Page margins, labelled in millimetres by marginsPanel. Their defaults are
	 * Fonts.defaultMargins converted through Fonts.toMillimeters.
	 */
	private TextField				marginTop = new NumberField( 3, false );
	private TextField				marginLeft = new NumberField( 3, false );
	private TextField				marginBottom = new NumberField( 3, false );
	private TextField				marginRight = new NumberField( 3, false );
	private CheckBox				duplex = new CheckBox( "D" + 'ú' + "plex" );
	/**
	 * Both colour boxes are preset checked in setDefaults and share one row in colorPanel.
	 */
	private CheckBox				colorOriginals = new CheckBox( "Originales en color" );
	private CheckBox				colorCopies = new CheckBox( "Copias en color" );	
	

	/**
	 * With build false the constructor only prepares options and listeners, and buildForm is left
	 * to whoever created the panel.
	 */
	protected SalesInvoiceFormat( InvoiceFormatsDialog owner, boolean build ) {
		super( owner, "FORVENFAC" );
		this.owner = owner;
		// Date patterns are SimpleDateFormat's, where case counts (dd day, DD day of the year).
		this.invoiceDateFormat.setUppercase( false );
		this.deliveryNoteDateFormat.setUppercase( false );
		this.expiryDateFormat.setUppercase( false );
		this.dueDateFormat.setUppercase( false );
		// The empty option lets the delivery-note order stay unset. The stored values are the
		// codes N and F, not the captions.
		this.albaranSortOrder.addEmptyOption();
		this.albaranSortOrder.addOption( "N" + 'ú' + "mero", "N" );
		this.albaranSortOrder.addOption( "Fecha", "F" );

		this.orderDescriptionSort.addOption( "N" + 'ú' + "mero", "N" );
		this.orderDescriptionSort.addOption( "Referencia", "R" );
		this.orderDescriptionSort.addOption( "Ambos", "A" );

		this.jobFinishedSort.addEmptyOption();
		// These options carry Boolean values instead of letter codes, so TRABAJOFFIN holds true or
		// false.
		this.jobFinishedSort.addOption( "Trabajo", false );
		this.jobFinishedSort.addOption( "Finalizaci" + 'ó' + "n", true );

		/*
		 * No se puede indicar que se muestre la caducidad si no se muestra el número de serie:
		 */
		this.showSerial.addActionListener(e -> {
			// Only unchecking acts here: expiry goes off with serial, while checking serial leaves
			// expiry as it was.
			if ( ! this.showSerial.isSelected() )
				this.showExpiry.setSelected( false );
		});
		
		/*
		 * Si se muestra el número de serie como columna, no se puede indicar que se muestre la caducidad:
		 */
		this.serialAsColumn.addActionListener(e -> {
			// Only checking acts here; unchecking column leaves expiry unchanged.
			if ( this.serialAsColumn.isSelected() )
				this.showExpiry.setSelected( false );
		});
		
		/*
		 * Si se muestra la caducidad, es que se está mostrando el número de serie:
		 */
		this.showExpiry.addActionListener(e -> {
			// Checking expiry forces serial on and column off. Together the three listeners keep
			// expiry checked only while serial is on and column is off, once that holds. For
			// example, with serial on, column off and expiry on, checking column turns expiry off;
			// checking expiry again then clears column.
			if ( this.showExpiry.isSelected() ) {
				this.showSerial.setSelected( true );
				this.serialAsColumn.setSelected( false );
			}
		});
		
		// buildForm invokes the registerFields, initLookups and setDefaults hooks below, and the
		// field and option setup above must already be in place when it does.
		if ( build )
			buildForm();
	}

	/**
	 * Keys follow a pattern: the plain key for a caption, X plus it for the show box, Y for column
	 * variants and XTOT for totals. Name fields filled by lookups, such as articleLanguageList and
	 * receiptLogoFile, get no key and so are not stored.
	 */
	@Override
	protected void registerFields( final FieldMap fields ) {
		super.registerFields( fields );
		fields.register( "FACTURA", this.invoiceNumber );
		fields.register( "FECHA", this.invoiceDate );
		fields.register( "PROVEEDOR", this.supplierNumber );
		fields.register( "DNICIF", this.taxId );
		fields.register( "PAGINA", this.page );
		fields.register( "RECTIFD", this.rectifiedInvoices );
		fields.register( "RECTIFM", this.rectifyReason );
		fields.register( "ARTICULO", this.articleCode );
		fields.register( "ARTSERIE", this.serialNumber );
		fields.register( "CADUCIDAD", this.expiryDate );
		fields.register( "CONCEPTO", this.concept );
		fields.register( "SUREFERENCIA", this.supplierReference );
		fields.register( "GRUPO", this.group );
		fields.register( "CAJAS", this.boxes );
		fields.register( "UNICAJA", this.unitsPerBox );
		fields.register( "UNIDADES", this.units );
		fields.register( "MEDIDA", this.measure );
		fields.register( "PRECIO", this.price );
		fields.register( "DESCUENTO", this.discount );
		fields.register( "NETO", this.net );
		fields.register( "IMPORTE", this.amount );
		fields.register( "ORDENALB", this.albaranSortOrder );
		fields.register( "ALBARAN", this.deliveryNote );
		fields.register( "ALBARANREF", this.deliveryNoteReference );
		fields.register( "REPRESENTANTE", this.salesRep );
		fields.register( "ATRANSPORTE", this.carrier );
		fields.register( "BULTOS", this.packages );
		fields.register( "PEDIDOS", this.orders );
		fields.register( "PEDIDOSDES", this.orderDescriptionSort );
		fields.register( "TRABAJO", this.job );
		// The Boolean-valued date choice for jobs is stored under TRABAJOFFIN, between the job
		// caption and its reference.
		fields.register( "TRABAJOFFIN", this.jobFinishedSort );
		fields.register( "TRABAJOREF", this.jobReference );
		fields.register( "TRABAJOMAT", this.jobMaterial );
		fields.register( "TRABAJOMOB", this.jobLabor );		
		fields.register( "TRABAJOTOT", this.jobTotal );	
		fields.register( "VENCIMIENTO", this.dueDate );
		fields.register( "SUMAYSIGUE", this.carriedSum );
		fields.register( "VENSEGURO", this.insuredDue );
		fields.register( "SUMA", this.sum );
		fields.register( "DTOCOM", this.commercialDiscount );
		fields.register( "DTOESP", this.specialDiscount );
		fields.register( "DTOPPAG", this.prontoPaymentDiscount );
		fields.register( "GASTOSF", this.financialCharges );
		fields.register( "PORTES", this.shipping );
		fields.register( "EMBALAJES", this.packaging );
		fields.register( "FORMAPAGO", this.paymentMethod );
		fields.register( "DFPAGO", this.paymentDays );
		fields.register( "BANCO", this.bankDebit );
		fields.register( "BASE", this.taxBase );
		fields.register( "IVAPOR", this.vatPercent );
		fields.register( "IVAIMP", this.vatAmount );
		fields.register( "RECPOR", this.surchargePercent );
		fields.register( "RECIMP", this.surchargeAmount );
		fields.register( "TOTALF", this.invoiceTotal );
		fields.register( "RETBASE", this.withholdingBase );
		fields.register( "RETPOR", this.withholdingPercent );		
		fields.register( "RETIMP", this.withholdingAmount );
		fields.register( "TOTPAG", this.totalToPay );
		fields.register( "RESGUARDO", this.printReceipt );
		fields.register( "RESALTURA", this.receiptHeight );
		fields.register( "RESMARGEN", this.receiptMargin );		
		fields.register( "RESLOGOTIPO", this.receiptLogo );		
		fields.register( "RESMEMBRETE", this.receiptLetterhead );		
		fields.register( "TELEFONO", this.phone );		
		fields.register( "CLIENTE", this.customerCode );		
		fields.register( "COMISION", this.commission );		
		fields.register( "XPROVEEDOR", this.showSupplier );		
		fields.register( "XDNICIF", this.showTaxId );		
		fields.register( "XRECTIF", this.showRectified );		
		fields.register( "XARTICULO", this.showArticle );		
		fields.register( "XARTSERIE", this.showSerial );		
		fields.register( "YARTSERIE", this.serialAsColumn );		
		fields.register( "XCADUCIDAD", this.showExpiry );		
		fields.register( "XSUREFERENCIA", this.showSupplierReference );		
		fields.register( "YSUREFERENCIA", this.supplierReferenceAsColumn );		
		fields.register( "XGRUPO", this.showGroup );		
		fields.register( "XTOTGRUPO", this.groupTotal );		
		fields.register( "XCAJAS", this.showBoxes );		
		fields.register( "XTOTCAJAS", this.boxesTotal );		
		fields.register( "XUNICAJA", this.showUnitsPerBox );		
		fields.register( "XUNIDADES", this.showUnits );		
		fields.register( "XTOTUNIDADES", this.unitsTotal );		
		fields.register( "XMEDIDA", this.showMeasure );		
		fields.register( "XPRECIO", this.showPrice );	
		fields.register( "XDESCUENTO", this.showDiscount );	
		fields.register( "XNETO", this.showNet );	
		fields.register( "XIVAPOR", this.showVatPercent );	
		fields.register( "XALBARAN", this.showDeliveryNote );	
		fields.register( "XALBARANREF", this.showDeliveryNoteReference );	
		fields.register( "XALBARANPRO", this.deliveryNoteProject );			
		fields.register( "XALBARANOBS", this.deliveryNoteNotes );
		fields.register( "XREPRESENTANTE", this.showSalesRep );
		fields.register( "XATRANSPORTE", this.showCarrier );
		fields.register( "XBULTOS", this.showPackages );
		fields.register( "XTRABAJO", this.showJob );
		fields.register( "XTRABAJOREF", this.showJobReference );		
		fields.register( "XTRABAJOPRO", this.jobProject );
		fields.register( "XVENCIMIENTO", this.showDueDate );
		fields.register( "XVENSEGURO", this.showInsuredDue );
		fields.register( "XFORMAPAGO", this.showPaymentMethod );
		fields.register( "XDFPAGO", this.showPaymentDays );
		fields.register( "XBANCO", this.showBankDebit );
		fields.register( "XTELEFONO", this.showPhone );
		fields.register( "XCLIENTE", this.showCustomer );
		fields.register( "XCOMISION", this.showCommission );
		fields.register( "IMAGENFONDO", this.backgroundImage );
		fields.register( "FFECHA", this.invoiceDateFormat );
		fields.register( "FFECHALB", this.deliveryNoteDateFormat );		
		fields.register( "FFECHACAD", this.expiryDateFormat );
		fields.register( "FFECHAVTO", this.dueDateFormat );
		fields.register( "ARTIDIOMA", this.articleLanguage );
		// The whole text-area panel is registered as one field, like the single-line controls.
		fields.register( "MAILTEXT", this.mailText );
		fields.register( "IMPRESORA", this.defaultPrinter );
		fields.register( "DUPLEX", this.duplex );
		fields.register( "PAGMARSUP", this.marginTop );
		fields.register( "PAGMARIZQ", this.marginLeft );
		fields.register( "PAGMARINF", this.marginBottom );
		fields.register( "PAGMARDER", this.marginRight );
		fields.register( "COLORORG", this.colorOriginals );
		fields.register( "COLORCOP", this.colorCopies );
	}

	/**
	 * Each addLookup ties a number or code field to the name field beside it, names the list to
	 * search and gives a caption. receiptLogo and backgroundImage both search "LOGOTIPOS".
	 */
	@Override
	protected void initLookups() {
		super.initLookups();
		addLookup( this.articleLanguage, this.articleLanguageList, "IDIOMAS", "Idioma de art" + 'í' + "culos" );
		addLookup( this.receiptLogo, this.receiptLogoFile, "LOGOTIPOS", "Logotipo" );
		addLookup( this.receiptLetterhead, this.receiptLetterheadFile, "MEMBRETES", "Membrete" );
		addLookup( this.backgroundImage, this.backgroundImageFile, "LOGOTIPOS", "Logotipo" );		
	}

	/**
	 * Captions use setDefault, numbers use setDefaultNumber and boxes use setDefaultChecked.
	 * presetChoice and presetChecked cover the two choices and four boxes.
	 */
	@Override
	protected void setDefaults() {
		super.setDefaults();
		// titleField is not declared in this class, so it comes from the superclass; the invoice
		// title defaults to "FACTURA".
		setDefault( this.titleField, "FACTURA" );
		// labels 
		setDefault( this.invoiceNumber, "Nº factura" );
		setDefault( this.invoiceDate, "Fecha factura" );
		setDefault( this.supplierNumber, "Nº proveedor" );
		setDefault( this.taxId, "DNI o CIF" );
		setDefault( this.page, "Página" );
		setDefault( this.rectifiedInvoices, "Facturas rectificadas" );
		setDefault( this.rectifyReason, "Motivo de la rectificación" );
		setDefault( this.articleCode, "Código" );
		setDefault( this.serialNumber, "Nº serie" );
		setDefault( this.expiryDate, "Caducidad" );
		setDefault( this.concept, "Concepto" );
		setDefault( this.supplierReference, "Su referencia" );
		setDefault( this.group, "Grupo" );
		setDefault( this.boxes, "Cajas" );
		setDefault( this.unitsPerBox, "Uds/Caj" );
		setDefault( this.units, "Unidades" );
		setDefault( this.measure, "Medida" );
		setDefault( this.price, "Precio" );
		setDefault( this.discount, "% Dto" );
		setDefault( this.net, "Neto" );
		setDefault( this.amount, "Importe" );
		setDefault( this.vatPercent, "% IVA" );
		setDefault( this.deliveryNote, "Albarán nº" );
		setDefault( this.deliveryNoteReference, "Referencia" );
		// "N" is the number option, so delivery notes start in number order.
		presetChoice( this.albaranSortOrder, "N" );
		setDefault( this.salesRep, "Representante" );
		setDefault( this.carrier, "Agencia transporte" );
		setDefault( this.packages, "Bultos" );
		setDefault( this.orders, "Pedido" );
		setDefault( this.job, "Trabajo nº" );
		// true selects the "Finalización" option of the job date choice.
		presetChoice( this.jobFinishedSort, true );
		setDefault( this.jobReference, "Referencia" );		
		setDefault( this.jobMaterial, "Material" );
		setDefault( this.jobLabor, "Mano de obra" );
		setDefault( this.jobTotal, "Total" );		
		setDefault( this.dueDate, "Vencimiento" );
		setDefault( this.carriedSum, "Suma y sigue" );
		setDefault( this.insuredDue, "Operación asegurada en" );
		setDefault( this.sum, "Suma" );
		setDefault( this.commercialDiscount, "Descuento comercial" );
		setDefault( this.specialDiscount, "Descuento especial" );
		setDefault( this.prontoPaymentDiscount, "Descuento por pronto pago" );
		setDefault( this.financialCharges, "Gastos financieros" );
		setDefault( this.shipping, "Portes" );
		setDefault( this.packaging, "Embalajes" );
		setDefault( this.paymentMethod, "Forma de pago" );
		setDefault( this.paymentDays, "Días fijos de pago" );
		setDefault( this.bankDebit, "Domiciliación bancaria" );
		setDefault( this.taxBase, "Base imponible" );
		setDefault( this.vatAmount, "Importe IVA" );
		setDefault( this.surchargePercent, "% Rec" );
		setDefault( this.surchargeAmount, "Importe recargo" );
		setDefault( this.invoiceTotal, "Total factura" );
		setDefault( this.withholdingBase, "Base retenci" + 'ó' + "n" );
		setDefault( this.withholdingPercent, "% Ret" );		
		setDefault( this.withholdingAmount, "Importe retención" );
		setDefault( this.totalToPay, "Total a pagar" );
		setDefaultNumber( this.receiptHeight, 40 );
		setDefaultNumber( this.receiptMargin, 10 );
		setDefault( this.phone, "Teléfono" );
		setDefault( this.customerCode, "Cód. cliente" );
		setDefault( this.commission, "% Comisi" + 'ó' + "n" );
		// Boxes not listed below, such as showSupplier, showGroup, showBoxes, showNet and
		// showCarrier, get no default here.
		setDefaultChecked( this.showTaxId, true );
		setDefaultChecked( this.showRectified, true );
		setDefaultChecked( this.showArticle, true );
		// Serial starts on and expiry starts off, which already satisfies the rule the
		// constructor's listeners keep.
		setDefaultChecked( this.showSerial, true );
		presetChecked( this.supplierReferenceAsColumn, true );
		setDefaultChecked( this.showUnits, true );
		setDefaultChecked( this.showPrice, true );
		setDefaultChecked( this.showDiscount, true );
		setDefaultChecked( this.showVatPercent, true );
		setDefaultChecked( this.showDeliveryNote, true );
		setDefaultChecked( this.showJob, true );
		setDefaultChecked( this.showDueDate, true );
		setDefaultChecked( this.showInsuredDue, true );
		setDefaultChecked( this.showPaymentMethod, true );
		setDefaultChecked( this.showPaymentDays, true );
		setDefaultChecked( this.showBankDebit, true );
		// In SimpleDateFormat, four or more M letters select the full month name, and the quoted
		// 'de' is printed as literal text.
		setDefault( this.invoiceDateFormat, "d 'de' MMMMMMMMMM 'de' yyyy" );
		// Two-digit day and month with a four-digit year, separated by hyphens.
		setDefault( this.expiryDateFormat, "dd-MM-yyyy" );
		setDefault( this.deliveryNoteDateFormat, "dd-MM-yyyy" );
		setDefault( this.dueDateFormat, "dd-MM-yyyy" );
		// valores por defecto de los cuatro márgenes
		Insets i = Fonts.defaultMargins();
		// Each inset of the shared default margins is converted to the millimetres that the margin
		// fields show.
		setDefaultNumber( this.marginTop, Fonts.toMillimeters( i.top ) );
		setDefaultNumber( this.marginLeft, Fonts.toMillimeters( i.left ) );
		setDefaultNumber( this.marginBottom, Fonts.toMillimeters( i.bottom ) );
		setDefaultNumber( this.marginRight, Fonts.toMillimeters( i.right ) );
		presetChecked( this.colorOriginals, true );
		presetChecked( this.colorCopies, true );
	}

	/**
	 * Printer name and duplex box; marginsTab adds this panel first.
	 */
	private FormPanel2 printerPanel() {
		FormPanel2 fp = new FormPanel2();
		fp.setBorder( new FormBorder() );
		fp.addField( "Impresora por defecto:", this.defaultPrinter );
		fp.append( this.duplex );
		return fp;
	}
	
	/**
	 * Fields are added top, bottom, left, right, so they appear in that order rather than in
	 * declaration order.
	 */
	private FormPanel2 marginsPanel() {
		FormPanel2 fp = new FormPanel2();
        fp.setBorder( new FormBorder( "Márgenes (milímetros)") );
		fp.addShortField( "Superior:", this.marginTop );		
        fp.addShortField( " Inferior:", this.marginBottom );		        
		fp.addShortField( " Izquierdo:", this.marginLeft );
        fp.addShortField( " Derecho:", this.marginRight );
        return fp;
	}

	/**
	 * Extends the superclass options panel with the four date patterns and the article-language
	 * row; marginsTab adds the result third.
	 */
	@Override
	protected FormPanel2 createOptionsPanel() {
		FormPanel2 fp = super.createOptionsPanel();
		fp.addField( "Formato de fecha de factura:", this.invoiceDateFormat );
		fp.addField( "Formato de fecha de albarán:", this.deliveryNoteDateFormat );
		fp.addField( "F. de fecha de caducidad:", this.expiryDateFormat );
		fp.addField( "F. de fecha de vencimiento:", this.dueDateFormat );
		// addRow puts the language code and its looked-up name on one line.
		fp.addRow( "Idioma de artículos:", this.articleLanguage, this.articleLanguageList );
		return fp;
	}

	/**
	 * The two-space text keeps the two colour boxes apart on their single row.
	 */
	private JPanel colorPanel() {
		FormPanel2 p = new FormPanel2();
		p.setBorder( new FormBorder() );
		p.startRow( this.colorOriginals );
		p.append( "  " );
		p.append( this.colorCopies );
		return p;
	}

	/**
	 * Printer, margins and options panels are added in turn; colorPanel alone is added with the
	 * extra argument 1.
	 */
	private JPanel marginsTab() {
		SplitPanel p = new SplitPanel( true );
		p.add( printerPanel() );
		p.add( marginsPanel() );
		p.add( createOptionsPanel() );
		p.add( colorPanel(), 1 );
		return p;
	}

	/**
	 * Builds the receipt switch, then the logo and letterhead picture rows, then phone, customer
	 * code and commission captions with their show boxes, then height and separation. Each group
	 * is split by addGap(6).
	 */
	private JComponent receiptPanel() {
		FormPanel2 fp = new FormPanel2();
		fp.setBorder( new FormBorder() );
		fp.addField( "", this.printReceipt );
		fp.addGap( 6 );
		fp.addRow( "Logotipo:", this.receiptLogo, this.receiptLogoFile );
		fp.addRow( "Membrete:", this.receiptLetterhead, this.receiptLetterheadFile );
		fp.addGap( 6 );
		fp.addRow( "Teléfono:", this.phone, this.showPhone );		
		fp.addRow( "Cód. cliente:", this.customerCode, this.showCustomer );		
		fp.addRow( "% Comisi" + 'ó' + "n:", this.commission, this.showCommission );
		fp.addGap( 6 );
		fp.addRow( "Altura:", this.receiptHeight, "mm" );
		fp.addRow( "Separación:", this.receiptMargin, "mm  (con la factura)" );
		return fp;
	}

	/**
	 * Puts the picture rows and invoice heading captions in one bordered panel at the top. The
	 * rectification captions go in a second panel that fills the rest, because BorderLayout gives
	 * NORTH only its preferred height and CENTER the remainder.
	 */
	private JPanel headerPanel() {
		FormPanel2 p = new FormPanel2();
		p.setBorder( new FormBorder() );
		// titleField, logoField, letterheadField and their print boxes are inherited from the
		// superclass.
		p.addRow( "Título:", this.titleField, this.printTitle );
		p.addRow( "Logotipo:", this.logoField, this.printLogo );
		p.addRow( "Membrete:", this.letterheadField, this.printLetterhead );
		p.addRow( "Imagen fondo:", this.backgroundImage, this.backgroundImageFile );
		// GRUPO (INTESTAZIONE FATTURA)
		p.addGap( 6 );
		p.addField( "Factura:", this.invoiceNumber );
		p.addField( "Fecha:", this.invoiceDate );
		p.addRow( "Nº proveedor:", this.supplierNumber, this.showSupplier );
		p.addRow( "DNI o CIF:", this.taxId, this.showTaxId );
		p.addField( "Página:", this.page );
		FormPanel2 p2 = new FormPanel2();
		p2.setBorder( new FormBorder() );
		p2.addRow( "Facturas rectificadas:", this.rectifiedInvoices, this.showRectified );
		p2.addField( "Motivo de la rectificación:", this.rectifyReason );
		JPanel p3 = new JPanel( new BorderLayout() );
		p3.add( p, BorderLayout.NORTH );
		p3.add( p2, BorderLayout.CENTER );
		return p3;
	}

	/**
	 * Protected, unlike the other panel builders here, so a subclass can override it.
	 */
	protected FormPanel2 linesPanel() {
		FormPanel2 p = new FormPanel2();
		p.setBorder( new FormBorder() );
		// bodyField and bodyOption are inherited. The empty caption and trailing spaces place them
		// on a row ahead of the item captions.
		p.addRow( "", this.bodyField, "  " );
		p.append( this.bodyOption );
		p.addRow( "Artículo:", this.articleCode, this.showArticle );
		// Serial, its column box and the expiry row are adjacent, matching the three boxes tied
		// together in the constructor.
		p.addRow( "Serie:", this.serialNumber, this.showSerial );
		p.append( this.serialAsColumn );
		p.addRow( "Caducidad:", this.expiryDate, this.showExpiry );
		p.addField( "Concepto:", this.concept );
		p.addRow( "Su referencia:", this.supplierReference, this.showSupplierReference );
		p.append( this.supplierReferenceAsColumn );		
		p.addRow( "Grupo:", this.group, this.showGroup );
		p.append( this.groupTotal );
		p.addRow( "Cajas:", this.boxes, this.showBoxes );
		p.append( this.boxesTotal );
		p.addRow( "Unidades/caja:", this.unitsPerBox, this.showUnitsPerBox );
		p.addRow( "Unidades:", this.units, this.showUnits );
		p.append( this.unitsTotal );
		p.addRow( "Medida:", this.measure, this.showMeasure );
		p.addRow( "Precio:", this.price, this.showPrice );
		p.addRow( "Descuento:", this.discount, this.showDiscount );
		p.addRow( "Neto:", this.net, this.showNet );
		// Concepto and Importe are the only line captions added with addField, so they have no
		// show box.
		p.addField( "Importe:", this.amount );
		p.addRow( "% IVA:", this.vatPercent, this.showVatPercent );
		return p;
	}

	/**
	 * Four groups, split by addGap(4): delivery notes, orders, jobs, then due date and insurer.
	 */
	private FormPanel2 orderPanel() {
		FormPanel2 p = new FormPanel2();
		p.setBorder( new FormBorder() );
		p.addField( "Ordenación albaranes:", this.albaranSortOrder );
		p.addRow( "Albarán:", this.deliveryNote, this.showDeliveryNote );
		p.addRow( "Referencia albarán:", this.deliveryNoteReference, this.showDeliveryNoteReference );
		p.append( this.deliveryNoteProject );
		p.addField( "", this.deliveryNoteNotes );
		p.addGap( 4 );
		p.addField( "Pedidos:", this.orders );
		// The '' caption repeats the Pedidos label above for the order-description choice.
		p.addField( "Descripción  '' :", this.orderDescriptionSort );
		p.addGap( 4 );
		p.addRow( "Trabajo:", this.job, this.showJob );
		// "Fecha" here is the Boolean job-date choice rather than a caption field.
		p.addField( "Fecha:", this.jobFinishedSort );
		p.addRow( "Referencia trabajo:", this.jobReference, this.showJobReference );
		p.append( this.jobProject );		
		p.addField( "Material:", this.jobMaterial );
		p.addField( "Mano de obra:", this.jobLabor );
		p.addField( "Total trabajo:", this.jobTotal );		
		p.addGap( 4 );
		p.addRow( "Vencimiento:", this.dueDate, this.showDueDate );
		p.addRow( "Aseguradora:", this.insuredDue, this.showInsuredDue );
		return p;
	}

	/**
	 * Carried-sum caption first, then sum and charges, then the three discounts, whose '' captions
	 * repeat "Descuento".
	 */
	private FormPanel2 totalsPanel() {
		FormPanel2 p = new FormPanel2();
		p.setBorder( new FormBorder() );
		p.addField( "Suma y sigue:", this.carriedSum );
		p.addGap( 4 );
		p.addField( "Suma:", this.sum );
		p.addField( "Gastos financieros:", this.financialCharges );
		p.addField( "Portes:", this.shipping );
		p.addField( "Embalajes:", this.packaging );
		p.addGap( 4 );
		p.addField( "Descuento comercial:", this.commercialDiscount );
		p.addField( "''  Especial:", this.specialDiscount );
		p.addField( "''  Pronto pago:", this.prontoPaymentDiscount );
		return p;
	}

	/**
	 * Besides payment terms, this panel holds the withholding and total-to-pay captions plus sales
	 * rep, carrier and packages.
	 */
	private FormPanel2 paymentPanel() {
		FormPanel2 p = new FormPanel2();
		p.setBorder( new FormBorder() );
		p.addField( "Base retención:", this.withholdingBase );
		p.addField( "Porcentaje retención:", this.withholdingPercent );		
		p.addField( "Importe retención:", this.withholdingAmount );
		p.addField( "Total a pagar:", this.totalToPay );
		p.addGap( 6 );
		p.addRow( "Forma pago:", this.paymentMethod, this.showPaymentMethod );
		p.addRow( "Días fijos de pago:", this.paymentDays, this.showPaymentDays );
		p.addRow( "Domiciliación bancaria:", this.bankDebit, this.showBankDebit );
		p.addGap( 6 );
		p.addRow( "Representante:", this.salesRep, this.showSalesRep );
		p.addRow( "Agencia transporte:", this.carrier, this.showCarrier );
		p.addRow( "Bultos:", this.packages, this.showPackages );
		return p;
	}

	/**
	 * The VAT percentage is missing here because linesPanel shows it among the line captions.
	 */
	private FormPanel2 vatPanel() {
		FormPanel2 p = new FormPanel2();
		p.setBorder( new FormBorder() );
		p.addField( "Base imponible:", this.taxBase );
		p.addField( "Importe de IVA:", this.vatAmount );
		p.addField( "% recargo:", this.surchargePercent );
		p.addField( "Importe de recargo:", this.surchargeAmount );
		p.addField( "Total factura:", this.invoiceTotal );
		return p;
	}

	/**
	 * Nests inner tab panes under the Cabecera, Cuerpo and Pie tabs, adds the receipt and notes
	 * tabs, and puts the inherited createTopPanel above all tabs in BorderLayout NORTH.
	 */
	@Override
	protected JComponent createFormComponent() {
		TabbedPane p = new TabbedPane();
		p.addTab( "Datos", headerPanel() );
		p.addTab( "Márgenes y localización", marginsTab() );
		p.addTab( "Texto e-mail", this.mailText );
		TabbedPane p1 = new TabbedPane();
		p1.addTab( "Líneas", linesPanel() );
		p1.addTab( "Otros datos", orderPanel() );
		p1.addTab( "Totales", totalsPanel() );
		TabbedPane p2 = new TabbedPane();
		p2.addTab( "IVA y recargo", vatPanel() );
		p2.addTab( "Otros datos", paymentPanel() );
		p2.addTab( "Textos", createFooterTextsPanel() );
		TabbedPane q = new TabbedPane();
		q.addTab( "Cabecera", p );
		q.addTab( "Cuerpo", p1 );
		// The spaces around "Pie" are kept as part of the tab title.
		q.addTab( " Pie ", p2 );
		q.addTab( "Resguardo", receiptPanel() );
		q.addTab( "Observaciones", createNotesPanel() );
		JPanel q1 = new JPanel( new BorderLayout() );
		q1.add( createTopPanel(), BorderLayout.NORTH );
		q1.add( q, BorderLayout.CENTER );
		return q1;
	}
	
}
