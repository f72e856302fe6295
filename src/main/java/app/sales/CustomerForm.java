/*
 * Builds and drives the customer maintenance panel: the constructor creates every input field and
 * registers listeners, and `init()` binds those fields to lookups, joins, defaults and commit-time
 * checks. `mapFields` ties fields to `CLIENTES` columns, and the `build*` methods lay them out in
 * nested tabs. The send and transport addresses follow the main address through commit handlers
 * and two checkboxes, and a load listener re-derives both checkboxes from the loaded values. The
 * web shop password is kept outside the mapped columns: `loadWebPassword` sets a baseline that
 * `checkUnsavedChanges` and `save` compare against. Because `init()` reads the fields, it may only
 * run after the constructor has created them all.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.ObjectEquality;

import lombok.SneakyThrows;

/**
 * Handles item events for exactly four checkboxes registered in the constructor;
 * `itemStateChanged` throws `AssertionError` for any other source, so a new listener registration
 * needs a matching branch there.
 */
public class CustomerForm extends ClientPanel implements ItemListener {


	private TextField salesAccount;
	private TextField salesAccountName;
	private TextField refundAccount;
	private TextField refundAccountName;
	protected TextField paymentType;
	private CheckBox deliveryNoteValued;
	private CheckBox deliveryNoteGrouped;
	private CheckBox deliveryNoteBreakdown;
	private CheckBox articleBreakdown;
	private CheckBox articleGrouped;
	private CheckBox autoInvoice;
	protected CheckBox blocked;
	protected DecimalField commercialDiscount;
	protected DecimalField specialDiscount;
	protected DecimalField promptPaymentDiscount;
	private DecimalField financeCharges;
	protected NumberField rate;
	protected NumberField discountType;
	protected TextField specialRate;
	/**
	 * Receives the `MONEDA` of the special rate through the `TARIFAS` detail join; it shadows the
	 * inherited `currency`, which the code reaches as `super.currency` when comparing the rate's
	 * currency with the customer's.
	 */
	private MutableValueHolder currency;
	//------------- Otros datos -----------------------//
	private TextField supplierCode;
	private TextField eanCode;
	private TextField insurerCode;
	private TextField insurerName;
	private TextField insuredCode;
	private TextField portsType;
	private TextField portsCharge;
	private TextField transportAgency;
	private TextField transportAgencyName;
	//------------- Dirección de envío ----------------//
	private CheckBox sendAddressEnabled;
	private TextField sendFiscalName;
	private TextField sendTradeName;
	private TextField sendAddress;
	private TextField sendAddress2;
	private TextField sendPostalCode;
	private TextField sendCity;
	private TextField sendProvince;
	private TextField sendCountry;
	private TextField sendPhone;
	private TextField sendEmail;
	//------------- Dirección de transporte -----------//
	private CheckBox transportAddressEnabled;
	private TextField transportFiscalName;
	private TextField transportTradeName;
	private TextField transportAddress;
	private TextField transportAddress2;
	private TextField transportPostalCode;
	private TextField transportCity;
	private TextField transportProvince;
	private TextField transportCountry;
	private TextField transportPhone;
	private TextField transportEmail;
	private TextAreaPanel transportNotes;
	//------------- Otros -----------------------------//
	private TextField billingCustomer;
	private TextField billingContact;
	private TextField invoiceByEmail;
	protected TextField route;
	private TextField routeName;
	private TextField deliveryNoteCopies;
	private TextField invoiceCopies;
	private DecimalField minimumInvoiceAmount;
	private DecimalField minimumDrawAmount;
	private DecimalField pendingDelivery;
	private DecimalField pendingInvoicing;
	private DecimalField pendingNotes;
	private DecimalField creditLimitRisk;
	private DecimalField currentRisk;
	/**
	 * Wraps `currentRisk` and is recomputed on every load from credit limit, pending payments,
	 * pending delivery and pending invoicing.
	 */
	private RiskField availableRisk;
	private CheckBox jobBreakdown;
	private CheckBox materialBreakdown;
	private ChoiceField operatorBreakdown;
	private TextField orderFormatCode;
	private TextField orderFormatName;
	private TextField deliveryFormatCode;
	private TextField deliveryFormatName;
	private TextField invoiceFormatCode;
	private TextField invoiceFormatName;
	private TextField quoteFormatCode;
	private TextField quoteFormatName;
	private TextField packingFormatCode;
	private TextField packingFormatName;
	//------------- Tienda web ------------------------//
	private CheckBox webAccessAllowed;
	/**
	 * Filled from the `WEBPASS` column by a separate `CLIENTES` lookup rather than by `mapFields`,
	 * so it is only written back through `save`.
	 */
	private MutableValueHolder webPassword;
	/**
	 * Baseline for password change detection: "*" when a stored password exists, null otherwise,
	 * set by `loadWebPassword` and replaced after each successful `save`.
	 */
	private Object webPasswordOriginal;
	private PasswordField webPasswordField;
	private CheckBox webPriceWithTax;
	private ChoiceField webPurchaseMode;
	//-------------------------------------------------//
	private PopupMenu clientMenu;
	/**
	 * Built lazily on the first duplicate request and reused afterwards.
	 */
	private ClientDuplicateDialog branchForm;
	//-------------------------------------------------//
	final ClientForm window;


	/**
	 * Creates every field before any listener or binding touches them; `init()` runs here only
	 * when `newRow1` is true.
	 */
	protected CustomerForm(ClientForm window, boolean newRow1) {
		super(window, false);
		this.window= window;
		salesAccount= new AccountField(this.window.context);
		salesAccountName= new TextField(40);
		refundAccount= new AccountField(this.window.context);
		refundAccountName= new TextField(40);
		paymentType= new NumberField(3);
		deliveryNoteValued= new CheckBox("Valorar albaranes");
		deliveryNoteGrouped= new CheckBox("Agrupar albaranes");
		deliveryNoteBreakdown= new CheckBox("Desglosar albaranes");
		articleBreakdown= new CheckBox("Desglosar artículos");
		articleGrouped= new CheckBox("Agrupar artículos");
		autoInvoice= new CheckBox("Factura automática");
		blocked= new CheckBox("Bloquear ventas");
		commercialDiscount= new DecimalField(4,2,false);
		specialDiscount= new DecimalField(4,2,false);
		promptPaymentDiscount= new DecimalField(4,2,false);
		financeCharges= new DecimalField(4,2,false);
		rate= new NumberField(1);
		discountType= new NumberField(1);
		specialRate= new TextField(10);
		currency= new MutableValueHolder();
		//-------------------------------------------------//
		supplierCode= new TextField(15);
		eanCode= new TextField(20);
		insurerCode= new NumberField(2);
		insurerName= new TextField(38);
		insuredCode= new TextField(15);
		portsType= new NumberField(2);
		portsCharge= new TextField(30);
		// Width follows the configured code length, so agency codes of any configured size fit the
		// field.
		transportAgency= new NumberField(this.window.context.getCodeLength());
		transportAgencyName= new TextField(34);
		//-------------------------------------------------//
		sendAddressEnabled= new CheckBox("Especificar dirección de envío");
		sendFiscalName= new TextField(40);
		sendTradeName= new TextField(40);
		sendAddress= new TextField(40);
		sendAddress2= new TextField(40);
		sendPostalCode= new TextField(8,true);
		sendCity= new TextField(40);
		sendProvince= new TextField(40);
		sendCountry= new TextField(40);
		sendPhone= new TextField(15);
		sendEmail= new EmailField(this,"e-mail");
		//-------------------------------------------------//
		transportAddressEnabled= new CheckBox("Especificar dirección de transporte");
		transportFiscalName= new TextField(40);
		transportTradeName= new TextField(40);
		transportAddress= new TextField(40);
		transportAddress2= new TextField(40);
		transportPostalCode= new TextField(8,true);
		transportCity= new TextField(40);
		transportProvince= new TextField(40);
		transportCountry= new TextField(40);
		transportPhone= new TextField(15);
		transportEmail= new EmailField(this,"e-mail");
		transportNotes= new TextAreaPanel();
		//-------------------------------------------------//
		billingCustomer= new NumberField(this.window.context.getCodeLength());
		billingContact= new TextField(32);
		invoiceByEmail= new EmailField(this,"Envío por e-mail");
		route= new NumberField(2);
		routeName= new TextField(30);
		deliveryNoteCopies= new NumberField(2,false);
		invoiceCopies= new NumberField(2,false);
		minimumInvoiceAmount= new DecimalField(9,2,false);
		minimumDrawAmount= new DecimalField(9,2,false);
		pendingDelivery= new DecimalField(9,2);
		pendingInvoicing= new DecimalField(9,2);
		pendingNotes= new DecimalField(9,2);
		creditLimitRisk= new DecimalField(9,2);
		currentRisk= new DecimalField(9,2);
		// Built around `currentRisk`; the load listener in `init()` supplies the other values it
		// uses.
		availableRisk= new RiskField(currentRisk);
		jobBreakdown= new CheckBox("Desglosar trabajos");
		materialBreakdown= new CheckBox("Desglosar material en factura");
		operatorBreakdown= new ChoiceField(true);
		orderFormatCode= new NumberField(2);
		orderFormatName= new TextField(40);
		deliveryFormatCode= new NumberField(2);
		deliveryFormatName= new TextField(40);
		invoiceFormatCode= new NumberField(2);
		invoiceFormatName= new TextField(40);
		quoteFormatCode= new NumberField(2);
		quoteFormatName= new TextField(40);
		packingFormatCode= new NumberField(2);
		packingFormatName= new TextField(40);
		//-------------------------------------------------//
		webAccessAllowed= new CheckBox("Permitir acceso");
		webPassword= new MutableValueHolder();
		webPasswordField= new PasswordField(15);
		webPriceWithTax= new CheckBox("Precios con IVA incluido");
		webPurchaseMode= new ChoiceField(false);
		//-------------------------------------------------//
		setFormName("FRM_CLIENTES");
		setAutoLoad(true);
		// Registers this panel with the window before any data work starts.
		this.window.grid= this;
		// Only these four checkboxes feed `itemStateChanged`; the other checkboxes change no other
		// field when toggled.
		deliveryNoteBreakdown.addItemListener(this);
		articleBreakdown.addItemListener(this);
		sendAddressEnabled.addItemListener(this);
		transportAddressEnabled.addItemListener(this);
		//-------------------------------------------------//
		operatorBreakdown.addOption("Desglosar categorías","C");
		operatorBreakdown.addOption("Desglosar operarios","O");
		//-------------------------------------------------//
		webAccessAllowed.addItemListener(event->{
			setFieldEnabled(webPasswordField,webAccessAllowed.isSelected());
		});
		// Any action on the access checkbox wipes the password field, so a re-enabled access
		// starts with an empty password rather than the "*" placeholder.
		webAccessAllowed.addActionListener(event->{
			webPasswordField.setObject(null);
		});
		// The empty option lets the choice show no value; `init()` still defaults it to "P"
		// because the column cannot be null.
		webPurchaseMode.addEmptyOption();
		webPurchaseMode.addOption("Cobro inmediato","C");
		webPurchaseMode.addOption("Sólo realizar pedido","P");
		//-------------------------------------------------//
		if (newRow1) init();
	}


	@Override
	public void itemStateChanged(ItemEvent event) {
		Object source= event.getSource();
		// The cast holds because only `CheckBox` instances are registered with this listener.
		boolean active= ((CheckBox)source).isSelected();
		if (deliveryNoteBreakdown == source) {
			if (!active) articleBreakdown.setSelected(true);
		} else
		if (articleBreakdown == source) {
			// Article grouping is meaningful only with article breakdown, so turning breakdown off
			// disables grouping and clears it.
			setFieldEnabled(articleGrouped,active);
			if (!active) {
				deliveryNoteBreakdown.setSelected(true);
				articleGrouped.setSelected(false);
			}
		} else
		if (sendAddressEnabled == source) {
			setFieldEnabled(sendFiscalName,active);
			setFieldEnabled(sendTradeName,active);
			setFieldEnabled(sendAddress,active);
			setFieldEnabled(sendAddress2,active);
			setFieldEnabled(sendPostalCode,active);
			setFieldEnabled(sendCity,active);
			setFieldEnabled(sendProvince,active);
			setFieldEnabled(sendCountry,active);
			setFieldEnabled(sendPhone,active);
			setFieldEnabled(sendEmail,active);
			// Unticking restores the send address from the main one. The transport address is
			// recopied too, unless it is separately specified, so the chain main → send →
			// transport stays consistent.
			if (!active) {
				sendFiscalName.setObject(fiscalName.getObject());
				sendTradeName.setObject(tradeName.getObject());
				sendAddress.setObject(address.getObject());
				sendAddress2.setObject(address2.getObject());
				sendPostalCode.setObject(postalCode.getObject());
				sendCity.setObject(city.getObject());
				sendProvince.setObject(province.getObject());
				sendCountry.setObject(country.getObject());
				sendPhone.setObject(phone.getObject());
				sendEmail.setObject(email.getObject());
				if (transportAddressEnabled.isSelected()==false) {
					copyBillingToTransport();
				}
			}
		} else
		if (transportAddressEnabled == source) {
			setFieldEnabled(transportFiscalName,active);
			setFieldEnabled(transportTradeName,active);
			setFieldEnabled(transportAddress,active);
			setFieldEnabled(transportAddress2,active);
			setFieldEnabled(transportPostalCode,active);
			setFieldEnabled(transportCity,active);
			setFieldEnabled(transportProvince,active);
			setFieldEnabled(transportCountry,active);
			setFieldEnabled(transportPhone,active);
			setFieldEnabled(transportEmail,active);
			if (!active) {
				copyBillingToTransport();
			}
		} else {
			throw new AssertionError();
		}
	}


	/**
	 * Copies the send address, not the main one, into the transport fields; callers run it after
	 * the send fields already match the main address.
	 */
	private void copyBillingToTransport() {
		transportFiscalName.setObject(sendFiscalName.getObject());
		transportTradeName.setObject(sendTradeName.getObject());
		transportAddress.setObject(sendAddress.getObject());
		transportAddress2.setObject(sendAddress2.getObject());
		transportPostalCode.setObject(sendPostalCode.getObject());
		transportCity.setObject(sendCity.getObject());
		transportProvince.setObject(sendProvince.getObject());
		transportCountry.setObject(sendCountry.getObject());
		transportPhone.setObject(sendPhone.getObject());
		transportEmail.setObject(sendEmail.getObject());
	}


	@Override
	protected void init() {
		// Base setup runs first because the code below uses inherited fields such as
		// `vatIncluded`, `paymentMethod`, `code` and `fiscalName`.
		super.init();
		// Maps `CLIENTEST` columns onto this panel's fields, keyed on `CODIGO`, which is
		// `paymentType`.
		FieldMap fieldMap=new FieldMap();
		fieldMap.add("CODIGO",paymentType);
		fieldMap.add("IVA",vatIncluded);
		fieldMap.add("REQUIV",recargoEquivalence);
		fieldMap.add("FORMAPAGO",paymentMethod);
		fieldMap.add("TARIFA",rate);
		fieldMap.add("DESCUENTO",discountType);
		fieldMap.add("ALBVALOR",deliveryNoteValued);
		fieldMap.add("ALBAGRUP",deliveryNoteGrouped);
		fieldMap.add("ALBDESGL",deliveryNoteBreakdown);
		fieldMap.add("FARTDESGL",articleBreakdown);
		fieldMap.add("FARTAGRUP",articleGrouped);
		fieldMap.add("DTOCOM",commercialDiscount);
		fieldMap.add("DTOESP",specialDiscount);
		fieldMap.add("DTOPPAG",promptPaymentDiscount);
		fieldMap.add("PGASFIN",financeCharges);
		addLabeledJoin("CODIGO",fieldMap,"CLIENTEST","Tipo");
		bindCodeLookup(paymentMethod,paymentMethodName,"FORMASPAGO","Forma de pago");
		// Copies the definitions of `PDTFACT`, `PDTSERV` and `PAGOSPDT` from the `CLIENTES` query
		// field map into its refresh map, so refreshes use the same definitions for these three
		// columns as the query.
		fieldMap=getQueryFields("CLIENTES");
		FieldMap fieldMap2= getRefreshFields("CLIENTES");
		fieldMap2.set("PDTFACT",fieldMap.get("PDTFACT"));
		fieldMap2.set("PDTSERV",fieldMap.get("PDTSERV"));
		fieldMap2.set("PAGOSPDT",fieldMap.get("PAGOSPDT"));
		TransportAgencyWindow.linkAgency(this,transportAgency,transportAgencyName,"Agencia de transporte");
		// Enlazamos con TARIFAS
		fieldMap= new FieldMap();
		fieldMap.add("CODIGO",specialRate);
		fieldMap.add("MONEDA",currency);
		addLabeledDetail("CODIGO",fieldMap,"TARIFAS","Tarifa especial");
		bindCodeLookup(portsType,portsCharge,"TPORTES","Portes");
		bindCodeLookup(route,routeName,"CLIRUTAS","Ruta");
		// Every record edited here gets `paymentType` 1, and locking keeps the user from changing
		// it.
		setFixedValue(paymentType,1);
		lockField(paymentType);
		bindCodeLookup(insurerCode,insurerName,"VENSEGUROS","Aseguradora de ventas");
		// The account lookups are bound only when the session has accounting; otherwise the
		// account fields stay unbound.
		if (Session.hasAccounting()) {
			AccountSelector.bindAccount(this,salesAccount,salesAccountName,"Cuenta de ventas");
			AccountSelector.bindAccount(this,refundAccount,refundAccountName,"Cuenta de abonos");
		}
		// Fills `pendingNotes` from `NOTAS_PDTES` by customer code; the field is disabled below,
		// so it is display-only.
		fieldMap= new FieldMap();
		fieldMap.add("CODIGO",code);
		fieldMap.add("PENDIENTE",pendingNotes);
		addJoin("CODIGO",fieldMap, "NOTAS_PDTES");
		// Cliente a facturar
		MutableValueHolder newRow2= new MutableValueHolder();
		MutableValueHolder currencyTo= new MutableValueHolder();
		ConstantValueHolder classType= new ConstantValueHolder("C");
		fieldMap= new FieldMap();
		fieldMap.add("CODIGO",billingCustomer);
		fieldMap.add("TIPO",classType);
		fieldMap.add("CFACTURAR",newRow2);
		fieldMap.add("MONEDA",currencyTo);
		addLookup("CODIGO",fieldMap,"CLIENTES");
		// Nombre del cliente a facturar desde CONTACTOS
		fieldMap= new FieldMap();
		fieldMap.add("TIPO",classType);
		fieldMap.add("CODIGO",billingCustomer);
		fieldMap.add("NOMBREF",billingContact);
		addLabeledLookup("TIPO,CODIGO",fieldMap,"CONTACTOS","Cliente a facturar");
		// Enlazamos CONTACTOS con CLIENTES
		addDetail("CODIGO",fieldMap,"CLIENTES");
		// Comprobamos que el cliente a facturar no sea
		// él mismo, que no facture a su vez a otro
		// cliente y que su moneda coincida con la
		// del cliente
		addCommitHandler(billingCustomer,()->{
			// An empty billing customer needs no checks.
			Object codeTo= billingCustomer.getObject();
			if (codeTo==null) {
				return;
			}
			if (codeTo.equals(code.getObject())) {
				throw new SQLException(
					"El cliente a facturar "+
					"no puede ser él mismo."
				);
			}
			// A non-null `CFACTURAR` on the billing customer means it bills to yet another
			// customer. For example, customer 100 cannot bill to 200 if 200 itself bills to 300.
			if (newRow2.getObject()!=null) {
				throw new SQLException(
					"El cliente a facturar "+
					billingCustomer.getObject()+
					" no es válido."
				);
			}
			if (!currencyTo.getObject().equals(super.currency.getObject())) {
				throw new SQLException(
					"La moneda del cliente debe coincidir "+
					"con la del cliente a facturar."
				);
			}
		});
		// El riesgo límite sólo se edita sin cliente a facturar
		addChangeListener(billingCustomer,()->{
			boolean enabled=billingCustomer.getObject()==null;
			if (!enabled) creditLimitRisk.setObject((Object)null);
			setFieldEnabled(creditLimitRisk,enabled);
		});
		// No se admiten valores nulos
		// en determinados campos numéricos
		setRequired(rate,"Tarifa");
		setRequired(commercialDiscount,"Descuento comercial");
		setRequired(specialDiscount,"Descuento especial");
		setRequired(promptPaymentDiscount,"Descuento pronto Pago");
		setRequired(financeCharges,"Gastos financieros");
		setRequired(deliveryNoteCopies,"Nº copias albarán");
		setRequired(invoiceCopies,"Nº copias factura");
		setRequired(minimumInvoiceAmount,"Importe mínimo factura");
		setRequired(minimumDrawAmount,"Importe mínimo giro");
		addCommitHandler(rate,()->{
			// `getInt` is checked against 1..5: 0 or 6 are rejected and 3 passes.
			int value=rate.getInt();
			if (value<1||value>5) {
				throw new SQLException(
					"La tarifa debe estar entre 1 y 5"
				);
			}
		});
		addCommitHandler(discountType,()->{
			// Unlike the rate, the discount type may be left empty; only a present value must lie
			// in 1..5.
			Integer value=(Integer)discountType.getObject();
			if (value!=null&&(value<1||value>5)) {
				throw new SQLException(
					"El tipo de descuento debe estar entre 1 y 5"
				);
			}
		});
		addCommitHandler(specialRate,()->{
			// `currency` is null when no special rate is set or found, and then the check passes.
			Integer value=(Integer)currency.getObject();
			if (value!=null&&!value.equals(super.currency.getObject())) {
				throw new SQLException(
					"La moneda del cliente no coincide "+
					"con la de la tarifa especial."
				);
			}
		});
		setDefault(deliveryNoteCopies,0);
		setDefault(invoiceCopies,0);
		setDefault(minimumInvoiceAmount,Numbers.ZERO);
		setDefault(minimumDrawAmount,Numbers.ZERO);
		setDefault(pendingDelivery,Numbers.ZERO);
		setDefault(pendingInvoicing,Numbers.ZERO);
		setDefault(pendingNotes,Numbers.ZERO);
		setDefault(autoInvoice,true);
		setDefault(jobBreakdown,true);
		setDefault(materialBreakdown,true);
		// Article grouping starts disabled to match article breakdown being off; the three pending
		// totals are never editable.
		setFieldEnabled(articleGrouped,false);
		setFieldEnabled(pendingDelivery,false);
		setFieldEnabled(pendingInvoicing,false);
		setFieldEnabled(pendingNotes,false);
		addLoadListener(()->{
			// Disponible
			availableRisk.update(
				creditLimitRisk,
				paymentsPending,
				pendingDelivery,
				pendingInvoicing
			);
			// Casillas activables
			sendAddressEnabled.setSelected(
				!ObjectEquality.isEqual(fiscalName.getObject(),sendFiscalName.getObject())||
				!ObjectEquality.isEqual(tradeName.getObject(),sendTradeName.getObject())||
				!ObjectEquality.isEqual(address.getObject(),sendAddress.getObject())||
				!ObjectEquality.isEqual(address2.getObject(),sendAddress2.getObject())||
				!ObjectEquality.isEqual(postalCode.getObject(),sendPostalCode.getObject())||
				!ObjectEquality.isEqual(city.getObject(),sendCity.getObject())||
				!ObjectEquality.isEqual(province.getObject(),sendProvince.getObject())||
				!ObjectEquality.isEqual(country.getObject(),sendCountry.getObject())||
				!ObjectEquality.isEqual(phone.getObject(),sendPhone.getObject())||
				!ObjectEquality.isEqual(email.getObject(),sendEmail.getObject())
			);
			transportAddressEnabled.setSelected(
				!ObjectEquality.isEqual(sendFiscalName.getObject(),transportFiscalName.getObject())||
				!ObjectEquality.isEqual(sendTradeName.getObject(),transportTradeName.getObject())||
				!ObjectEquality.isEqual(sendAddress.getObject(),transportAddress.getObject())||
				!ObjectEquality.isEqual(sendAddress2.getObject(),transportAddress2.getObject())||
				!ObjectEquality.isEqual(sendPostalCode.getObject(),transportPostalCode.getObject())||
				!ObjectEquality.isEqual(sendCity.getObject(),transportCity.getObject())||
				!ObjectEquality.isEqual(sendProvince.getObject(),transportProvince.getObject())||
				!ObjectEquality.isEqual(sendCountry.getObject(),transportCountry.getObject())||
				!ObjectEquality.isEqual(sendPhone.getObject(),transportPhone.getObject())||
				!ObjectEquality.isEqual(sendEmail.getObject(),transportEmail.getObject())
			);
		});
		// A new record, which no load reaches, starts with both boxes unticked, as a new window.
		setDefault(sendAddressEnabled,false);
		setDefault(transportAddressEnabled,false);
		// One binding per address component keeps main, send and transport in step at commit time
		// and disables the send and transport copies.
		bindAddressFields(fiscalName,sendFiscalName,transportFiscalName);
		bindAddressFields(tradeName,sendTradeName,transportTradeName);
		bindAddressFields(address,sendAddress,transportAddress);
		bindAddressFields(address2,sendAddress2,transportAddress2);
		bindAddressFields(postalCode,sendPostalCode,transportPostalCode);
		bindAddressFields(city,sendCity,transportCity);
		bindAddressFields(province,sendProvince,transportProvince);
		bindAddressFields(country,sendCountry,transportCountry);
		bindAddressFields(phone,sendPhone,transportPhone);
		bindAddressFields(email,sendEmail,transportEmail);
		// Nombres fiscales de las direcciones
		setRequired(sendFiscalName,"Nombre fiscal de la dirección de envío");
		setRequired(transportFiscalName,"Nombre fiscal de la dirección de transporte");
		bindCodeLookup(
			orderFormatCode,
			orderFormatName,
			"FORVENPED",
			"Formato de pedidos"
		);
		bindCodeLookup(
			deliveryFormatCode,
			deliveryFormatName,
			"FORVENALB",
			"Formato de albaranes"
		);
		bindCodeLookup(
			invoiceFormatCode,
			invoiceFormatName,
			"FORVENFAC",
			"Formato de facturas"
		);
		bindCodeLookup(
			quoteFormatCode,
			quoteFormatName,
			"FORPRESUP",
			"Formato de presupuestos"
		);
		bindCodeLookup(
			packingFormatCode,
			packingFormatName,
			"FORVENALBPACK",
			"Formato de packing list"
		);
		// Tienda web
		fieldMap=new FieldMap();
		fieldMap.add("CODIGO",code);
		fieldMap.add("WEBPASS",webPassword);
		addLookup("CODIGO",fieldMap,"CLIENTES");
		// The password field starts empty and disabled until web access is ticked; the access
		// checkbox itself stays enabled.
		setDefault(webPasswordField,"");
		setFieldEnabled(webPasswordField,false);
		setDefault(webAccessAllowed,false);
		setFieldEnabled(webAccessAllowed,true);
		// WEBCOMPRA is NOT NULL: new clients only place orders, as the step that added it set.
		setDefault(webPurchaseMode,"P");
	}


	@Override
	protected void configureDefaults() {
	}


	@Override
	protected void mapFields(FieldMap map) {
		super.mapFields(map);
		map.add("CUVENTAS",salesAccount);
		map.add("CUABONOS",refundAccount);
		map.add("TIPOG",paymentType);
		map.add("TARIFA",rate);
		map.add("DESCUENTO",discountType);
		map.add("TARIFACLI",specialRate);
		map.add("ALBVALOR",deliveryNoteValued);
		map.add("ALBAGRUP",deliveryNoteGrouped);
		map.add("ALBDESGL",deliveryNoteBreakdown);
		map.add("FARTDESGL",articleBreakdown);
		map.add("FARTAGRUP",articleGrouped);
		map.add("FACAUTO",autoInvoice);
		map.add("DTOCOM",commercialDiscount);
		map.add("DTOESP",specialDiscount);
		map.add("DTOPPAG",promptPaymentDiscount);
		map.add("PGASFIN",financeCharges);
		map.add("PROVEEDOR",supplierCode);
		map.add("CODIGOEAN",eanCode);
		map.add("SEGUROCOD",insurerCode);
		map.add("SEGUROCLI",insuredCode);
		map.add("ATRANSPORTE",transportAgency);
		map.add("TPORTES",portsType);
		map.add("ENOMBREF",sendFiscalName);
		map.add("ENOMBREC",sendTradeName);
		map.add("EDOMICILIO",sendAddress);
		map.add("EDOMICILIO2",sendAddress2);
		map.add("ECPOSTAL",sendPostalCode);
		map.add("EPOBLACION",sendCity);
		map.add("EPROVINCIA",sendProvince);
		map.add("EPAIS",sendCountry);
		map.add("ETELEFONO",sendPhone);
		map.add("EEMAIL",sendEmail);
		map.add("TNOMBREF",transportFiscalName);
		map.add("TNOMBREC",transportTradeName);
		map.add("TDOMICILIO",transportAddress);
		map.add("TDOMICILIO2",transportAddress2);
		map.add("TCPOSTAL",transportPostalCode);
		map.add("TPOBLACION",transportCity);
		map.add("TPROVINCIA",transportProvince);
		map.add("TPAIS",transportCountry);
		map.add("TTELEFONO",transportPhone);
		map.add("TEMAIL",transportEmail);
		map.add("TOBSERV",transportNotes);
		map.add("CFACTURAR",billingCustomer);
		map.add("FACMAIL",invoiceByEmail);
		map.add("RUTA",route);
		map.add("NCOPIASA",deliveryNoteCopies);
		map.add("NCOPIASF",invoiceCopies);
		map.add("IMPORTEMINF",minimumInvoiceAmount);
		map.add("IMPORTEMING",minimumDrawAmount);
		map.add("PDTSERV",pendingDelivery);
		map.add("PDTFACT",pendingInvoicing);
		map.add("RLIMITE",creditLimitRisk);
		map.add("BLOQUEADO",blocked);
		map.add("TRADESGL",jobBreakdown);
		map.add("MATDESGL",materialBreakdown);
		map.add("MOBDESGL",operatorBreakdown);
		map.add("FORVENPED",orderFormatCode);
		map.add("FORVENALB",deliveryFormatCode);
		map.add("FORVENFAC",invoiceFormatCode);
		map.add("FORPRESUP",quoteFormatCode);
		map.add("FORVENALBPACK",packingFormatCode);
		// The web shop columns are mapped even when the web shop panel is not shown, so their
		// defaults still reach the record.
		map.add("WEBIVAINCL",webPriceWithTax);
		map.add("WEBCOMPRA",webPurchaseMode);
	}


	// Copia el dato principal a las direcciones de envío y transporte no especificadas
	private void bindAddressFields(ObjectHolder main, ObjectHolder send, ObjectHolder transport) {
		addCommitHandler(main,()->{
			if (sendAddressEnabled.isSelected()==false) {
				send.setObject(main.getObject());
				if (transportAddressEnabled.isSelected()==false) {
					transport.setObject(main.getObject());
				}
			}
		});
		addCommitHandler(send,()->{
			if (transportAddressEnabled.isSelected()==false) {
				transport.setObject(send.getObject());
			}
		});
		setFieldEnabled((JComponent)send,false);
		setFieldEnabled((JComponent)transport,false);
	}


	@Override
	protected void buildTabs() {
		FormUtils.setNextFocus(lastGeneralField,new JComponent[]{vatIncluded});
		tabs.addTab("General",buildGeneralPanel());
		tabs.addTab("Económico",buildEconomicPanel(false));
		tabs.addTab("Otros",buildSecondaryTabs());
		tabs.addTab("Gestión",buildTaxPanel());
		addExtraTabs(tabs);
		tabs.addTab("Seguim.",window.detailPanel.createSummaryPanel());
		tabs.addTab("Observ.",notes);
		final JPanel newRow2=new JPanel(new BorderLayout());
		newRow2.add(buildHeader(),BorderLayout.NORTH);
		newRow2.add(tabs,BorderLayout.CENTER);
		getContentPanel().add(newRow2);
		FormUtils.setNextFocus(lastOtherField,new JComponent[]{deliveryNoteValued});
		FormUtils.setFocusChain(invoiceByEmail,creditLimitRisk,commercialDiscount);
		FormUtils.setNextFocus(creditLimitRisk,new JComponent[]{commercialDiscount});
	}


	/**
	 * Empty hook; an override adds tabs at the point `buildTabs` calls it.
	 */
	protected void addExtraTabs(TabbedPane tabbedPane) {
	}


	@Override
	protected JComponent buildHeader() {
		FormPanel2 formPanel= new FormPanel2();
		formPanel.setBorder(new FormBorder());
		formPanel.addFieldWithText("Código:",code,"  Tipo:");
		FormUtils.setNextFocus(code,new JComponent[]{fiscalName});
		formPanel.addField(paymentType);
		if (accountField!=null&&Session.hasAccounting()) {
			formPanel.addText("  Cuenta:");
			formPanel.addField(accountField);
		}
		formPanel.addRow("Nombre fiscal:",fiscalName);
		formPanel.addRow("''  Comercial:",tradeName);
		FormUtils.setNextFocus(tradeName,new JComponent[]{firstGeneralField});
		return formPanel;
	}


	/**
	 * Builds the management tab as its own tabbed pane of billing, extra data, series, addresses
	 * and other settings. The web shop block is included only when the source options report a web
	 * shop.
	 */
	protected TabbedPane buildTaxPanel() {
		FormPanel2 newRow5= new FormPanel2();
		newRow5.setBorder(new FormBorder());
		newRow5.addFullRow(deliveryNoteValued);
		newRow5.addFullRow(deliveryNoteGrouped);
		newRow5.addFullRow(deliveryNoteBreakdown);
		newRow5.addFullRow(articleBreakdown);
		newRow5.addFullRow(articleGrouped);
		newRow5.addFullRow(autoInvoice);
		FormPanel2 newRow6= new FormPanel2();
		newRow6.setBorder(new FormBorder());
		newRow6.addRow("Imp. mínimo factura:",minimumInvoiceAmount);
		newRow6.addRow("Importe mínimo giro:",minimumDrawAmount);
		newRow6.addFieldWithText("Gastos financieros:",financeCharges,"%");
		newRow6.addFieldWithText("Nº copias albarán:",deliveryNoteCopies," Factura:");
		newRow6.addField(invoiceCopies);
		FormPanel2 newRow4= new FormPanel2();
		newRow4.setBorder(new FormBorder());
		newRow4.addFieldPair("Cliente a facturar:",billingCustomer,billingContact);
		newRow4.addRow("Envío por e-mail:",invoiceByEmail);
		FormPanel2 newRow8= new FormPanel2();
		newRow8.setBorder(new FormBorder());
		newRow8.addLeadingRow("Pagos pdtes:",paymentsPending);
		newRow8.addRow("   Riesgo actual:",currentRisk);
		newRow8.addLeadingRow("Pdte. de servir:",pendingDelivery);
		newRow8.addRow("   Riesgo límite:",creditLimitRisk);
		newRow8.addLeadingRow("Pdte. de facturar:",pendingInvoicing);
		newRow8.addRow("   R. disponible:",availableRisk);
		newRow8.addLeadingRow("Notas pendientes:",pendingNotes);
		FormPanel2 newRow9= new FormPanel2();
		newRow9.setBorder(new FormBorder());
		newRow9.addFieldWithText("Dto. comercial:",commercialDiscount,"%");
		newRow9.addFieldWithText("Especial:",specialDiscount,"%");
		newRow9.addFieldWithText("Pronto pago:",promptPaymentDiscount,"%");
		newRow9.addSpace(2);
		newRow9.addSpanningField(blocked,2,FormPanel2.RIGHT);
		FormPanel2 newRow10= new FormPanel2(FormPanel2.COMPACT);
		newRow10.setBorder(new FormBorder());
		newRow10.addRow("Nº proveedor:",supplierCode);
		newRow10.addRow("Código EAN:",eanCode);
		newRow10.addRow("Tarifa:",rate);
		newRow10.addText(" Tipo descuento:");
		newRow10.addField(discountType);
		newRow10.addRow("Tarifa especial:",specialRate);
		FormPanel2 newRow3= new FormPanel2();
		newRow3.setBorder(new FormBorder());
		newRow3.addRow("",sendAddressEnabled);
		newRow3.addRow("Nombre fiscal:",sendFiscalName);
		newRow3.addRow("''  Comercial:",sendTradeName);
		newRow3.addRow("Domicilio:",sendAddress);
		newRow3.addRow("'' :",sendAddress2);
		newRow3.addRow("Código postal:",sendPostalCode);
		newRow3.addRow("Población:",sendCity);
		newRow3.addRow("Provincia:",sendProvince);
		newRow3.addRow("País:",sendCountry);
		newRow3.addRow("Teléfono:",sendPhone);
		newRow3.addRow("e-mail:",sendEmail);
		FormPanel2 newRow1= new FormPanel2();
		newRow1.setBorder(new FormBorder());
		newRow1.addRow("",transportAddressEnabled);
		newRow1.addRow("Nombre fiscal:",transportFiscalName);
		newRow1.addRow("''  Comercial:",transportTradeName);
		newRow1.addRow("Domicilio:",transportAddress);
		newRow1.addRow("'' :",transportAddress2);
		newRow1.addRow("Código postal:",transportPostalCode);
		newRow1.addRow("Población:",transportCity);
		newRow1.addRow("Provincia:",transportProvince);
		newRow1.addRow("País:",transportCountry);
		newRow1.addRow("Teléfono:",transportPhone);
		newRow1.addRow("e-mail:",transportEmail);
		TabbedPane tabbedPane1= new TabbedPane();
		tabbedPane1.addTab("Envío",newRow3);
		tabbedPane1.addTab("Transporte",newRow1);
		tabbedPane1.addTab("Observ. transporte",transportNotes);
		FormPanel2 panel13= new FormPanel2();
		panel13.setBorder(new FormBorder());
		panel13.addFieldPair("Aseguradora:",insurerCode,insurerName);
		panel13.addRow("Código '' :",insuredCode);
		panel13.addSpace(2);
		panel13.addRow("",assignCollections);
		panel13.addFieldPair("Representante:",representativeCode,representativeName);
		panel13.addFieldPair("Ruta:",route,routeName);
		panel13.addFieldPair("A. transporte:",transportAgency,transportAgencyName);
		panel13.addFieldPair("Portes:",portsType,portsCharge);
		panel13.addIcon(AppIcons.DETAILS);
		// Registers `portsType` with the window.
		window.registerFields(
			new JComponent[] {
				portsType
			}
		);
		SplitPanel splitPane1= new SplitPanel(false);
		splitPane1.add(newRow5);
		splitPane1.add(newRow6,1);
		SplitPanel splitPane4= new SplitPanel(true);
		splitPane4.add(splitPane1);
		splitPane4.add(newRow4);
		splitPane4.add(newRow8,1);
		JPanel panel9= new JPanel(new BorderLayout());
		panel9.add(newRow9,BorderLayout.WEST);
		panel9.add(newRow10,BorderLayout.CENTER);
		JPanel panel4= new JPanel(new BorderLayout());
		panel4.add(panel9,BorderLayout.NORTH);
		panel4.add(panel13,BorderLayout.CENTER);
		FormPanel2 panel7= new FormPanel2();
		panel7.addFullRow(jobBreakdown);
		panel7.addFullRow(materialBreakdown);
		panel7.addText("  ");
		JPanel panel6= new JPanel(new BorderLayout());
		panel6.setBorder(new FormBorder("Trabajos"));
		panel6.add(panel7,BorderLayout.WEST);
		panel6.add(operatorBreakdown,BorderLayout.CENTER);
		FormPanel2 panel8= new FormPanel2();
		panel8.setBorder(new FormBorder("Formatos"));
		panel8.addFieldPair("Pedidos:",orderFormatCode,orderFormatName);
		panel8.addFieldPair("Albaranes:",deliveryFormatCode,deliveryFormatName);
		panel8.addFieldPair("Facturas:",invoiceFormatCode,invoiceFormatName);
		panel8.addFieldPair("Presupuestos:",quoteFormatCode,quoteFormatName);
		panel8.addFieldPair("Packing list:",packingFormatCode,packingFormatName);
		SplitPanel splitPane3= new SplitPanel(true);
		splitPane3.add(panel6);
		// Without a web shop the formats panel is added with the argument 1 that the web shop
		// panel otherwise receives.
		if (window.source.getOptions().hasWebShop()) {
			FormPanel2 panel11= new FormPanel2();
			panel11.setBorder(new FormBorder());
			panel11.addFieldWithText("Tienda web - Contraseña:",webPasswordField," ");
			panel11.addField(webAccessAllowed);
			panel11.addRow("Confirmación de compra:",webPurchaseMode);
			panel11.addRow("",webPriceWithTax);
			splitPane3.add(panel8);
			splitPane3.add(panel11,1);
		} else {
			splitPane3.add(panel8,1);
		}
		TabbedPane tabbedPane2= new TabbedPane();
		tabbedPane2.addTab("Facturación",splitPane4);
		tabbedPane2.addTab("+Datos",panel4);
		tabbedPane2.addTab("Series",window.seriesPanel.buildPanel());
		tabbedPane2.addTab("Direcciones",tabbedPane1);
		tabbedPane2.addTab("Otros",splitPane3);
		// The nested tabs are registered and made persistent.
		registerTabs(tabbedPane2);
		setTabsPersistent(tabbedPane2,true);
		return tabbedPane2;
	}


	@Override
	protected FormPanel buildWithholdingPanel() {
		FormPanel formPanel=super.buildWithholdingPanel();
		formPanel.addTitleRow("Ventas:");
		formPanel.addLeadingField(salesAccount);
		formPanel.addField(salesAccountName);
		formPanel.endRow();
		formPanel.addTitleRow("Abonos:");
		formPanel.addLeadingField(refundAccount);
		formPanel.addField(refundAccountName);
		formPanel.endRow();
		return formPanel;
	}


	@Override
	public void loadWebPassword() {
		Object password=webPassword.getObject();
		webAccessAllowed.setSelected(password!=null);
		webPasswordOriginal=password!=null?"*":null;
		webPasswordField.setObject(webPasswordOriginal);
	}


	@Override
	public boolean checkUnsavedChanges() {
		boolean passwordChanged=
			!ObjectEquality.isEqual(
				getWebPassword(),
				webPasswordOriginal
			);
		// A password edit alone counts as unsaved even when `isModified()` is false, because the
		// password is not a mapped column.
		if (!isViewOnly()&&(isModified()||passwordChanged)) {
			StringBuilder message=new StringBuilder();
			if (isModified()&&passwordChanged) {
				message.append("Ha realizado cambios en los datos y ha ");
				message.append("modificado la contraseña para la tienda web.\n");
			} else
			if (isModified()) {
				message.append("Ha realizado cambios en los datos.\n");
			} else {
				assert passwordChanged;
				message.append("Ha modificado la contraseña para la tienda web.\n");
			}
			message.append("¿Desea guardar estos cambios?");
			return Dialogs.confirm(
				getDesktop(),
				getFormTitle(),
				message.toString(),
				"Sí",
				"No",
				Dialogs.QUESTION
			);
		}
		return true;
	}


	@Override
	@SneakyThrows
	public void save() throws
		ValidationException,
		EOFException,
		FileNotFoundException,
		InterruptedIOException,
		UnsupportedEncodingException,
		SocketException
	{
		Object currentPassword=getWebPassword();
		if (!ObjectEquality.isEqual(currentPassword,webPasswordOriginal)) {
			setColumnValue("WEBPASS",currentPassword);
		}
		super.save();
		// The baseline moves only after `super.save()` returns, so a failed save still reports the
		// password as changed.
		webPasswordOriginal=currentPassword;
	}


	/**
	 * Returns null whenever web access is unticked, whatever the field holds.
	 */
	private Object getWebPassword() {
		return webAccessAllowed.isSelected()?
			webPasswordField.getPasswordValue():null;
	}


	@Override
	public void openMenu() throws
		EOFException,
		FileNotFoundException,
		InterruptedIOException,
		UnsupportedEncodingException,
		SocketException,
		SQLException
	{
		if (isRecordEmpty()||isViewOnly()) return;
		if (clientMenu==null) {
			clientMenu=new PopupMenu(
				getDesktop(),
				window.getTitle()+" - Menú"
			);
			fillMenu(clientMenu);
		}
		runMenuOption(clientMenu.select());
	}


	/**
	 * Options are matched by their label text, so these strings must equal those in `fillMenu`; a
	 * dismissed menu gives null.
	 */
	protected void runMenuOption(Object option) throws
		EOFException,
		FileNotFoundException,
		InterruptedIOException,
		UnsupportedEncodingException,
		SocketException,
		SQLException
	{
		if ("Consumo de artículos por cliente".equals(option)) {
			showConsumptionReport();
		} else
		if ("Consulta de clientes".equals(option)) {
			showCustomerQuery();
		} else
		if ("Tarifa especial".equals(option)) {
			openSpecialRate();
		} else
		if ("Duplicar cliente".equals(option)) {
			duplicateCustomer();
		} else {
			assert option==null;
		}
	}


	/**
	 * An override can add items; `runMenuOption` must then handle their labels.
	 */
	protected void fillMenu(PopupMenu menu) {
		menu.addItem("Consumo de artículos por cliente");
		menu.addItem("Consulta de clientes");
		menu.addItem("Tarifa especial");
		menu.addItem("Duplicar cliente");
	}


	private void showConsumptionReport() throws
		EOFException,
		FileNotFoundException,
		InterruptedIOException,
		UnsupportedEncodingException,
		SocketException,
		SQLException 
	{
		// Opens the consumption report and filters it on this customer's code and fiscal name.
		ReportBase report=getDesktop().openReport(
			"ClientesConsumo"
		);
		FieldMap filter=report.getFilterForm()
			.getFilter();
		report.getFilterForm().clear();
		filter.add("CLIENTE",code.getObject());
		filter.add("S.NOMBRE",fiscalName.getObject());
		report.applyFilter(filter);
	}


	/**
	 * Opens the customer query form positioned on this customer's code.
	 */
	private void showCustomerQuery() {
		FieldMap fieldMap=new FieldMap("CODIGO");
		fieldMap.add("CODIGO",code.getObject());
		getDesktop().openForm("ClientesConsulta",fieldMap);
	}


	protected void openSpecialRate() throws
		EOFException,
		FileNotFoundException,
		InterruptedIOException,
		UnsupportedEncodingException,
		SocketException,
		SQLException 
	{
		// This local `code` shadows the inherited `code` field; it holds the special rate code or
		// null.
		String code= specialRate.getString();
		if (code==null) {
			// When no special rate exists, the user may create one. `confirmRecord` then runs
			// whether or not one was created, and `releaseRecord` runs even if creation or
			// confirmation throws.
			try {
				code= createSpecialRate();
				// Se confirma el registro y se libera al terminar
				confirmRecord();
			} finally {
				releaseRecord();
			}
		}
		// Null here means the user declined creation, so no form opens.
		if (code!=null) {
			FieldMap fieldMap= new FieldMap("CODIGO");
			fieldMap.add("CODIGO",code);
			getDesktop().openForm("TARIFAS",fieldMap);
		}
	}


	private String createSpecialRate() throws
		EOFException,
		FileNotFoundException,
		InterruptedIOException,
		UnsupportedEncodingException,
		SocketException,
		SQLException
	{
		// The new rate reuses the customer's code as its own code.
		String codeTo=code.getObject().toString();
		boolean accepted=Dialogs.confirm(
			this.getDesktop(),
			window.getTitle(),
			"El cliente "+
			codeTo+" no tiene una tarifa especial.\n\n"+
			"¿Desea crear una tarifa especial para este cliente?",
			"Sí",
			"No",
			Dialogs.QUESTION
		);
		// A refusal creates nothing and returns null.
		if (!accepted) return null;
		// The insert runs in its own transaction; any SQLException from it, not only a duplicate
		// key, is reported as "a special rate already exists with this code" and keeps the
		// original error as its cause.
		runInTransaction(()->{
			try (
			 PreparedStatement statement=getConnection().prepareStatement(
					"INSERT INTO TARIFAS (CODIGO,NOMBRE,MONEDA) VALUES (?,?,?)"
				)
			) {
				String name=this.fiscalName.getString();
				// The rate name is cut to 30 characters: a 45-character fiscal name keeps its
				// first 30.
				if (name.length()>30) {
					name=name.substring(0,30);
				}
				statement.setObject(1,codeTo);
				statement.setObject(2,name);
				statement.setObject(3,super.currency.getObject());
				statement.executeUpdate();
			} catch (SQLException ex) {
				SQLException nex=new SQLException(
					"Ya existe una tarifa especial con "+
					"el código "+codeTo+".",
					ex
				);
				// Copying the stack trace makes the replacement exception point at where the
				// insert failed.
				nex.setStackTrace(ex.getStackTrace());
				throw nex;
			}
		});
		// The new code is put into `specialRate` and the record refreshed; the caller's
		// `confirmRecord` then saves it.
		specialRate.setObject(codeTo);
		refreshRecord();
		return codeTo;
	}


	/**
	 * One duplicate dialog is built per panel and reopened on later requests.
	 */
	private void duplicateCustomer() {
		if (branchForm==null) {
			branchForm=new ClientDuplicateDialog(
				window
			);
		}
		branchForm.open();
	}


}
