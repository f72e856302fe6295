/*
 * Edits sales delivery notes keyed by year, series and number. It maps each column of the note to
 * a screen field and binds lookup tables for the series, VAT scheme, customer, billing customer,
 * representative, zone manager, route and till. It then lays the fields out in tabs. When built
 * with buildNow, construction runs mapFields, then setupPanels, then initBindings; buildTabs lays
 * out the screen separately. Once a note carries an invoice year, save refuses any edit outside a
 * fixed list of columns. The action menu dispatches on item labels, and several actions reuse
 * dialogs cached on the shared DeliveryNoteMaster context.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JPanel;

import data.jdbc.ConnectionHolder;
import lib.util.ChainedValueHolder;
import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

import lombok.SneakyThrows;

/**
 * Formulario de albaranes de venta.
 */
public class SalesDeliveryNoteForm2 extends PurchaseForm {

    /**
     * Year, series and number form the record key (ANYO, SERIE, NUMERO). The same three values key
     * the DELETE, the signature UPDATE and the till lookup.
     */
    protected TextField year = new NumberField(4);
    protected TextField series = new TextField(2);
    protected TextField number = new NumberField(6);
    /**
     * Receives the customer's FORVENALB column through the CLIENTES binding.
     */
    ObjectHolder defaultDeliveryNoteFlag = new MutableValueHolder();
    /**
     * Despite its name, this holds the NOMBRE column of the VENSERIES row for the chosen series,
     * not a column from CLIENTES.
     */
    ObjectHolder customerName = new MutableValueHolder();
    ObjectHolder customerWarehouse = new MutableValueHolder();
    ObjectHolder customerFormat = new MutableValueHolder();
    /**
     * Filled from the series' NOFACTURAR column. It is used as the default for noInvoiceCheck, so
     * each series sets whether new notes start as not to be invoiced.
     */
    private ObjectHolder noInvoiceDefault = new MutableValueHolder();
    ObjectHolder cashPaymentFlag = new MutableValueHolder();
    /**
     * Filled from the series' IVASERIE column. It is then the key of the IVASREP binding, which
     * fills invoiceType, vatExempt and the tabFields array.
     */
    private ObjectHolder vatSeries = new MutableValueHolder();
    ObjectHolder invoiceType = new MutableValueHolder();
    protected ObjectHolder vatExempt = new MutableValueHolder();
    protected TextField reference = new TextField(30);
    /**
     * The four invoice fields are read-only on screen. They are filled from VENFACTURAS or by
     * invoiceDelivery. A non-null invoiceYear is what marks a note as invoiced for save and for
     * the action menu.
     */
    protected TextField invoiceYear = new NumberField(4);
    protected TextField invoiceSeries = new TextField(2);
    protected TextField invoiceNumber = new NumberField(6);
    protected TextField invoiceDate = new DateField();
    /**
     * Mapped to FECHAPACK but always disabled, so the user cannot type a packing date here.
     */
    protected TextField packingDate = new DateField();
    protected TextField transportAgency;
    protected TextField transportAgencyName;
    protected TextField packageCount;
    protected TextField weight;
    protected TextField volume;
    protected TextField route;
    protected TextField routeName;
    /**
     * Till warehouse, number and date come only from the CAJASALB lookup keyed by this note, and
     * default to null.
     */
    protected TextField tpvWarehouse;
    protected TextField tpvNumber;
    protected TextField tpvDate;
    protected TextField salesRep;
    protected TextField salesRepName;
    protected TextField commission;
    protected TextField zoneManager;
    protected TextField zoneManagerName;
    protected TextField zoneManagerCommission;
    /**
     * Rate type, discount type and special rate are mapped to TARIFA, DESCUENTO and TARIFACLI but
     * disabled in setupPanels, so they are shown and never typed.
     */
    private TextField rateType;
    private TextField discount;
    private TextField customerRate;
    // Tarifa, descuento y cliente a facturar de la ficha del cliente.
    private MutableValueHolder rateTypeField;
    /**
     * Receives the customer's DESCUENTO column. This is a separate holder from the on-screen
     * discount field.
     */
    private MutableValueHolder discountField;
    /**
     * Receives the CFACTURAR column of the customer. configureClientFields uses it as the key for
     * the billing customer's CLIENTES and CLIVENSER rows.
     */
    private MutableValueHolder billingCustomerField;
    /**
     * Has no column of its own. Its ticked state is derived in updateCheckboxes from whether a
     * ship fiscal name is stored, and toggling it enables or clears the ship address fields.
     */
    protected CheckBox shipAddressEnabled;
    protected TextField shipFiscalName;
    protected TextField shipTradeName;
    protected TextField shipAddress;
    protected TextField shipAddress2;
    protected TextField shipZip;
    protected TextField shipCity;
    protected TextField shipProvince;
    protected TextField shipCountry;
    protected TextField shipPhone;
    protected TextField shipEmail;
    protected CheckBox transportAddressEnabled;
    protected TextField transportFiscalName;
    protected TextField transportTradeName;
    protected TextField transportAddress;
    protected TextField transportAddress2;
    protected TextField transportZip;
    protected TextField transportCity;
    protected TextField transportProvince;
    protected TextField transportCountry;
    protected TextField transportPhone;
    protected TextField transportEmail;
    private SignatureBox signature;
    /**
     * Mapped to NOFACTURAR. When ticked, the "Facturar el albarán" menu item is disabled.
     */
    protected CheckBox noInvoiceCheck;

    /**
     * The four pending or risk holders are filled by configureClientFields from the billing
     * customer's row. They are among the values passed to recalculateWithTax.
     */
    protected MutableValueHolder pendingPayments;
    protected MutableValueHolder pendingService;
    protected MutableValueHolder pendingInvoice;
    protected MutableValueHolder riskLimit;

    /**
     * Tabs are added in buildTabs in a fixed order. The ship address tab is index 2 and the
     * transport address tab is index 3, the indexes toggled by the update methods.
     */
    protected TabbedPane tabbedPane;
    /**
     * Receive the customer's ALBVALOR and NCOPIASA columns.
     */
    MutableValueHolder deliveryNoteValue;
    MutableValueHolder copiesCount;
    private TextAreaPanel transportNotes;
    /**
     * Created on first use in showActionMenu, then reused with its enabled states refreshed on
     * each call.
     */
    private PopupMenu actionMenu;

    /**
     * Shared master of the module. It supplies session, params, models and the cached dialogs that
     * several actions create once and reuse.
     */
    final DeliveryNoteMaster context;

    /**
     * Constructor principal.
     *
     * @param form formulario maestro del módulo
     * @param buildNow indica si debe construirse inmediatamente
     */
    protected SalesDeliveryNoteForm2(DeliveryNoteMaster form, boolean buildNow) {
        // The 16 and true are passed to PurchaseForm as they stand; the title doubles as the
        // window caption.
        super(form, "Ventas - Albaranes", 16, true);

        this.context = form;

        // Code widths for agency, representative and zone manager come from the session's
        // configured code length, so they follow the installation's setting rather than a fixed
        // size.
        this.transportAgency = new NumberField(form.session.getCodeLength());
        this.transportAgencyName = new TextField(39);
        this.packageCount = new NumberField(4, false);
        this.weight = new DecimalField(9, 3, false);
        this.volume = new TextField(15);
        this.route = new NumberField(2);
        this.routeName = new TextField(30);
        this.tpvWarehouse = new NumberField(4);
        this.tpvNumber = new NumberField(2);
        this.tpvDate = new DateField();
        this.salesRep = new NumberField(form.session.getCodeLength());
        this.salesRepName = new TextField(31);
        this.commission = new DecimalField(4, 2, false);
        this.zoneManager = new NumberField(form.session.getCodeLength());
        this.zoneManagerName = new TextField(31);
        this.zoneManagerCommission = new DecimalField(4, 2, false);
        this.rateType = new NumberField(1);
        this.discount = new NumberField(1);
        this.customerRate = new TextField(10);
        this.shipAddressEnabled = new CheckBox("Especificar dirección de envío");
        this.shipFiscalName = new TextField(40);
        this.shipTradeName = new TextField(40);
        this.shipAddress = new TextField(40);
        this.shipAddress2 = new TextField(40);
        this.shipZip = new TextField(8, true);
        this.shipCity = new TextField(40);
        this.shipProvince = new TextField(40);
        this.shipCountry = new TextField(40);
        this.shipPhone = new TextField(15);
        this.shipEmail = new EmailField(this, "e-mail");
        this.transportAddressEnabled = new CheckBox("Especificar dirección de trasporte");
        this.transportFiscalName = new TextField(40);
        this.transportTradeName = new TextField(40);
        this.transportAddress = new TextField(40);
        this.transportAddress2 = new TextField(40);
        this.transportZip = new TextField(8, true);
        this.transportCity = new TextField(40);
        this.transportProvince = new TextField(40);
        this.transportCountry = new TextField(40);
        this.transportPhone = new TextField(15);
        this.transportEmail = new EmailField(this, "e-mail");
        this.signature = new SignatureBox();
        this.noInvoiceCheck = new CheckBox("No facturar");
        this.pendingPayments = new MutableValueHolder();
        this.pendingService = new MutableValueHolder();
        this.pendingInvoice = new MutableValueHolder();
        this.riskLimit = new MutableValueHolder();
        this.tabbedPane = new TabbedPane();
        this.deliveryNoteValue = new MutableValueHolder();
        this.copiesCount = new MutableValueHolder();
        this.transportNotes = new TextAreaPanel();

        setFormCode("FRM_VENALBARANES");
        setBuffered(true);

        this.rateTypeField = new MutableValueHolder();
        this.discountField = new MutableValueHolder();
        this.billingCustomerField = new MutableValueHolder();

        // With buildNow false nothing is mapped or bound until a caller runs initialize. This lets
        // a subclass finish its own construction first.
        if (buildNow) {
            initialize();
        }
    }

    /**
     * Inicializa los campos, paneles y enlaces del formulario.
     */
    protected void initialize() {
        // The order matters. Column mapping is filled first, then tables, defaults and enabled
        // states are set, and last the listeners and validations are attached to the configured
        // fields.
        FieldMap fields = fieldMap();
        mapFields(fields);
        setupPanels();
        initBindings();
    }

    /**
     * Determina la correspondencia entre la base de datos y los campos en pantalla.
     *
     * @param fieldMap correspondencia entre la base de datos y los campos en pantalla
     */
    protected void mapFields(FieldMap fieldMap) {
        // Each put ties a note column to the field that shows and stores it. Inherited fields keep
        // their PurchaseForm names even where the column differs, as with TPORTES on taxField.
        FieldMap fields = fieldMap;
        fields.put("ANYO", year);
        fields.put("SERIE", series);
        fields.put("NUMERO", number);
        fields.put("CLIENTE", this.partyCodeField);
        fields.put("FECHA", issueDateField);
        fields.put("PROYECTO", projectCodeField);
        fields.put("REFERENCIA", reference);
        fields.put("FORMAPAGO", paymentFormField);
        fields.put("DTOCOM", discountField1);
        fields.put("DTOESP", discountField2);
        fields.put("DTOPPAG", discountField3);
        fields.put("CAMBIO", exchangeField);
        fields.put("TOTALBARAN", totalField);
        fields.put("TPORTES", taxField);
        fields.put("PORTES", chargeField1);
        fields.put("EMBALAJES", chargeField2);
        // NOFACTURAR is stored through the checkbox. Its default for new notes comes from the
        // series, as set in setupPanels.
        fields.put("NOFACTURAR", noInvoiceCheck);
        fields.put("FACANYO", invoiceYear);
        fields.put("FACSERIE", invoiceSeries);
        fields.put("FACNUMERO", invoiceNumber);
        fields.put("FECHAPACK", packingDate);
        fields.put("ATRANSPORTE", transportAgency);
        fields.put("BULTOS", packageCount);
        fields.put("PESO", weight);
        fields.put("VOLUMEN", volume);
        fields.put("RUTA", route);
        fields.put("REPRESENTANTE", salesRep);
        fields.put("COMISION", commission);
        fields.put("JEFEZONA", zoneManager);
        fields.put("COMISIONJ", zoneManagerCommission);
        // PRESANYO, PRESSERIE and PRESNUMERO hold the reference to the quotation the note came
        // from. They are shown under "Presupuesto" in buildTabs.
        fields.put("PRESANYO", yearField);
        fields.put("PRESSERIE", seriesField);
        fields.put("PRESNUMERO", numberField);
        fields.put("TARIFA", rateType);
        fields.put("DESCUENTO", discount);
        fields.put("TARIFACLI", customerRate);
        // The E-prefixed columns hold the ship address and the T-prefixed ones the transport
        // address. Each group is emptied when its checkbox is unticked.
        fields.put("ENOMBREF", shipFiscalName);
        fields.put("ENOMBREC", shipTradeName);
        fields.put("EDOMICILIO", shipAddress);
        fields.put("EDOMICILIO2", shipAddress2);
        fields.put("ECPOSTAL", shipZip);
        fields.put("EPOBLACION", shipCity);
        fields.put("EPROVINCIA", shipProvince);
        fields.put("EPAIS", shipCountry);
        fields.put("ETELEFONO", shipPhone);
        fields.put("EEMAIL", shipEmail);
        fields.put("TNOMBREF", transportFiscalName);
        fields.put("TNOMBREC", transportTradeName);
        fields.put("TDOMICILIO", transportAddress);
        fields.put("TDOMICILIO2", transportAddress2);
        fields.put("TCPOSTAL", transportZip);
        fields.put("TPOBLACION", transportCity);
        fields.put("TPROVINCIA", transportProvince);
        fields.put("TPAIS", transportCountry);
        fields.put("TTELEFONO", transportPhone);
        fields.put("TEMAIL", transportEmail);
        fields.put("TOBSERV", transportNotes);
        fields.put("OBSERV", observationField);
        // FIRMA is also written directly by sign, which then updates the model's stored value to
        // match.
        fields.put("FIRMA", signature);
    }
    
    /**
     * Configura los enlaces con la base de datos y los valores por defecto de los campos.
     */
    @Override
    protected void setupPanels() {
        // Series and VAT bindings are set before the key fields and before the parent's setup
        // runs.
        configureSeries();

        setKeyFields("ANYO,SERIE,NUMERO");
        // A new note left without a number takes the next one of its year and series.
        setAutoCode(true);
        // Searching uses year and number only; the series is left out of the search fields.
        setSearchFields("ANYO,NUMERO");

        configureMasterData();

        // The parent's setup runs after this form's own bindings are registered and before the
        // invoice binding and field defaults below.
        super.setupPanels();

        // The invoice reference fields act as a key into VENFACTURAS, so a stored invoice number
        // also brings the invoice date.
        FieldMap fields = new FieldMap();
        fields.put("ANYO", invoiceYear);
        fields.put("SERIE", invoiceSeries);
        fields.put("NUMERO", invoiceNumber);
        fields.put("FECHA", invoiceDate);
        bindTable("ANYO,SERIE,NUMERO", fields, "VENFACTURAS");

        // New notes default to the session's year for today's date and to the sales series from
        // the sales parameters.
        setDefault(this.year, this.context.session.yearOf(new XDate()));
        setDefault(this.series, context.params.getSalesParams().getSalesSeries());
        setEnabled(this.rateType, false);
        setEnabled(this.discount, false);
        setEnabled(this.customerRate, false);
        setDefault(this.shipAddressEnabled, false);
        setDefault(this.transportAddressEnabled, false);

        // The default is a holder rather than a constant. It reads whatever the series binding
        // last put in noInvoiceDefault.
        setDefault(this.noInvoiceCheck, this.noInvoiceDefault);
        
        setEnabled(invoiceYear, false);
        setEnabled(invoiceSeries, false);
        setEnabled(invoiceNumber, false);
        
        // Blank commission, package count and weight are treated as zero instead of null.
        this.setEmptyValue(commission, Numbers.ZERO);
        this.setEmptyValue(zoneManagerCommission, Numbers.ZERO);
        this.setEmptyValue(packageCount, 0);
        this.setEmptyValue(weight, Numbers.ZERO);

        currentFields().link("TOTALBARAN", totalField);
        currentFields().link("FECHAPACK", packingDate);
        setEnabled(packingDate, false);

        // Casting to ObjectHolder and Object chooses the setDefault overload that stores a plain
        // null default.
        setDefault((ObjectHolder) tpvWarehouse, (Object) null);
        setDefault((ObjectHolder) tpvNumber, (Object) null);
        setDefault((ObjectHolder) tpvDate, (Object) null);
    }

    /**
     * Looks up the VENSERIES row whose CODIGO equals the series field, then the IVASREP row whose
     * CODIGO equals that series' VAT scheme.
     */
    private void configureSeries() {
        FieldMap fieldMap = new FieldMap();
        fieldMap.put("CODIGO", series);
        fieldMap.put("NOMBRE", this.customerName);
        fieldMap.put("IVASERIE", this.vatSeries);
        fieldMap.put("ALMACEN", this.customerWarehouse);
        fieldMap.put("FORMATO", this.customerFormat);
        fieldMap.put("NOFACTURAR", this.noInvoiceDefault);
        fieldMap.put("CONTADO", this.cashPaymentFlag);
        bindTable("CODIGO", fieldMap, "VENSERIES", "SERIE", "Serie de albarán");

        fieldMap = new FieldMap();
        fieldMap.put("CODIGO", this.vatSeries);
        fieldMap.put("TIPOFAC", this.invoiceType);
        fieldMap.put("EXENTO", this.vatExempt);
        // Column IVAPORi feeds tabFields[i-1]. With three tab fields, IVAPOR1, IVAPOR2 and IVAPOR3
        // fill indexes 0, 1 and 2.
        for (int i = 1; i <= tabFields.length; i++) {
            fieldMap.put("IVAPOR" + i, tabFields[i - 1]);
        }
        bindTable("CODIGO", fieldMap, "IVASREP");
    }

    private void configureMasterData() {
        // Two chains wrap the same payment form field, one for the customer row and one for the
        // customer-series row. Both are bound to the FORMASPAGO lookup that fills docLabelField.
        ChainedValueHolder paymentFormChain1 = new ChainedValueHolder(paymentFormField);
        ChainedValueHolder paymentFormChain2 = new ChainedValueHolder(paymentFormField);
        ChainedValueHolder paymentFormLookup = new ChainedValueHolder(docLabelField);

        // The party code from the context is a fixed TIPO value, so the customer and contact
        // lookups only match parties of that type.
        ConstantValueHolder customerTypeHolder = new ConstantValueHolder(context.partyCode);

        // Several customer columns land in inherited fields with unrelated names, such as RLIMITE
        // in currencyField and PDTSERV in paymentTermField. initBindings passes these same fields
        // to recalculateWithTax.
        FieldMap customerFieldMap = new FieldMap();
        customerFieldMap.put("CODIGO", this.partyCodeField);
        customerFieldMap.put("TIPO", customerTypeHolder);
        customerFieldMap.put("IVA", supplierField);
        customerFieldMap.put("RLIMITE", currencyField);
        customerFieldMap.put("PAGOSPDT", branchField);
        customerFieldMap.put("PDTSERV", paymentTermField);
        customerFieldMap.put("PDTFACT", deliveryField);
        customerFieldMap.put("PGASFIN", noteField);
        customerFieldMap.put("TARIFA", rateTypeField);
        customerFieldMap.put("DESCUENTO", discountField);
        customerFieldMap.put("CFACTURAR", billingCustomerField);
        customerFieldMap.put("MONEDA", currencyCombo);
        // These columns pass through wrappers instead of going straight into the editable fields.
        // The wrapper holds the value meant for the field rather than the field being overwritten
        // directly. DefaultIfFlagField also depends on the context and carries its own fallback, 1
        // or zero.
        customerFieldMap.put("REPRESENTANTE", new DefaultChainedValueHolder(salesRep, null));
        customerFieldMap.put("TPORTES", new DefaultChainedValueHolder(taxField, null));
        customerFieldMap.put("FORMAPAGO", new DefaultIfFlagField(context, paymentFormChain1, 1));
        customerFieldMap.put("DTOCOM", new DefaultIfFlagField(context, discountField1, Numbers.ZERO));
        customerFieldMap.put("DTOESP", new DefaultIfFlagField(context, discountField2, Numbers.ZERO));
        customerFieldMap.put("DTOPPAG", new DefaultIfFlagField(context, discountField3, Numbers.ZERO));
        customerFieldMap.put("ATRANSPORTE", new DefaultChainedValueHolder(transportAgency, null));
        customerFieldMap.put("RUTA", new DefaultChainedValueHolder(route, null));
        customerFieldMap.put("TOBSERV", new DefaultChainedValueHolder(transportNotes, null));
        customerFieldMap.put("ALBVALOR", deliveryNoteValue);
        customerFieldMap.put("NCOPIASA", copiesCount);
        customerFieldMap.put("FORVENALB", defaultDeliveryNoteFlag);

        bindTable("CODIGO", customerFieldMap, "CLIENTES", context.partyLabel);

        // The customer's name comes from CONTACTOS by type and code. addExtraFields lets a
        // subclass add more contact columns before this binding is made.
        FieldMap contactFieldMap = new FieldMap();
        contactFieldMap.put("TIPO", customerTypeHolder);
        contactFieldMap.put("CODIGO", this.partyCodeField);
        contactFieldMap.put("NOMBREF", referenceField);
        addExtraFields(contactFieldMap);

        bindTable("TIPO,CODIGO", contactFieldMap, "CONTACTOS", context.partyLabel);
        bindLookup("CODIGO", contactFieldMap, "CLIENTES", context.partyLabel);
        bindCodeLookup(route, routeName, "CLIRUTAS", "Ruta");
        bindCodeLookup(taxField, installmentField, "TPORTES", "Tipo de portes");
        TransportAgencyWindow.linkAgency(this, transportAgency, transportAgencyName, "Agencia de transporte");

        // CLIVENSER holds payment form and discounts for a given customer and series pair. The
        // series is read through a method reference, so each lookup uses the series currently in
        // the field.
        FieldMap customerSeriesFieldMap = new FieldMap();
        customerSeriesFieldMap.put("CLIENTE", this.partyCodeField);
        customerSeriesFieldMap.put("VENSERIE", series::getObject);
        customerSeriesFieldMap.put("FORMAPAGO", new DefaultChainedValueHolder(paymentFormChain2));
        customerSeriesFieldMap.put("DTOCOM", new DefaultChainedValueHolder(discountField1));
        customerSeriesFieldMap.put("DTOESP", new DefaultChainedValueHolder(discountField2));
        customerSeriesFieldMap.put("DTOPPAG", new DefaultChainedValueHolder(discountField3));

        bindTable("CLIENTE,VENSERIE", customerSeriesFieldMap, "CLIVENSER");
        bindChain(paymentFormChain1, paymentFormLookup, "FORMASPAGO");
        bindChain(paymentFormChain2, paymentFormLookup, "FORMASPAGO");
        // The shared payment form lookup is registered once, after both chains are bound to it.
        registerChain(paymentFormLookup);
        bindCodeLookup(paymentFormField, docLabelField, "FORMASPAGO", "Forma de pago");

        // Representatives and zone managers are both rows of REPRESENTANTES with contact type "R".
        // One constant holder serves all four of their bindings.
        ConstantValueHolder typeSalesRepHolder = new ConstantValueHolder("R");

        FieldMap fieldMap = new FieldMap();
        fieldMap.put("CODIGO", salesRep);
        fieldMap.put("TIPO", typeSalesRepHolder);
        // The representative's own commission is passed through a wrapper with zero as fallback. A
        // missing value yields 0 rather than null.
        fieldMap.put("COMISION", new DefaultChainedValueHolder(commission, Numbers.ZERO));
        fieldMap.put("JEFEZONA", new DefaultChainedValueHolder(zoneManager, null));

        bindTable("CODIGO", fieldMap, "REPRESENTANTES", "Representante");

        fieldMap = new FieldMap();
        fieldMap.put("TIPO", typeSalesRepHolder);
        fieldMap.put("CODIGO", salesRep);
        fieldMap.put("NOMBREF", salesRepName);

        // The representative's name is read from CONTACTOS and linked back to REPRESENTANTES by
        // code.
        bindTable("TIPO,CODIGO", fieldMap, "CONTACTOS");
        linkTable("CODIGO", fieldMap, "REPRESENTANTES");

        fieldMap = new FieldMap();
        fieldMap.put("CODIGO", zoneManager);
        fieldMap.put("TIPO", typeSalesRepHolder);
        fieldMap.put("COMISIONJ", new DefaultChainedValueHolder(zoneManagerCommission, Numbers.ZERO));

        // The same REPRESENTANTES table is bound a second time, keyed by the zone manager field,
        // and fills COMISIONJ.
        bindTable("CODIGO", fieldMap, "REPRESENTANTES", "Jefe de zona");

        fieldMap = new FieldMap();
        fieldMap.put("TIPO", typeSalesRepHolder);
        fieldMap.put("CODIGO", zoneManager);
        fieldMap.put("NOMBREF", zoneManagerName);

        bindTable("TIPO,CODIGO", fieldMap, "CONTACTOS");
        linkTable("CODIGO", fieldMap, "REPRESENTANTES");

        // REPCOMISIONES stores a commission for a specific customer and representative pair, keyed
        // by both fields.
        fieldMap = new FieldMap();
        fieldMap.put("CLIENTE", this.partyCodeField);
        fieldMap.put("REPRESENTANTE", salesRep);
        fieldMap.put("COMISION", new DefaultChainedValueHolder(commission));

        bindTable("CLIENTE,REPRESENTANTE", fieldMap, "REPCOMISIONES");

        // Finds the till record whose ALBANYO, ALBSERIE and ALBNUMERO match this note.
        FieldMap tpvFieldMap = new FieldMap();
        tpvFieldMap.put("ALBANYO", year);
        tpvFieldMap.put("ALBSERIE", series);
        tpvFieldMap.put("ALBNUMERO", number);
        tpvFieldMap.put("ALMACEN", tpvWarehouse);
        tpvFieldMap.put("NUMERO", tpvNumber);
        tpvFieldMap.put("FECHA", tpvDate);

        bindLookup("ALBANYO,ALBSERIE,ALBNUMERO", tpvFieldMap, "CAJASALB");
    }

    /**
     * Añade campos a la correspondencia de campos de la base de datos y campos en pantalla.
     *
     * @param fieldMap correspondencia entre la base de datos y los campos en pantalla
     */
    protected void addExtraFields(FieldMap fieldMap) {
    }
    
    /**
     * Binds the row of the customer in billingCustomerField to the pending amounts, risk limit,
     * payment form and discounts, then the CLIVENSER row for that customer and the current series.
     * The value holder is the lookup both payment form chains are bound to.
     */
    protected void configureClientFields(ObjectHolder value) {
        ChainedValueHolder paymentFormChain1 = new ChainedValueHolder(paymentFormField);
        ChainedValueHolder paymentFormChain2 = new ChainedValueHolder(paymentFormField);    
        
        FieldMap customerFieldMap = new FieldMap();
        customerFieldMap.put("CODIGO", this.billingCustomerField);
        customerFieldMap.put("PAGOSPDT", pendingPayments);
        customerFieldMap.put("PDTSERV", pendingService);
        customerFieldMap.put("PDTFACT", pendingInvoice);
        customerFieldMap.put("RLIMITE", riskLimit);
        customerFieldMap.put("FORMAPAGO", new DefaultIfFlagField(context, paymentFormChain1, 1));
        customerFieldMap.put("DTOCOM", new DefaultIfFlagField(context, discountField1, Numbers.ZERO));
        customerFieldMap.put("DTOESP", new DefaultIfFlagField(context, discountField2, Numbers.ZERO));
        customerFieldMap.put("DTOPPAG", new DefaultIfFlagField(context, discountField3, Numbers.ZERO));

        bindTable("CODIGO", customerFieldMap, "CLIENTES");

        FieldMap customerSeriesFieldMap = new FieldMap();
        customerSeriesFieldMap.put("CLIENTE", this.billingCustomerField);
        customerSeriesFieldMap.put("VENSERIE", series::getObject);
        customerSeriesFieldMap.put("FORMAPAGO", new DefaultChainedValueHolder(paymentFormChain2));
        customerSeriesFieldMap.put("DTOCOM", new DefaultChainedValueHolder(discountField1));
        customerSeriesFieldMap.put("DTOESP", new DefaultChainedValueHolder(discountField2));
        customerSeriesFieldMap.put("DTOPPAG", new DefaultChainedValueHolder(discountField3));

        bindTable("CLIENTE,VENSERIE", customerSeriesFieldMap, "CLIVENSER");
        bindChain(paymentFormChain1, value, "FORMASPAGO");
        bindChain(paymentFormChain2, value, "FORMASPAGO");
    }            

    /**
     * Inicializa los enlaces entre componentes del formulario.
     */
    protected void initBindings() {
        // Keeps the year field tied to the issue date through the session's year rules.
        this.context.session.bindYear(this, this.year, this.issueDateField);
        // Each change of customer recomputes the available-risk panel from the customer's limit
        // and pending amounts held in the listed fields.
        bindAction(this.partyCodeField, () -> documentsPanel.recalculateWithTax(currencyField, branchField, paymentTermField, deliveryField,
                riskLimit, pendingPayments, pendingService, pendingInvoice));
        setupShipAddress();
        setupTransportAddress();
    }

    private void setupShipAddress() {
        // The listener handles later toggles. The direct call then brings the fields into line
        // with the checkbox's initial state.
        this.shipAddressEnabled.addItemListener(e -> updateShipAddressState());
        updateShipAddressState();

        // Runs on validation of the fiscal name. With the ship address ticked and no fiscal name,
        // the record is rejected with this message.
        addValidation(this.shipFiscalName, () -> {
            if (this.shipAddressEnabled.isSelected() && this.shipFiscalName.getObject() == null) {
                throw new SQLException("Si se indica dirección de envío, es necesario introducir al menos el nombre fiscal.");
            }
        });
    }

    private void setupTransportAddress() {
        this.transportAddressEnabled.addItemListener(e -> updateTransportAddressState());
        updateTransportAddressState();
        addValidation(this.transportFiscalName, () -> {
            if (this.transportAddressEnabled.isSelected() && this.transportFiscalName.getObject() == null) {
                throw new SQLException("Si se indica dirección de transporte, es necesario introducir al menos el nombre fiscal.");
            }
        });
    }

    private void updateShipAddressState() {
        boolean enabled = this.shipAddressEnabled.isSelected();
        // Before buildTabs has added its tabs the pane is empty, so this check skips the tab
        // toggle during setup.
        if (this.tabbedPane.getTabCount() > 1) {
            this.tabbedPane.setTabEnabled(2, enabled);
        }

        setEnabled(this.shipFiscalName, enabled);
        setEnabled(this.shipTradeName, enabled);
        setEnabled(this.shipAddress, enabled);
        setEnabled(this.shipAddress2, enabled);
        setEnabled(this.shipZip, enabled);
        setEnabled(this.shipCity, enabled);
        setEnabled(this.shipProvince, enabled);
        setEnabled(this.shipCountry, enabled);
        setEnabled(this.shipPhone, enabled);
        setEnabled(this.shipEmail, enabled);

        // Unticking discards every ship address value. The stored fiscal name becomes null, so
        // updateCheckboxes leaves the box unticked after a reload.
        if (!enabled) {
            this.shipFiscalName.setObject(null);
            this.shipTradeName.setObject(null);
            this.shipAddress.setObject(null);
            this.shipAddress2.setObject(null);
            this.shipZip.setObject(null);
            this.shipCity.setObject(null);
            this.shipProvince.setObject(null);
            this.shipCountry.setObject(null);
            this.shipPhone.setObject(null);
            this.shipEmail.setObject(null);
        }
    }

    private void updateTransportAddressState() {
        boolean enabled = this.transportAddressEnabled.isSelected();
        // Before buildTabs runs the pane has no tabs, so the transport tab toggle is skipped
        // during setup.
        if (this.tabbedPane.getTabCount() > 2) {
            this.tabbedPane.setTabEnabled(3, enabled);
        }

        setEnabled(this.transportFiscalName, enabled);
        setEnabled(this.transportTradeName, enabled);
        setEnabled(this.transportAddress, enabled);
        setEnabled(this.transportAddress2, enabled);
        setEnabled(this.transportZip, enabled);
        setEnabled(this.transportCity, enabled);
        setEnabled(this.transportProvince, enabled);
        setEnabled(this.transportCountry, enabled);
        setEnabled(this.transportPhone, enabled);
        setEnabled(this.transportEmail, enabled);

        // Unticking empties every transport address field. A null fiscal name keeps the checkbox
        // unticked on the next updateCheckboxes.
        if (!enabled) {
            this.transportFiscalName.setObject(null);
            this.transportTradeName.setObject(null);
            this.transportAddress.setObject(null);
            this.transportAddress2.setObject(null);
            this.transportZip.setObject(null);
            this.transportCity.setObject(null);
            this.transportProvince.setObject(null);
            this.transportCountry.setObject(null);
            this.transportPhone.setObject(null);
            this.transportEmail.setObject(null);
        }
    }

    /**
     * Muestra en pantalla los paneles del formulario.
     */
    protected void buildTabs() {
        // The first panel is filled by fillDeliveryFields, which subclasses can override to change
        // the delivery rows.
        FormPanel2 layout1 = new FormPanel2();
        layout1.setBorder(new FormBorder());
        fillDeliveryFields(layout1);

        FormPanel2 layout2 = new FormPanel2();
        // Commission fields and their percent labels appear only when the context allows
        // commissions. Otherwise the zone manager code is aligned in width with the package count.
        layout2.setBorder(this.context.showCommissions() ? new FormBorder("Comisiones") : new FormBorder());
        layout2.addCodeRow("Representante:", this.salesRep, this.salesRepName);
        if (this.context.showCommissions()) {
            layout2.addField(this.commission);
            layout2.addLabel("%");
        }
        layout2.addCodeRow("Jefe de zona:", this.zoneManager, this.zoneManagerName);
        if (this.context.showCommissions()) {
            layout2.addField(this.zoneManagerCommission);
            layout2.addLabel("%");
            FormUtils.alignWidths(this.zoneManagerCommission, this.packageCount);
        } else {
            FormUtils.alignWidths(this.zoneManager, this.packageCount);
        }
        layout2.addCodeRow("Presupuesto:", this.yearField, this.seriesField);
        layout2.addField(this.numberField);
        layout2.addField(this.budgetDateField);

        FormPanel2 layout3 = new FormPanel2();
        layout3.setBorder(new FormBorder());
        // paymentTermField is labelled as pending to serve because the customer binding fills it
        // from PDTSERV.
        layout3.addRow("Pendiente de servir:", this.paymentTermField);

        FormPanel2 layout4 = new FormPanel2();
        layout4.setBorder(new FormBorder());
        layout4.addCodeRow("Moneda:", this.currencyCombo, this.currencyLabel);
        layout4.addCodeRow("Cambio:", this.exchangeField, this.exchangeLabel);

        // Left column: delivery data, transport, and the representatives with the quotation
        // reference. Right column: currency and exchange, the till and invoice panel, and packing.
        SplitPanel leftSplit = new SplitPanel(true);
        leftSplit.add(layout1);
        leftSplit.add(buildTransportPanel());
        leftSplit.add(layout2, 1);

        JPanel right = new JPanel(new BorderLayout());
        right.add(layout3, BorderLayout.NORTH);
        right.add(layout4, BorderLayout.CENTER);

        SplitPanel rightSplit = new SplitPanel(true);
        rightSplit.add(right);
        rightSplit.add(buildTpvPanel());
        rightSplit.add(buildPackingPanel(), 1);

        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.add(leftSplit, BorderLayout.WEST);
        infoPanel.add(rightSplit, BorderLayout.CENTER);

        FormPanel2 shipLayout = new FormPanel2();
        shipLayout.setBorder(new FormBorder());
        shipLayout.addRow("", this.shipAddressEnabled);
        shipLayout.addRow("Nombre fiscal:", this.shipFiscalName);
        shipLayout.addRow("Nombre comercial:", this.shipTradeName);
        shipLayout.addRow("Domicilio:", this.shipAddress);
        shipLayout.addRow("'' :", this.shipAddress2);
        shipLayout.addRow("Código postal:", this.shipZip);
        shipLayout.addRow("Población:", this.shipCity);
        shipLayout.addRow("Provincia:", this.shipProvince);
        shipLayout.addRow("País:", this.shipCountry);
        shipLayout.addRow("Teléfono:", this.shipPhone);
        shipLayout.addRow("e-mail:", this.shipEmail);

        FormPanel2 transportLayout = new FormPanel2();
        transportLayout.setBorder(new FormBorder());
        transportLayout.addRow("", this.transportAddressEnabled);
        transportLayout.addRow("Nombre fiscal:", this.transportFiscalName);
        transportLayout.addRow("Nombre comercial:", this.transportTradeName);
        transportLayout.addRow("Domicilio:", this.transportAddress);
        transportLayout.addRow("'' :", this.transportAddress2);
        transportLayout.addRow("Código postal:", this.transportZip);
        transportLayout.addRow("Población:", this.transportCity);
        transportLayout.addRow("Provincia:", this.transportProvince);
        transportLayout.addRow("País:", this.transportCountry);
        transportLayout.addRow("Teléfono:", this.transportPhone);
        transportLayout.addRow("e-mail:", this.transportEmail);

        // The order of addTab calls fixes the tab indexes: Datos 0, Líneas 1, ship address 2,
        // transport address 3. The address state methods rely on indexes 2 and 3.
        this.tabbedPane.addTab("Datos", infoPanel);
        this.tabbedPane.addTab("Líneas", this.context.detailModel.buildLinePanel());
        this.tabbedPane.addTab("Dirección envío", shipLayout);
        this.tabbedPane.addTab("Dir. transporte", transportLayout);
        this.tabbedPane.addTab("Observ. transporte", this.transportNotes);
        this.tabbedPane.addTab("Observaciones", observationField);
        this.tabbedPane.addTab("Documentos", this.context.controller.buildDocumentsPanel());

        // Key fields, customer and totals stay above the tabs in the header, visible on every tab.
        contentPanel().add(buildHeaderPanel(), BorderLayout.NORTH);
        contentPanel().add(this.tabbedPane, BorderLayout.CENTER);
    }

    /**
     * The risk panel is shown under the label "Riesgo disp:" and is recomputed each time the
     * customer changes.
     */
    protected JComponent buildHeaderPanel() {
        FormPanel f = new FormPanel();
        f.setBorder(new FormBorder());
        f.addField("Año:",year);
        f.addField("S:",series);
        f.addField("Nº:",number);
        f.addSeparator();
        f.addCodeField("Cliente:",partyCodeField,referenceField);
        f.addField("Fecha:",issueDateField);
        f.addField("Riesgo disp:",documentsPanel);
        f.addField("Total albarán:",totalField);
        FormUtils.alignWidths(issueDateField,projectCodeField);       
        
        return f;
    }     
    
    protected void fillDeliveryFields(FormPanel2 layout) {
        layout.addCodeRow("Proyecto:", projectCodeField, projectNameField);
        layout.addRow("Referencia:", this.reference);
        layout.addCodeRow("Ruta:", this.route,this.routeName);
        layout.addCodeRow("Forma de pago:", paymentFormField,docLabelField);
        layout.addRow("% Descuento comercial:", discountField1);       
        layout.addLabel(" Especial:");       
        layout.addField(discountField2);
        layout.addLabel(" Pronto pago:");        
        layout.addField(discountField3);

        layout.addRow("Tipo de tarifa:", this.rateType);
        layout.addLabel(" T. dto:");        
        layout.addField(this.discount);
        layout.addLabel(" Tarifa especial:");        
        layout.addField(this.customerRate);
    }

    /**
     * Packing date is shown here, but setupPanels disables it.
     */
    protected JComponent buildPackingPanel() {
        FormPanel2 f = new FormPanel2();
        f.setBorder(new FormBorder());
        f.addRow("Packing list:", this.packingDate);
        f.addRow("Bultos:", this.packageCount);
        f.addRow("Kilos:", this.weight);
        f.addRow("Volumen:",this.volume);

        return f;
    }

    protected JComponent buildTransportPanel() {
        FormPanel2 f = new FormPanel2();
        f.setBorder(new FormBorder());
        f.addCodeRow("Agencia:", this.transportAgency, this.transportAgencyName);
        f.addCodeRow("Tipo de portes:", taxField, installmentField);
        f.addRow("Portes:", chargeField1);
        f.addLabel("  Embalajes:");
        f.addField(chargeField2);

        return f;
    }

    /**
     * Groups the signature, the no-invoice flag, the invoice reference and the till reference on
     * one panel.
     */
    protected JComponent buildTpvPanel() {
        FormPanel2 f = new FormPanel2();
        f.setBorder(new FormBorder());
        f.addRow("", this.signature);
        f.addInline(" ", this.noInvoiceCheck);
        f.addCodeRow("Factura:", this.invoiceYear, this.invoiceSeries);
        f.addField(this.invoiceNumber);
        f.addField(this.invoiceDate);
        f.addCodeRow("TPV:", this.tpvWarehouse, this.tpvNumber);
        f.addField(this.tpvDate);

        return f;
    }

    @Override
    @SneakyThrows
    public void save() throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        // Only invoiced notes are restricted. The set holds the names of columns whose values
        // differ from those loaded, and the allowed columns are then taken out. Example: editing
        // PESO and FORMAPAGO leaves {FORMAPAGO}, so the save is refused.
        if (this.invoiceYear.getObject() != null) {
            HashSet<String> fields = new HashSet<String>(fieldMap().diff(currentFields()));
            removeInvoicedFields(fields);
            if (!fields.isEmpty()) {
                // @SneakyThrows lets this SQLException escape although save does not declare it.
                throw new SQLException("En los albaranes facturados sólo se permite modificar datos que no afecten a la factura.");
            }
        }
        super.save();
    }

    /**
     * Lists the columns that may still change once a note is invoiced. Subclasses can override it
     * to allow more or fewer.
     */
    protected void removeInvoicedFields(HashSet<String> fields) {
        fields.remove("REPRESENTANTE");
        fields.remove("COMISION");
        fields.remove("JEFEZONA");
        fields.remove("COMISIONJ");
        fields.remove("REFERENCIA");
        fields.remove("RUTA");
        fields.remove("PROYECTO");
        fields.remove("PRESANYO");
        fields.remove("PRESSERIE");
        fields.remove("PRESNUMERO");
        fields.remove("ATRANSPORTE");
        fields.remove("BULTOS");
        fields.remove("PESO");
        fields.remove("VOLUMEN");
        fields.remove("TOBSERV");
        fields.remove("OBSERV");
    }

    @Override
    public JComponent getSeriesComponent() {
        return series;
    }

    @Override
    public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException {
        // This extra step runs only for a stored, editable note whose total is zero. A total of
        // 0.00 has signum 0 and is deleted here by key; a total of 12.50 goes straight to the
        // parent's delete.
        if (!isNewRecord() && !isReadOnly() && totalField.getValue().signum() == 0) {
            // A SQLException from this step is swallowed, so the parent's delete always runs next.
            try {
                runTransaction(() -> {
                    Connection connection = connection();
                    String sql = "DELETE FROM VENALBARANES WHERE ANYO=? AND SERIE=? AND NUMERO=?";
                    try (PreparedStatement ps = connection.prepareStatement(sql)) {
                        int k = 1;
                        ps.setObject(k++, year.getObject());
                        ps.setObject(k++, series.getObject());
                        ps.setObject(k++, number.getObject());
                        ps.executeUpdate();
                        connection.commit();
                    }
                });
                reloadRecord();
            } catch (SQLException ex) {
            }
        }
        super.delete();
    }

    @Override
    public void updateCheckboxes() {
        // Neither checkbox is a column, so each is ticked exactly when its stored fiscal name is
        // present.
        super.updateCheckboxes();
        this.shipAddressEnabled.setSelected(this.shipFiscalName.getObject() != null);
        this.transportAddressEnabled.setSelected(this.transportFiscalName.getObject() != null);
    }
            
    @Override
    public void showActionMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        // New or read-only notes get no menu at all.
        if (isReadOnly()||isNewRecord()) {
            return;
        }

        if (this.actionMenu == null) {
            this.actionMenu = new PopupMenu(appContext(), "Ventas - Albaranes - Menú");
            populateMenu(this.actionMenu);
        }

        // Invoicing needs both access to the invoices menu and the no-invoice flag unticked.
        boolean billing = appContext().permissions().hasMenu("VENFACTURAS");
        boolean disabled1 = noInvoiceCheck.isSelected() || !billing;
        boolean disabled2 = invoiceYear.getObject() != null;
        // An invoiced note disables invoicing, series change, splitting and rate assignment.
        // Duplicate, transport, e-mail and signing stay available. A note with "No facturar"
        // ticked only loses invoicing.
        this.actionMenu.setItemEnabled("Facturar el albarán", !disabled2 && !disabled1);
        // The trailing spaces are part of the label. populateMenu and runAction use the identical
        // string, so all three must change together.
        this.actionMenu.setItemEnabled("Cambiar la serie del albarán       ", !disabled2);
        this.actionMenu.setItemEnabled("Fraccionar el albarán", !disabled2);
        this.actionMenu.setItemEnabled("Asignar tarifa al albarán", !disabled2);
        
        // The selection is cast to String. runAction compares each label against it with equals on
        // the literal, so a null selection matches no branch.
        runAction((String) this.actionMenu.getSelection());
    }

    /**
     * Each label here is also the key runAction matches on. Adding an item without a matching
     * branch leaves it inert.
     */
    protected void populateMenu(PopupMenu window) {
        window.addItem("Facturar el albarán");
        window.addItem("Cambiar la serie del albarán       ");
        window.addItem("Fraccionar el albarán");
        window.addItem("Duplicar el albarán");
        window.addItem("Asignar tarifa al albarán");
        window.addItem("Calcular datos de transporte");
        window.addItem("Enviar el albarán por e-mail");
        window.addItem("Firmar el albarán");
    }

    /**
     * A label that matches none of the branches does nothing.
     */
    protected void runAction(String action) throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        if ("Facturar el albarán".equals(action)) {
            invoiceDelivery();
        } else if ("Cambiar la serie del albarán       ".equals(action)) {
            changeSeries();
        } else if ("Fraccionar el albarán".equals(action)) {
            // Splitting and e-mailing run named processes that receive this record's parameters.
            appContext().runProcess("VenAlbFraccionar", recordParams());
        } else if ("Duplicar el albarán".equals(action)) {
            duplicate();
        } else if ("Asignar tarifa al albarán".equals(action)) {
            assignRate();
        } else if ("Calcular datos de transporte".equals(action)) {
            calculateTransport();
        } else if ("Enviar el albarán por e-mail".equals(action)) {
            appContext().runProcess("MailVenAlbaranes", recordParams());
        } else if ("Firmar el albarán".equals(action)) {
            sign();
        }
    }

    private void invoiceDelivery() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        // Nothing runs unless the user confirms.
        if (Dialogs.confirm(context, "Facturar albarán", "¿Desea facturar el albarán?", "Sí", "No", Dialogs.QUESTION)) {
            runTransaction(() -> {
                // Packs key, customer, payment form, the three discounts, both charges and the
                // total, in this order, as the procedure's first argument.
                XArray params = new XArray();
                params.add(year.getObject());
                params.add(series.getObject());
                params.add(number.getObject());
                params.add(partyCodeField.getObject());
                params.add(paymentFormField.getObject());
                params.add(discountField1.getObject());
                params.add(discountField2.getObject());
                params.add(discountField3.getObject());
                params.add(chargeField1.getObject());
                params.add(chargeField2.getObject());
                params.add(totalField.getObject());

                // The procedure also gets the current date, the current time and whether the
                // session user is an administrator. Its result row identifies the invoice it
                // produced.
                String sql = "CALL VENALBARANES_FACTURAR (?,?,?,?)";
                try (PreparedStatement ps = connection().prepareStatement(sql)) {
                    int k = 1;
                    ps.setObject(k++, params);
                    ps.setObject(k++, new XDate());
                    ps.setObject(k++, new XTime());
                    ps.setObject(k++, Session.isAdmin());

                    ResultSet rs = ps.executeQuery();
                    // Reads the first result row only, taking the new invoice's year, series,
                    // number and date.
                    rs.next();

                    Integer factYear = (Integer) rs.getObject("ANYO");
                    String factSeries = rs.getString("SERIE");
                    Integer factNumber = (Integer) rs.getObject("NUMERO");
                    XDate factDate = (XDate) rs.getObject("FECHA");

                    invoiceYear.setObject(factYear);
                    invoiceSeries.setText(factSeries);
                    invoiceNumber.setObject(factNumber);
                    invoiceDate.setObject(factDate);

                    // The invoice references are also written into the loaded record values. The
                    // diff in save then does not count them as edits.
                    FieldMap fields = currentFields();
                    fields.put("FACANYO", factYear);
                    fields.put("FACSERIE", factSeries);
                    fields.put("FACNUMERO", factNumber);

                    // Opens the new invoice in its own window, located by its key.
                    fields = new FieldMap("ANYO", "SERIE", "NUMERO");
                    fields.put("ANYO", factYear);
                    fields.put("SERIE", factSeries);
                    fields.put("NUMERO", factNumber);
                    appContext().openWindow("VENFACTURAS", fields);
                }
            });
        }
    }

    private void changeSeries() throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        // The dialog is created once and cached on the shared context. prepare runs before every
        // show so it reflects the current note.
        if (this.context.changeSeriesDialog == null) {
            this.context.changeSeriesDialog = new ChangeSeriesDialog(this.context);
        }
        this.context.changeSeriesDialog.prepare();
        this.context.changeSeriesDialog.show();
    }

    private void duplicate() {
        // Created on first use and kept on the context for later calls.
        if (this.context.duplicateDialog == null) {
            this.context.duplicateDialog = new DuplicateDeliveryNoteDialog2(context);
        }
        this.context.duplicateDialog.show();
    }

    final void assignRate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        // The rate dialog is stored in the context's auxiliary slot and reloaded from the models
        // each time it opens.
        if (this.context.auxiliary == null) {
            this.context.auxiliary = new RateAssignDialog(this.context.model, this.context.detailModel,
                    this.context.params, "Ventas - Albaranes - Asignar tarifa");
        }
        this.context.auxiliary.load();
        this.context.auxiliary.show();
    }

    private void calculateTransport() {
        // The transport dialog is built once and cached on the context.
        if (this.context.transportDialog == null) {
            this.context.transportDialog = new TransportDataDialog(this.context);
        }
        this.context.transportDialog.show();
    }

    private void sign() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        AppContext ctx = appContext();
        // Returns without changes when a signature already exists and the user declines to replace
        // it.
        if (this.context.model.signature.getObject() != null
                && !Dialogs.confirm(ctx, "Ventas - Albaranes",
                        "El albarán ya está firmado.\n\n¿Desea reemplazar la firma actual?", "Sí", "No", Dialogs.WARNING)) {
            return;
        }
            
        // The manual signature form is fetched by name. If it ends without a signature, nothing is
        // written.
        SignatureDialog dx = (SignatureDialog) ctx.getForm("FirmaManual");
        dx.onOpen();
        if (!dx.isSigned()) {
            return;
        }
        String signature = dx.getSignature();
        
        runTransaction(() -> {
            // The connection holder and the statement are both closed when the block ends.
            try (ConnectionHolder guard = new ConnectionHolder(connection())) {
                String sql = "UPDATE VENALBARANES SET FIRMA=? WHERE ANYO=? AND SERIE=? AND NUMERO=?";
                try (PreparedStatement stmt = connection().prepareStatement(sql)) {
                    int k = 1;
                    stmt.setObject(k++, signature);
                    stmt.setObject(k++, year.getObject());
                    stmt.setObject(k++, series.getObject());
                    stmt.setObject(k++, number.getObject());
                    // No matching row means the note's key no longer exists. This throws instead
                    // of reporting success.
                    if (stmt.executeUpdate() == 0) {
                        throw new SQLException("No se ha actualizado la firma.");
                    }
                }
            }
        });
        
        // The model and its loaded record values are updated only after the UPDATE succeeds, so
        // the new signature does not show as a pending change.
        this.context.model.signature.setObject(signature);
        this.context.model.currentFields().put("FIRMA", signature);
        // A null signature from the dialog clears FIRMA, and the message says so.
        String message = signature == null? "Se ha anulado la firma del albarán." : "Se ha guardado la firma correctamente.";
        Dialogs.inform(appContext(), dx.getTitle(), message, "Aceptar", Dialogs.INFORMATION);
    }
}
