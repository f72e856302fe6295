/*
 * A Swing data-entry form for one quote record, keyed by year, series and number, whose fields are
 * mapped to table columns and filled in part from client, sales rep, series and payment-method
 * lookups. The constructor creates every field; initialize then adds the status options, binds the
 * column map, and sets defaults, lookups and listeners, in that order. buildPanel lays the fields
 * out next to tabs owned by the shared app panel. The popup menu hands the chosen label to
 * runAction, which opens shared dialogs after checking that the client is not blocked. budgetData
 * caches the withholding inputs: refresh seeds it, clear empties it, and updateWithholding
 * compares against it.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ChainedValueHolder;
import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.NumericHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.XDate;

import lombok.SneakyThrows;

public class BudgetForm extends CurrencyForm {

    /**
     * The year, series and number fields are the record key passed to setKeyFields, and getKeys,
     * showProfitReport and exportLines read them together.
     */
    NumberField year = new NumberField(4);
    TextField series = new TextField(2);
    NumberField number = new NumberField(6);
    private DateField date = new DateField();
    
    /**
     * Filled by the series lookup from the NOMBRE and FORMATO columns. quoteFormat is filled from
     * the client's FORPRESUP column.
     */
    MutableValueHolder serieName = new MutableValueHolder();
    MutableValueHolder serieFormat = new MutableValueHolder();
    MutableValueHolder quoteFormat = new MutableValueHolder();
    /**
     * Holds the client code. It is created in the constructor as a NumberField whose width is the
     * session's code length. While it is empty, the client data below is typed in by hand.
     */
    TextField client;
    private TextField clientName;
    // Cliente
    TextField fiscalName;
    TextField tradeName;
    TextField address;
    TextField address2;
    TextField postalCode;
    TextField city;
    TextField province;
    TextField countryCode;
    TextField country;
    TextField phone;
    TextField fax;
    TextField email;
    TextField web;
    TextField contact;
    private TextField project;
    private TextField projectName;
    private TextField reference;
    TaxIdTypeField taxIdType;
    NifField taxId;
    private TaxIdTypeField status;
    private DateField presentedDate;
    private DateField endDate;
    /**
     * Filled from the client row by the client lookup, not bound to a column of the quote itself.
     */
    MutableValueHolder vat;
    /**
     * The client's credit limit and pending amounts. With the four *View holders and
     * clientCreditLimit below, they feed creditRisk.recalculateWithTax each time the client lookup
     * fires.
     */
    private MutableValueHolder creditLimit;
    private MutableValueHolder clientPaymentsLink;
    private MutableValueHolder clientPdtServices;
    private MutableValueHolder clientPdtInvoices;
    // Forma de venta
    private MutableValueHolder rate;
    private MutableValueHolder discount;
    /**
     * Set from the client's BLOQUEADO column. checkNotBlocked treats only a Boolean true as
     * blocked.
     */
    private MutableValueHolder blocked;
    /**
     * Set from the client's CFACTURAR column. A second lookup uses it as the code of the client to
     * invoice, which fills the *View holders and clientCreditLimit.
     */
    private MutableValueHolder billable;
    private TextField paymentMethod;
    private TextField paymentMethodName;
    private DecimalField commercialDiscount;
    private DecimalField specialDiscount;
    private DecimalField prepaymentDiscount;
    // Cifras
    private DecimalField labourTotal;
    DecimalField total;
    // Datos de la forma de venta
    private TextField rateType;
    private TextField rateDiscount;
    private TextField clientRate;
    private DecimalField carriage;
    private DecimalField packaging;
    private DecimalField withholdingBase;
    private DecimalField withholdingPercent;
    private DecimalField withholdingAmount;
    // Representante
    private TextField salesRep;
    private TextField salesRepName;
    private TextField commission;
    // Observaciones
    private TextAreaPanel notes;
    private TextAreaPanel internalNotes;
    /**
     * Shows the available credit risk in the header row, recalculated from the lookup holders each
     * time the client lookup fires.
     */
    private TotalsField creditRisk;
    
    /**
     * One holder per VAT percentage IVAPOR1 to IVAPOR4 of the series' VAT group. The array is
     * allocated with length 4 in the constructor, and setupSeriesLookup fills its slots.
     */
    protected MutableValueHolder[] vatLines;
    private MutableValueHolder clientPayments;
    private MutableValueHolder clientPdtServicesView;
    private MutableValueHolder clientPdtInvoicesView;
    private MutableValueHolder clientCreditLimit;
    
    /**
     * Holds the withholding base and percent last used under BASERET and PORRET, so an edit that
     * leaves both unchanged does not recompute the amount.
     */
    protected FieldMap budgetData;
    
    protected PopupMenu menu;

    /**
     * The sixteen client-data fields that are enabled, disabled and cleared as a group when the
     * client code is set or emptied.
     */
    private ObjectHolder[] fields;
    
    final QuoteBasePanel app;
    
    /**
     * Every field must exist before the fields array captures the references, which is why the
     * array is built last. When intialize is false, the subclass is expected to call initialize
     * itself once its own state is ready.
     */
    protected BudgetForm(QuoteBasePanel app, boolean intialize) {
        super(app, "PRESUPUESTOS", "Presupuestos");
        this.app = app;
        
        // The code width comes from the session, so client and sales rep codes take their length
        // from it.
        this.client = new NumberField(app.appSession.getCodeLength());
        this.clientName = new TextField(34);
        this.fiscalName = new TextField(40);
        this.tradeName = new TextField(40);
        this.address = new TextField(40);
        this.address2 = new TextField(40);
        this.postalCode = new TextField(8, true);
        this.city = new TextField(40);
        this.province = new TextField(40);
        this.countryCode = new TextField(2, true);
        this.country = new TextField(37);
        this.phone = new TextField(15);
        this.fax = new TextField(15);
        this.email = new EmailField(this, "e-mail");
        this.web = new TextField(40);
        this.contact = new TextField(40);
        this.project = new NumberField(6);
        this.projectName = new TextField(27);
        this.reference = new TextField(30);
        this.taxIdType = TaxIdPairField.createTypeField();
        this.taxId = new NifField();
        this.status = new TaxIdTypeField();
        this.presentedDate = new DateField();
        this.endDate = new DateField();
        this.vat = new MutableValueHolder();
        this.creditLimit = new MutableValueHolder();
        this.clientPaymentsLink = new MutableValueHolder();
        this.clientPdtServices = new MutableValueHolder();
        this.clientPdtInvoices = new MutableValueHolder();
        this.rate = new MutableValueHolder();
        this.discount = new MutableValueHolder();
        this.blocked = new MutableValueHolder();
        this.billable = new MutableValueHolder();
        this.paymentMethod = new NumberField(2);
        this.paymentMethodName = new TextField(30);
        this.commercialDiscount = new DecimalField(4, 2, false);
        this.specialDiscount = new DecimalField(4, 2, false);
        this.prepaymentDiscount = new DecimalField(4, 2, false);
        this.labourTotal = new DecimalField(8, 2, false);
        this.total = new DecimalField(9, 2);
        this.rateType = new NumberField(1);
        this.rateDiscount = new NumberField(1);
        this.clientRate = new TextField(10);
        this.carriage = new DecimalField(8, 2);
        this.packaging = new DecimalField(8, 2);
        this.withholdingBase = new DecimalField(8, 2);
        this.withholdingPercent = new DecimalField(4, 2);
        this.withholdingAmount = new DecimalField(8, 2);
        this.salesRep = new NumberField(app.appSession.getCodeLength());
        this.salesRepName = new TextField(27);
        this.commission = new DecimalField(4, 2, false);
        this.notes = new TextAreaPanel();
        this.internalNotes = new TextAreaPanel();
        this.creditRisk = new TotalsField();
        this.vatLines = new MutableValueHolder[4];
        this.clientPayments = new MutableValueHolder();
        this.clientPdtServicesView = new MutableValueHolder();
        this.clientPdtInvoicesView = new MutableValueHolder();
        this.clientCreditLimit = new MutableValueHolder();
        
        this.budgetData = new FieldMap();
        
        // Holds the same objects the column map binds, so enabling or clearing an element here
        // acts on the visible field.
        this.fields = new ObjectHolder[] {
            fiscalName, tradeName, address, address2, postalCode, city, province,
            countryCode, country, taxIdType, taxId, phone, fax, email, web, contact
        };

        setFormId("FRM_PRESUPUESTOS");
        setNavigable(true); setSearchable(true); setPrintable(true);
        
        if (intialize) {
            initialize();
        }
    }
    
    /**
     * The order matters: the column map must contain the key columns before setupDefaults names
     * them, and the status options must exist before its listener can fire.
     */
    protected void initialize() {
        setupStatus();
        bindFields(getFieldMap());
        setupDefaults();
    }
    
    /**
     * Status codes are the strings "0" to "3". The action listener enables the two date fields
     * according to the chosen code: "0" disables both, "1" enables only the presented date, and
     * "2" or "3" enable both. Any other code fails with AssertionError. Both dates start disabled
     * and empty until a status is picked.
     */
    private void setupStatus() {
        status.addOption("Estudio", "0");
        status.addOption("Presentado", "1");
        status.addOption("Aceptado", "2");
        status.addOption("Anulado", "3");
        status.addActionListener((ActionEvent evt) -> {
            switch ((String) status.getObject()) {
                case "0": 
                    // En estudio
                    setDateField(presentedDate, false);
                    setDateField(endDate, false);
                    break;
                case "1": 
                    // Presentado
                    setDateField(presentedDate, true);
                    setDateField(endDate, false);
                    break;
                case "2": 
                case "3": 
                    // Aceptado / Anulado
                    setDateField(presentedDate, true);
                    setDateField(endDate, true);
                    break;
                default:
                    throw new AssertionError();
            }
        });
        setDateField(presentedDate, false);
        setDateField(endDate, false);
    }

    /**
     * Enabling keeps an existing date and fills today's date only when the field is empty.
     * Disabling always clears the value, so a quote set back to "0" loses both dates. The value is
     * set before the enabled state changes.
     */
    private void setDateField(DateField field, boolean enable) {
        if (enable) {
            if (field.getObject() == null) {
                field.setObject((Object) new XDate());
            }
        } else {
            field.setObject((Object) null);
        }
        setFieldEnabled((javax.swing.JComponent) field, enable);
    }

    /**
     * Maps each table column name to the field that shows it. Fields such as clientName,
     * projectName, salesRepName and paymentMethodName are not in this map and are only filled by
     * lookups. MONEDA and CAMBIO use the currency and exchange-rate fields of the parent form.
     */
    private void bindFields(FieldMap fields) {
        fields.put("ANYO", year);
        fields.put("SERIE", series);
        fields.put("NUMERO", number);
        fields.put("FECHA", date);
        fields.put("CLIENTE", client);
        fields.put("NOMBREF", fiscalName);
        fields.put("NOMBREC", tradeName);
        fields.put("DOMICILIO", address);
        fields.put("DOMICILIO2", address2);
        fields.put("CPOSTAL", postalCode);
        fields.put("POBLACION", city);
        fields.put("PROVINCIA", province);
        fields.put("PAIS", country);
        fields.put("DNICIF", taxId);
        fields.put("CODPAIS", countryCode);
        fields.put("TIPONIF", taxIdType);
        fields.put("TELEFONO", phone);
        fields.put("FAX", fax);
        fields.put("EMAIL", email);
        fields.put("WEB", web);
        fields.put("CONTACTO", contact);
        fields.put("SITUACION", status);
        fields.put("FECHAPRES", presentedDate);
        fields.put("FECHAFIN", endDate);
        fields.put("PROYECTO", project);
        fields.put("REFERENCIA", reference);
        fields.put("FORMAPAGO", paymentMethod);
        fields.put("DTOCOM", commercialDiscount);
        fields.put("DTOESP", specialDiscount);
        fields.put("DTOPPAG", prepaymentDiscount);
        fields.put("TARIFA", rateType);
        fields.put("DESCUENTO", rateDiscount);
        fields.put("TARIFACLI", clientRate);
        fields.put("PORTES", carriage);
        fields.put("EMBALAJES", packaging);
        fields.put("MONEDA", currency);
        fields.put("CAMBIO", exchangeRate);
        fields.put("RETBASE", withholdingBase);
        fields.put("RETPOR", withholdingPercent);
        fields.put("RETIMP", withholdingAmount);
        fields.put("TOTALMOB", labourTotal);
        fields.put("TOTAL", total);
        fields.put("REPRESENTANTE", salesRep);
        fields.put("COMISION", commission);
        fields.put("OBSERV", notes);
        fields.put("OBSINT", internalNotes);
    }

    /**
     * The key column list must match the columns bound as ANYO, SERIE and NUMERO. Initial values
     * are placed on a new record, while default values are set separately through setDefaultValue.
     */
    private void setupDefaults() {
        setKeyFields("ANYO,SERIE,NUMERO");
        setOrderFields("ANYO,NUMERO,FECHA");
        setupSeriesLookup();
        addNameLookup(project, projectName, "PROYECTOS", "Proyecto");
        setupClientLookups();
        linkFields((ObjectHolder) client, (ObjectHolder) date);
        
        // The year is derived from today's date by the session, and the series comes from the
        // sales parameters' proforma series.
        setInitialValue(year, app.appSession.getYear(new XDate()));
        setInitialValue(series, app.session.getSalesParams().getProformaSeries());
        
        setDefaultValue((ObjectHolder) date, (Object) XDate.CURRENT);
        setDefaultValue(labourTotal, Numbers.ZERO);
        // The total is read-only here; computeTotal sets it.
        setFieldEnabled(total, false);
        setInitialValue(total, Numbers.ZERO);
        setInitialValue(commission, Numbers.ZERO);
        setDefaultValue(commercialDiscount, Numbers.ZERO);
        setDefaultValue(specialDiscount, Numbers.ZERO);
        setDefaultValue(prepaymentDiscount, Numbers.ZERO);
        // The rate type, rate discount and client rate fields are display-only here.
        setFieldEnabled(rateType, false);
        setFieldEnabled(rateDiscount, false);
        setFieldEnabled(clientRate, false);
        setDefaultValue(carriage, Numbers.ZERO);
        setDefaultValue(packaging, Numbers.ZERO);
        
        setDefaultValue(withholdingBase, Numbers.ZERO);
        setDefaultValue(withholdingPercent, Numbers.ZERO);
        setDefaultValue(withholdingAmount, Numbers.ZERO);
        
        // Without permission to change conditions, the payment method and all three discounts stay
        // read-only. Lookups can still write them through their chained holders.
        if (!app.canChangeConditions()) {
            setFieldEnabled(paymentMethod, false);
            setFieldEnabled(commercialDiscount, false);
            setFieldEnabled(specialDiscount, false);
            setFieldEnabled(prepaymentDiscount, false);
        }
        setupListeners();
    }

    /**
     * The first lookup turns a series code into its name, format and VAT series code. The second
     * lookup uses that VAT series code to read IVAPOR1 to IVAPOR4 into vatLines.
     */
    private void setupSeriesLookup() {
        MutableValueHolder vatSerie = new MutableValueHolder();
        FieldMap lookupMap = new FieldMap();
        lookupMap.put("CODIGO", series);
        lookupMap.put("NOMBRE", serieName);
        lookupMap.put("IVASERIE", vatSerie);
        lookupMap.put("FORMATO", serieFormat);
        addLookup("CODIGO", lookupMap, "PRESUPSERIES", "SERIE", "Serie");

        lookupMap = new FieldMap();
        lookupMap.put("CODIGO", vatSerie);
        // i runs from 1 to 4 to build the column names IVAPOR1 to IVAPOR4, and i - 1 gives the
        // array slot. So IVAPOR3 lands in vatLines[2].
        for (int i = 1; i <= vatLines.length; i++) {
            String fieldName = "IVAPOR" + i;
            MutableValueHolder vat = vatLines[i - 1] = new MutableValueHolder();
            lookupMap.put(fieldName, vat);
        }
        addLookup("CODIGO", lookupMap, "IVASREP");
    }

    /**
     * Two lookups read CLIENTES: one by the quote's client code and one by the billable client
     * code it returns. Each has its own payment-method chain, and both chains feed the same name
     * field through FORMASPAGO. Constant holders fix TIPO to "C" for clients and "R" for sales
     * reps, so CONTACTOS rows are read for the right kind of party.
     */
    private void setupClientLookups() {
        ChainedValueHolder clientPaymentMethod = new ChainedValueHolder(paymentMethod);
        ChainedValueHolder clientPaymentMethodAlt = new ChainedValueHolder(paymentMethod);
        ChainedValueHolder paymentMethodNameChain = new ChainedValueHolder(paymentMethodName);
        ConstantValueHolder clientType = new ConstantValueHolder("C");

        FieldMap lookupMap = new FieldMap();
        lookupMap.put("CODIGO", client);
        lookupMap.put("TIPO", clientType);
        lookupMap.put("IVA", vat);
        lookupMap.put("RLIMITE", creditLimit);
        lookupMap.put("PAGOSPDT", clientPaymentsLink);
        lookupMap.put("PDTSERV", clientPdtServices);
        lookupMap.put("PDTFACT", clientPdtInvoices);
        lookupMap.put("TARIFA", rate);
        lookupMap.put("DESCUENTO", discount);
        lookupMap.put("BLOQUEADO", blocked);
        lookupMap.put("CFACTURAR", billable);
        lookupMap.put("MONEDA", new DefaultChainedValueHolder(currency));
        lookupMap.put("REPRESENTANTE", new DefaultChainedValueHolder(salesRep, null));
        lookupMap.put("FORMAPAGO", new DefaultChainedValueHolder(clientPaymentMethod));
        lookupMap.put("DTOCOM", new DefaultChainedValueHolder(commercialDiscount));
        lookupMap.put("DTOESP", new DefaultChainedValueHolder(specialDiscount));
        lookupMap.put("DTOPPAG", new DefaultChainedValueHolder(prepaymentDiscount));
        lookupMap.put("FORPRESUP", quoteFormat);
        // Client defaults are mapped through DefaultChainedValueHolder wrappers: currency, sales
        // rep, payment method and the three discounts.
        addLookup("CODIGO", lookupMap, "CLIENTES", "Cliente");

        lookupMap = new FieldMap();
        lookupMap.put("TIPO", clientType);
        lookupMap.put("CODIGO", client);
        lookupMap.put("NOMBREF", clientName);
        // Reads the client's fiscal name from CONTACTOS by type "C" and code, for display next to
        // the code.
        addLookup("TIPO,CODIGO", lookupMap, "CONTACTOS");        
        // The same map goes to addCheckedLookup against CLIENTES under the column label CLIENTE.
        addCheckedLookup("CODIGO", lookupMap, "CLIENTES", "CLIENTE");
        
        // Datos del cliente a facturar
        lookupMap = new FieldMap();        
        lookupMap.put("CODIGO", billable);
        lookupMap.put("PAGOSPDT", clientPayments);
        lookupMap.put("PDTSERV", clientPdtServicesView);
        lookupMap.put("PDTFACT", clientPdtInvoicesView);
        lookupMap.put("RLIMITE", clientCreditLimit);
        lookupMap.put("FORMAPAGO", new DefaultChainedValueHolder(clientPaymentMethodAlt));
        lookupMap.put("DTOCOM", new DefaultChainedValueHolder(commercialDiscount));
        lookupMap.put("DTOESP", new DefaultChainedValueHolder(specialDiscount));
        lookupMap.put("DTOPPAG", new DefaultChainedValueHolder(prepaymentDiscount));
        // The billable client's row supplies its own pending amounts and credit limit for the risk
        // display. Its payment method and discounts are mapped through DefaultChainedValueHolder
        // wrappers as well.
        addLookup("CODIGO", lookupMap, "CLIENTES");
        
        ConstantValueHolder repType = new ConstantValueHolder("R");
        lookupMap = new FieldMap();
        lookupMap.put("CODIGO", salesRep);
        lookupMap.put("TIPO", repType);
        // The rep's commission is mapped with Numbers.ZERO as the second argument of
        // DefaultChainedValueHolder.
        lookupMap.put("COMISION", new DefaultChainedValueHolder(commission, Numbers.ZERO));
        addLookup("CODIGO", lookupMap, "REPRESENTANTES", "Representante");

        // Datos de contacto
        lookupMap = new FieldMap();
        lookupMap.put("TIPO", repType);
        lookupMap.put("CODIGO", salesRep);
        lookupMap.put("NOMBREF", salesRepName);
        addLookup("TIPO,CODIGO", lookupMap, "CONTACTOS");        
        addLinkedLookup("CODIGO", lookupMap, "REPRESENTANTES");
        
        lookupMap = new FieldMap();
        lookupMap.put("CLIENTE", client);
        lookupMap.put("REPRESENTANTE", salesRep);
        lookupMap.put("COMISION", new DefaultChainedValueHolder(commission));
        // A commission row for the specific client and rep pair, keyed on both codes, is mapped
        // into the commission field.
        addLookup("CLIENTE,REPRESENTANTE", lookupMap, "REPCOMISIONES");

        // Both payment-method chains resolve the method's name through FORMASPAGO, whichever
        // client row set the method.
        chainLookup(clientPaymentMethod, paymentMethodNameChain, "FORMASPAGO");
        chainLookup(clientPaymentMethodAlt, paymentMethodNameChain, "FORMASPAGO");
        // Payment method 1 is the default before any client lookup sets one.
        setDefaultValue(paymentMethod, 1);
        addNameLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
    }

    /**
     * bindYear keeps the year field tied to the document date through the session.
     */
    private void setupListeners() {
        app.appSession.bindYear(this, year, date);

        // Complements setDateField: moving to a later status fills a missing presented date, and
        // "2" or "3" also fill a missing end date. Dates already set are never overwritten.
        addChangeListener(status, () -> {
            String statusValue = (String) status.getObject();
            if ((("1".equals(statusValue) || "2".equals(statusValue) || "3".equals(statusValue))) && presentedDate.getObject() == null) {
                presentedDate.setObject((Object) new XDate());
            }
            if (("2".equals(statusValue) || "3".equals(statusValue)) && endDate.getObject() == null) {
                endDate.setObject((Object) new XDate());
            }
        });
        // Runs after the client lookup. It first recalculates credit risk from both groups of
        // client holders.
        addLookupListener(client, () -> {
            creditRisk.recalculateWithTax(
                creditLimit,clientPaymentsLink,clientPdtServices,clientPdtInvoices,
                clientCreditLimit,clientPayments,clientPdtServicesView,clientPdtInvoicesView
            );
            // fiscalName stands for the whole group. The group is toggled only when its enabled
            // state disagrees with whether a client code is set. When a code arrives, the manual
            // client data is cleared. Moving from one client code to another leaves the group as
            // it is.
            boolean clientIsNull = client.getObject() == null;
            if (fiscalName.isEnabled() != clientIsNull) {
                setFieldsEnabled(clientIsNull);
                if (!clientIsNull) {
                    for (ObjectHolder field : fields) {
                        field.setObject(null);
                    }
                }
            }
        });
        TaxIdPairField.bind(this, taxIdType, taxId, countryCode, country);
        
        // Registers the two withholding keys so the cache can hold them before any record is
        // loaded.
        budgetData.addKey("BASERET");
        budgetData.addKey("PORRET");
        addEditListener(withholdingBase, this::updateWithholding);
        addEditListener(withholdingPercent, this::updateWithholding);
    }

    /**
     * Recomputes the withholding amount as base × percent / 100, rounded half-up to 2 decimals.
     * For example, a base of 1234.50 and a percent of 15 give 18517.50 / 100 = 185.175, which
     * rounds to 185.18. If both inputs equal the cached pair, the method returns without touching
     * the amount, so a loaded amount survives until an input really changes. If either input is
     * null, the amount becomes zero.
     */
    private void updateWithholding() {
        BigDecimal base = withholdingBase.getDecimal();
        BigDecimal percent = withholdingPercent.getDecimal();
        BigDecimal retImp = Numbers.ZERO;
        if (ObjectEquality.isEqual(base, budgetData.get("BASERET"))
                && ObjectEquality.isEqual(percent, budgetData.get("PORRET"))) {
            return;
        }
        if (base != null && percent != null) {
            retImp = base.multiply(percent).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
        }
        // The inputs are cached before the amount is written, so the next edit is compared against
        // them.
        budgetData.put("BASERET", base);
        budgetData.put("PORRET", percent);
        withholdingAmount.setDecimal(retImp);
    }

    /**
     * Builds a header row with the key, client, date, credit risk and total, then a tab set. The
     * Data tab holds client details on the left and quote details in the center; the other tabs
     * come from the shared app panel.
     */
    final void buildPanel() {
        FormPanel form = new FormPanel();
        form.setBorder(new FormBorder());
        form.append("A\u00f1o:", year);
        form.append("S:", series);
        form.append("N\u00ba:", number);
        form.newLine();
        form.append("Cliente:", client, clientName);
        form.append("Fecha:", date);
        form.append("Riesgo disp:", creditRisk);
        form.append("Total:", total);
        // The focus order jumps from the date to the fiscal name and then to the status.
        FormUtils.setFocusChain(date, fiscalName, status);

        FormPanel2 clientPanel = new FormPanel2();
        clientPanel.setBorder(new FormBorder("Cliente"));
        clientPanel.addRow("Nombre F:", fiscalName);
        clientPanel.addRow("Nombre C:", tradeName);
        // Both linked fields are paired with each other, so the NIF row shows the tax ID type and
        // the number side by side.
        clientPanel.addRow("NIF:",
                new LinkedField(taxIdType, taxId, false),
                new LinkedField(taxId, taxIdType, false));
        clientPanel.addRow("Domicilio:", address);
        clientPanel.addRow("'' :", address2);
        clientPanel.addRow("C. postal:", postalCode);
        clientPanel.addRow("Poblaci\u00f3n:", city);
        clientPanel.addRow("Provincia:", province);
        clientPanel.addRow("Pa\u00eds:", countryCode, country);
        FormUtils.setFocusChain(countryCode, phone);
        clientPanel.addRow("Tel\u00e9fono:", phone, "  Fax:");
        clientPanel.append(fax);
        clientPanel.addRow("e-mail:", email);
        clientPanel.addRow("web:", web);
        clientPanel.addRow("Contacto:", contact);

        // Formulario de los datos principales del presupuesto
        FormPanel2 detailsPanel = new FormPanel2();
        detailsPanel.setBorder(new FormBorder());
        detailsPanel.addRow("Situaci\u00f3n:", status);
        detailsPanel.addRow("Presentado:", presentedDate);
        detailsPanel.addRow("Finalizado:", endDate);
        detailsPanel.append(" Mano obra:", labourTotal);
        detailsPanel.addGap(4);
        detailsPanel.append("Proyecto:", project, projectName);
        detailsPanel.addRow("Referencia:", reference);
        detailsPanel.addGap(4);
        detailsPanel.append("Forma pago:", paymentMethod, paymentMethodName);
        detailsPanel.addRow("% Dto. com:", commercialDiscount);
        detailsPanel.append(" Esp:", specialDiscount);
        detailsPanel.append(" P.P:", prepaymentDiscount);
        detailsPanel.addRow("Tipo tarifa:", rateType);
        detailsPanel.append(" T. dto:", rateDiscount);
        detailsPanel.append(" T. especial:", clientRate);
        detailsPanel.addGap(4);
        detailsPanel.addRow("Portes:", carriage);
        detailsPanel.append(" Embalajes:");
        detailsPanel.append(packaging);
        detailsPanel.addGap(4);
        detailsPanel.append("Representante:", salesRep, salesRepName);
        // The commission row is laid out only for users allowed to see rep commissions. The field
        // stays bound either way.
        if (app.canViewRepresentativeCommissions()) {
            detailsPanel.addRow("Comisi\u00f3n:", commission, "%");
        }
        detailsPanel.addGap(4);
        detailsPanel.addRow("Base retenci\u00f3n:", withholdingBase);
        detailsPanel.append("%:", withholdingPercent);
        detailsPanel.append("Imp:", withholdingAmount);
        detailsPanel.addGap(4);
        detailsPanel.append("Moneda:", currency, currencyName);
        detailsPanel.addRow("Cambio:", exchangeRate, exchangeInfo);
        detailsPanel.append(AppIcons.CURRENCY);
        // Ties the exchange rate to the currency and the withholding amount through the app panel.
        app.linkCurrency(exchangeRate, currency, withholdingAmount);

        JPanel middlePanel;

        middlePanel = new JPanel(new BorderLayout());
        middlePanel.add(clientPanel, BorderLayout.WEST);
        middlePanel.add(detailsPanel, BorderLayout.CENTER);
        
        TabbedPane movementTabs = new TabbedPane();
        // These list panels belong to other forms of the shared app panel; this form only places
        // them in tabs.
        movementTabs.add("Pedidos compra", app.purchaseOrderList.getListPanel());        
        movementTabs.add("Albaranes compra", app.deliveryNoteList.getListPanel());
        movementTabs.add("Pedidos venta", app.salesOrdersForm.getListPanel());
        movementTabs.add("Albaranes venta", app.deliveryNotesForm.getListPanel());
        movementTabs.add("Trabajos", app.jobsForm.getListPanel());
        movementTabs.add("Traspasos", app.transfersForm.getListPanel());
        
        TabbedPane notesPanel = new TabbedPane();
        notesPanel.addTab("Datos", middlePanel);
        notesPanel.addTab("L\u00edneas", app.linesForm.buildContent());
        notesPanel.addTab("Movimientos", movementTabs);
        notesPanel.addTab("Seguimiento", app.followUpForm.buildContent());
        notesPanel.addTab("Observaciones", notes);
        notesPanel.addTab("Obs. internas", internalNotes);
        notesPanel.addTab("Documentos", app.actionBar.createPanel());
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(form, "North");
        panel.add(notesPanel, "Center");
        getContentPanel().add(panel);
    }
    
    /**
     * The new total is the saved TOTAL minus the saved TOTALMOB plus the TOTALMOB in the form, so
     * only the labour figure typed here replaces its saved part. For example, a saved total of
     * 1000 with saved labour of 200 and labour now 250 gives 1000 - 200 + 250 = 1050. A missing
     * figure counts as zero.
     */
    @Override
    public void computeTotal() throws ValidationException,
            EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        BigDecimal totalNew = getAmount(getSavedFieldMap(), "TOTAL");
        BigDecimal mobNew = getAmount(getSavedFieldMap(), "TOTALMOB");
        BigDecimal mobOld = getAmount(getFieldMap(), "TOTALMOB");
        total.setObject((Object) totalNew.subtract(mobNew).add(mobOld));
        super.computeTotal();
    }

    private BigDecimal getAmount(FieldMap data, String name) {
        BigDecimal value = data.getDecimal(name);
        return value == null ? Numbers.ZERO : value;
    }

    /**
     * The blocked check runs first, so a blocked client stops the save with an exception before
     * the parent form writes anything.
     */
    @Override
    @SneakyThrows
    public void save() throws
            EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException {
        checkNotBlocked();
        super.save();
    }

    /**
     * Only a Boolean true counts as blocked; null or false pass. The SQLException, and any failure
     * of the cast, is rethrown unchanged through rethrowUnchecked, so callers see the checked
     * exception without declaring it.
     */
    protected void checkNotBlocked() {
        try {
            Boolean blocked = (Boolean) this.blocked.getObject();
            if (blocked != null && blocked) {
                throw new SQLException("El cliente está bloqueado");
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    public void clear() throws
            EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException {
        // The withholding cache is emptied first, so the next base or percent edit on the blank
        // form always recomputes the amount.
        budgetData.clear();
        super.clear();
        // A cleared form has no client code, so the manual client data must be editable again.
        setFieldsEnabled(true);
    }

    /**
     * After the parent reloads the fields, the cache copies the whole field map and then stores
     * the withholding inputs under the keys updateWithholding compares against.
     */
    @Override
    @SneakyThrows
    public void refresh() {
        super.refresh();
        budgetData.copyFrom(getFieldMap());
        budgetData.put("BASERET", withholdingBase.getDecimal());
        budgetData.put("PORRET", withholdingPercent.getDecimal());
    }
    
    private void setFieldsEnabled(boolean value) {
        for (ObjectHolder field : fields) {
            setFieldEnabled((JComponent) field, value);
        }
    }

    /**
     * The menu is only offered for a saved, unmodified record. It is built once, on first use, so
     * the rights checked in fillMenu are those at that moment. Entries that need a client code are
     * re-enabled on every call, and creating a client needs no code but a fiscal name. The chosen
     * label is passed to runAction.
     */
    @Override
    public void showMenu() throws EOFException,
            FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException,
            SQLException {
        if (isNewRecord() || isModified()) {
            return;
        }
        if (menu == null) {
            menu = new PopupMenu(getMainApp(), "Presupuestos - Menú");
            fillMenu(menu);
        }
        boolean existsClient = client.getObject() != null;
        menu.setItemEnabled("Alta de cliente",
                !existsClient && fiscalName.getObject() != null);
        menu.setItemEnabled("Generar pedido de compra",
                existsClient);
        menu.setItemEnabled("Generar albarán de compra",
                existsClient);
        menu.setItemEnabled("Generar pedido de venta",
                existsClient);
        menu.setItemEnabled("Generar albarán de venta",
                existsClient);
        menu.setItemEnabled("Generar trabajo",
                existsClient);
        runAction((String) menu.choose());
    }
    
    /**
     * Entries are added only for the tables or permissions the user holds. The labels are also the
     * action keys in runAction, so a label changed here must change there too.
     */
    protected void fillMenu(PopupMenu menu) {
        UserRights rights = getMainApp().getUserRights();
        if (rights.canAccess("CLIENTES")) {
            menu.addItem("Alta de cliente");
        }
        if (rights.canAccess("COMPEDIDOS")) {
            menu.addItem("Generar pedido de compra");
        }
        if (rights.canAccess("COMALBARANES")) {
            menu.addItem("Generar albarán de compra");
        }
        if (rights.canAccess("VENPEDIDOS")) {
            menu.addItem("Generar pedido de venta");
        }
        if (rights.canAccess("VENALBARANES")) {
            menu.addItem("Generar albarán de venta");
        }
        if (rights.canAccess("TRABAJOS")) {
            menu.addItem("Generar trabajo");
        }
        if (rights.canAccess("TRASPASOS")) {
            menu.addItem("Generar albarán de traspaso");
        }
        menu.addItem("Duplicar el presupuesto");
        if (app.canChangeConditions()) {
            menu.addItem("Actualizar precios de artículos");
        }
        // The profit report needs both permissions, for purchase and for sales valuations.
        if (rights.hasPermission("VALORAR_INF_COMPRAS")
                && rights.hasPermission("VALORAR_INF_VENTAS")) {
            menu.addItem("Informe de beneficios del presupuesto");
        }
        menu.addItem("Exportar a Excel");
        if (app.canChangeConditions()) {
            menu.addItem("Asignar tarifa al presupuesto");
        }
        menu.addItem("Enviar el presupuesto por e-mail");
    }
    
    /**
     * Dispatches on the exact menu label. A null choice means the menu was dismissed and nothing
     * runs, and a label not listed here is ignored.
     */
    @SneakyThrows
    private void runAction(String action) throws EOFException,
            FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException,
            SQLException {
        if (action == null) {
            return;
        }
        switch (action) {
            case "Alta de cliente":
                createClient();
                break;
            case "Generar pedido de compra":
                createPurchaseOrder();
                break;
            case "Generar albarán de compra":
                createPurchaseDelivery();
                break;
            case "Generar pedido de venta":
                createSalesOrder();
                break;
            case "Generar albarán de venta":
                createSalesDelivery();
                break;
            case "Generar trabajo":
                createJob();
                break;
            case "Generar albarán de traspaso":
                createTransfer();
                break;
            case "Duplicar el presupuesto":
                duplicate();
                break;
            case "Actualizar precios de artículos":
                updatePrices();
                break;
            case "Informe de beneficios del presupuesto":
                showProfitReport();
                break;
            case "Exportar a Excel":
                exportExcel();
                break;
            case "Asignar tarifa al presupuesto":
                assignRate();
                break;
            case "Enviar el presupuesto por e-mail":
                // The mail module receives the current record key.
                getMainApp().runModule("MailPresupuestos", getCurrentKey());
                break;
        }
    }
    
    /**
     * Each create* method builds its dialog on the shared app panel only once and reuses it
     * afterwards. The blocked check runs before the dialog opens, so a blocked client never
     * reaches it.
     */
    private void createPurchaseOrder() {
        if (app.purchaseOrderDialog == null) {
            app.purchaseOrderDialog = new PurchaseOrderDialog(app);
        }
        checkNotBlocked();
        app.purchaseOrderDialog.open();
    }

    private void createPurchaseDelivery() {
        if (app.purchaseDeliveryDialog == null) {
            app.purchaseDeliveryDialog = new PurchaseDeliveryNoteDialog(app);
        }
        checkNotBlocked();
        app.purchaseDeliveryDialog.open();
    }

    private void createSalesOrder() {
        if (app.salesOrderDialog == null) {
            app.salesOrderDialog = new SalesOrderDialog(app);
        }
        checkNotBlocked();
        app.salesOrderDialog.open();
    }

    private void createSalesDelivery() {
        if (app.salesNoteDialog == null) {
            app.salesNoteDialog = new SalesNoteDialog(app);
        }
        checkNotBlocked();
        app.salesNoteDialog.open();
    }

    private void createJob() {
        if (app.workOrderDialog == null) {
            app.workOrderDialog = new WorkOrderDialog(app);
        }
        checkNotBlocked();
        app.workOrderDialog.open();
    }

    private void createTransfer() {
        if (app.transferNoteDialog == null) {
            app.transferNoteDialog = new TransferNoteDialog(app);
        }
        checkNotBlocked();
        app.transferNoteDialog.open();
    }

    private void duplicate() {
        if (app.duplicateDialog == null) {
            app.duplicateDialog = new DuplicateBudgetDialog(app);
        }
        checkNotBlocked();
        app.duplicateDialog.open();
    }

    /**
     * Runs the PRECIOS menu statement with the array built by the app panel, updates the lines,
     * and then reloads the form so it shows the new prices. Failures inside the task are rethrown
     * unchecked.
     */
    private void updatePrices() throws EOFException,
            FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException,
            SQLException {
        execute(() -> {
            try (PreparedStatement ps = app.prepareMenuStatement("PRECIOS")) {
                app.buildMenuArray(ps);
                ps.executeUpdate();
                app.updateLines();
            } catch (Throwable ex) {
                throw rethrowUnchecked(ex);
            }
        });
        reload();
    }

    /**
     * The report name is the fiscal name typed by hand when there is no client code, and otherwise
     * the name read by the client lookup.
     */
    private void showProfitReport() {
        Integer clientId = (Integer) client.getObject();
        FieldMap data = new FieldMap("ANYO", "SERIE", "NUMERO", "FECHA", "CLIENTE", "NOMBRE");
        data.put("ANYO", year.getObject());
        data.put("SERIE", series.getObject());
        data.put("NUMERO", number.getObject());
        data.put("FECHA", date.getObject());
        data.put("CLIENTE", clientId);
        data.put("NOMBRE", clientId == null ? fiscalName.getObject() : clientName.getObject());
        getMainApp().runReport("BeneficiosPresupuesto", data);
    }

    /**
     * Nothing is exported unless the save dialog is confirmed. The chosen file is written inside
     * execute.
     */
    @SneakyThrows
    private void exportExcel() throws ValidationException,
            EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        final ExportDialog dialog = new ExportDialog();
        dialog.setCaption("Exportar a Excel");
        dialog.setFileName("presupuesto.xlsx");
        dialog.setExtension("xlsx");
        if (dialog.showSave(getMainApp())) {
            execute(() -> {
                exportLines(dialog.getFile());
            });
        }
    }

    /**
     * Writes a header of nine columns and then one row per quote line, in line order, for the
     * shown key. The three parameters follow the order ANYO, SERIE, NUMERO of the query. Failures
     * are rethrown unchecked.
     */
    private void exportLines(File file) throws
            FileNotFoundException, UnsupportedEncodingException {
        try (ReportOutput output = new ReportOutput(file)) {
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "SELECT LINEA,ARTICULO,NOMBRE,A.NOMBRE,CAJAS,UNIDADES,PRECIO,DESCUENTO,OBSERV,OBSINT"
                    + " FROM PRESUPLIN,ARTICULOS A"
                    + " WHERE ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?")) {
                output.write("Línea");
                output.write("Artículo");
                output.write("Descripción");
                output.write("Cajas");
                output.write("Unidades");
                output.write("Precio");
                output.write("% Dto.");
                output.write("Importe");
                output.write("Obs. internas");
                output.newRow();
                int param = 1;
                ps.setObject(param++, year.getObject());
                ps.setObject(param++, series.getObject());
                ps.setObject(param++, number.getObject());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    BigDecimal units = rs.getBigDecimal("UNIDADES");
                    BigDecimal price = rs.getBigDecimal("PRECIO");
                    BigDecimal discount = rs.getBigDecimal("DESCUENTO");
                    // The line amount is computed from units, price and discount by ArticlePricing
                    // rather than read from the table.
                    BigDecimal amount = ArticlePricing.applyDiscountTotal(units, price, discount);
                    String articleCode = rs.getString("ARTICULO");
                    // Lines without an article code use their own NOMBRE, and article lines use
                    // the article's name. The line's notes are appended after a space when
                    // present.
                    String description = rs.getString(articleCode == null ? "NOMBRE" : "A.NOMBRE");
                    String notes = rs.getString("OBSERV");
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(description);
                    if (notes != null) {
                        buffer.append(" " + notes);
                    }
                    output.write(rs.getObject("LINEA"));
                    output.write(articleCode);
                    output.write(buffer.toString());
                    output.write(rs.getObject("CAJAS"));
                    output.write(units);
                    output.write(price);
                    output.write(discount);
                    output.write(amount);
                    output.write(rs.getObject("OBSINT"));
                    output.newRow();
                }
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * If other clients already have the same tax ID, they are listed and the user must confirm
     * before the creation dialog opens. With no tax ID, the check is skipped.
     */
    private void createClient() throws ValidationException,
            EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        String params = findSameTaxId();
        if (params != null) {
            String message = "Los siguientes clientes tienen el mismo NIF: " + params
                    + "\n\n¿Desea dar de alta el cliente?";
            if (!Dialogs.confirm(app, app.getTitle(), message, "Sí", "No", Dialogs.QUESTION)) {
                return;
            }
        }
        if (app.customerDialog == null) {
            app.customerDialog = new CustomerCreateDialog(app);
        }
        app.customerDialog.open();
    }

    /**
     * Returns null without a query when no tax ID is entered. Otherwise the result of findByTaxId
     * for type "C" is returned as a string. The lambda cannot assign a local variable, so the
     * result passes through a NumericHolder.
     */
    @SneakyThrows
    private String findSameTaxId() throws ValidationException,
            EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        if (taxId.getObject() == null) {
            return null;
        }
        NumericHolder result = new NumericHolder();
        execute(() -> {
            String idNumber = (String) taxId.getObject();
            result.setValue(BaseDocument.findByTaxId(getConnection(), "C", idNumber));
        });
        return (String) result.getValue();
    }

    /**
     * The dialog is created once and reset on every open.
     */
    private void assignRate() throws ValidationException,
            EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        if (app.rateDialog == null) {
            app.rateDialog = new RateAssignDialog(app.budgetForm, app.linesForm, app.session,
                    "Presupuestos - Asignar tarifa");
        }
        app.rateDialog.reset();
        app.rateDialog.open();
    }

    /** La clave del presupuesto mostrado: año, serie y número. */
    final FieldMap getKeys() {
        FieldMap keys = new FieldMap("ANYO", "SERIE", "NUMERO");
        keys.put("ANYO", year.getObject());
        keys.put("SERIE", series.getObject());
        keys.put("NUMERO", number.getObject());
        return keys;
    }

    /**
     * Returns the value held by the inherited currency field.
     */
    final Integer getCurrency() {
        return currency.getValue();
    }

    // Relanza la excepción sin necesidad de declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape as if it were unchecked, so the
        // method never returns normally. Its RuntimeException return type lets callers write throw
        // rethrowUnchecked(ex), so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
