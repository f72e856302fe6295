/*
 * Builds a client query form that shows one CLIENTES row, keyed by the constant type "C" and the
 * code, joined on CODIGO to a second record with billing, discount, address and risk columns, plus
 * a CLICUBAN bank account and a NOTAS_PDTES pending figure. The constructor creates every field
 * and runs initFields, which binds columns, disables display-only fields and wires lookups.
 * layoutPanels, which the constructor does not call, places the header and the tab tree, and many
 * of its tabs come from panels held by the parent frame. Shipping and transport addresses copy the
 * main address until their check boxes are ticked.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;

class ClientForm2
extends BaseForm
implements ItemListener
{
  /**
   * Fixed value "C" bound to TIPO in both the main and the joined record, so every row this form
   * reads or writes uses that type together with the code.
   */
  private ObjectHolder clientType = new ConstantValueHolder("C");
  /**
   * Client code; NumberField width comes from the contract's code digit count, and the same holder
   * keys the joined record, the bank account map and the pending-notes map.
   */
  TextField code;
  private TextField fiscalName;
  private TextField tradeName;
  private TextField address;
  private TextField address2;
  private TextField postalCode;
  private TextField city;
  private TextField province;
  private TextField country;
  private TextField phone1;
  private TextField phone2;
  private TextField fax;
  private TextField email;
  private TextField website;
  private TextField contactPerson;
  private TextField startDate;
  private TextField endDate;
  private NifField taxId;
  private TextField countryCode;
  private TaxIdTypeField taxIdType;
  private TextAreaPanel notes;
  private CheckBox vatRate;
  private CheckBox surcharge;
  private CheckBox blocked;
  private TextField retentionRate;
  private TextField currency;
  private TextField currencyName;
  private TextField paymentMethod;
  private TextField paymentMethodName;
  private NumberField firstPaymentDay1;
  private NumberField firstPaymentDay2;
  private NumberField vacationStartDay1;
  private NumberField vacationStartMonth1;
  private NumberField vacationEndDay1;
  private NumberField vacationEndMonth1;
  private NumberField vacationStartDay2;
  private NumberField vacationStartMonth2;
  private NumberField vacationEndDay2;
  private NumberField vacationEndMonth2;
  /**
   * Plain holder with no widget: it carries the account code, bound both to CUEBAN in the joined
   * record and to CODIGO in the CLICUBAN map, which is how the joined row selects its bank row.
   */
  private MutableValueHolder bankAccount;
  private TextField iban;
  private TextField bankCode;
  private TextField branch;
  private TextField checkDigits;
  private TextField accountNumber;
  private TextField bankName;
  private TextField representative;
  private TextField representativeName;
  private DecimalField commercialDiscount;
  private DecimalField specialDiscount;
  private DecimalField promptPaymentDiscount;
  private NumberField rate;
  private NumberField discount;
  private TextField specialRate;
  private TextField carriage;
  private TextField carriageName;
  private TextField transportAgency;
  private TextField transportAgencyName;
  private CheckBox sendAddressCheck;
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
  private CheckBox transportAddressCheck;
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
  private TextField invoiceClient;
  private TextField invoiceClientName;
  private TextField emailSending;
  private TextField route;
  private TextField routeName;
  private DecimalField pendingPayments;
  private DecimalField pendingDelivery;
  private DecimalField pendingInvoices;
  private DecimalField pendingNotes;
  private DecimalField riskLimit;
  private DecimalField currentRisk;
  /**
   * Display-only total built on currentRisk; its value is refreshed from the risk limit and
   * pending amounts each time a record loads.
   */
  private TotalsField availableRisk;
  /**
   * Owning frame; it supplies the contract's code width and the panels embedded as tabs by
   * buildTabs and buildMainTabs.
   */
  final ContractFrame parent;

  /**
   * The frame is passed to the base class and also kept in parent, because field widths and later
   * tab building read from it.
   */
  ClientForm2(ContractFrame query) {
    super(query, "CONTACTOS", "Consulta de clientes");
    parent = query;
    code = new NumberField(parent.contract.getCodeDigits());
    fiscalName = new TextField(40);
    tradeName = new TextField(40);
    address = new TextField(40);
    address2 = new TextField(40);
    postalCode = new TextField(8,true);
    city = new TextField(40);
    province = new TextField(40);
    country = new TextField(40);
    phone1 = new TextField(15);
    phone2 = new TextField(15);
    fax = new TextField(15);
    email = new EmailField(this,"e-mail");
    website = new TextField(40);
    contactPerson = new TextField(40);
    startDate = new DateField();
    endDate = new DateField();
    taxId = new NifField();
    countryCode = new TextField(2,true);
    taxIdType = TaxIdPairField.createTypeField();
    notes = new TextAreaPanel();

    vatRate = new CheckBox("IVA");
    surcharge = new CheckBox("Recargo de equivalencia");
    blocked = new CheckBox("Bloquear ventas");

    retentionRate = new DecimalField(4,2);
    currency = new NumberField(2);
    currencyName = new TextField(20);
    paymentMethod = new NumberField(2);
    paymentMethodName = new TextField(30);
    firstPaymentDay1 = new NumberField(2);
    firstPaymentDay2 = new NumberField(2);
    vacationStartDay1 = new NumberField(2);
    vacationStartMonth1 = new NumberField(2);
    vacationEndDay1 = new NumberField(2);
    vacationEndMonth1 = new NumberField(2);
    vacationStartDay2 = new NumberField(2);
    vacationStartMonth2 = new NumberField(2);
    vacationEndDay2 = new NumberField(2);
    vacationEndMonth2 = new NumberField(2);
    bankAccount = new MutableValueHolder();
    iban = new TextField(4,true);
    bankCode = new NumericField(4,true);
    branch = new NumericField(4,true);
    checkDigits = new NumericField(2);
    accountNumber = new NumericField(10,true);
    bankName = new TextField(22);
    representative = new NumberField(parent.contract.getCodeDigits());
    representativeName = new TextField(37);
    commercialDiscount = new DecimalField(4,2,false);
    specialDiscount = new DecimalField(4,2,false);
    promptPaymentDiscount = new DecimalField(4,2,false);
    rate = new NumberField(1);
    discount = new NumberField(1);
    specialRate = new TextField(10);
    carriage = new NumberField(2);
    carriageName = new TextField(30);
    transportAgency = new NumberField(parent.contract.getCodeDigits());
    transportAgencyName = new TextField(37);

    sendAddressCheck = new CheckBox("Especificar dirección de envío");
    sendFiscalName = new TextField(40);
    sendTradeName = new TextField(40);
    sendAddress = new TextField(40);
    sendAddress2 = new TextField(40);
    sendPostalCode = new TextField(8,true);
    sendCity = new TextField(40);
    sendProvince = new TextField(40);
    sendCountry = new TextField(40);
    sendPhone = new TextField(15);
    sendEmail = new EmailField(this,"e-mail");
    transportAddressCheck = new CheckBox("Especificar dirección de transporte");
    transportFiscalName = new TextField(40);
    transportTradeName = new TextField(40);
    transportAddress = new TextField(40);
    transportAddress2 = new TextField(40);
    transportPostalCode = new TextField(8,true);
    transportCity = new TextField(40);
    transportProvince = new TextField(40);
    transportCountry = new TextField(40);
    transportPhone = new TextField(15);
    transportEmail = new EmailField(this,"e-mail");
    transportNotes = new TextAreaPanel();

    invoiceClient = new NumberField(parent.contract.getCodeDigits());
    invoiceClientName = new TextField(37);
    emailSending = new EmailField(this,"Envío por e-mail");
    route = new NumberField(2);
    routeName = new TextField(30);

    pendingPayments = new DecimalField(9,2);
    pendingDelivery = new DecimalField(9,2);
    pendingInvoices = new DecimalField(9,2);
    pendingNotes = new DecimalField(9,2);
    riskLimit = new DecimalField(9,2);
    currentRisk = new DecimalField(9,2);
    // Created after currentRisk because TotalsField takes that field in its constructor.
    availableRisk = new TotalsField(currentRisk);

    setFormKey("FRM_CLIENTES");
    setDeleteEnabled(false);
    setInsertEnabled(false);
    // Query mode with insert and delete off means this form only views and edits existing clients;
    // editing is then turned off too unless the user may modify CLIENTES.
    setQueryMode(true);
    if (!getApplication().getPermissions().canModify("CLIENTES")) { setEditEnabled(false); }
    // Both check boxes report to itemStateChanged, which throws for any other source, so only
    // these two may be registered with this listener.
    sendAddressCheck.addItemListener(this);
    transportAddressCheck.addItemListener(this);
    initFields();
  }

  /**
   * Bindings must exist before the copy chains, because bindCopyChain disables the shipping and
   * transport fields that fillDetailRecord has just bound.
   */
  private void initFields() {
    // Record's data
    fillFormRecord(getRecord());
    // Rows are identified by the pair TIPO,CODIGO, matching the clientType constant and code bound
    // in fillFormRecord.
    setKeyFields("TIPO,CODIGO");
    setSearchColumns("CODIGO,NOMBREF,NOMBREC",
       "CLIENTES");
    setRequired(fiscalName,"Nombre fiscal");

    // Master
    FieldMap filter = new FieldMap();
    // Builds the second record through the overridable fillDetailRecord, so a subclass changing
    // that method changes which joined columns are loaded.
    fillDetailRecord(filter);
    // The joined row is matched on CODIGO; it carries its own TIPO binding to the same constant.
    addJoinedTable("CODIGO",filter,"CLIENTES");
    JComponent[] fields = { startDate, taxIdType, taxId,
       vatRate, surcharge, retentionRate, blocked,
       vacationStartDay1, vacationEndDay1,
       vacationStartMonth1, vacationEndMonth1,
       vacationStartDay2, vacationEndDay2,
       vacationStartMonth2, vacationEndMonth2,
       commercialDiscount, specialDiscount,
       promptPaymentDiscount, discount, rate, specialRate,
       firstPaymentDay1, firstPaymentDay2, paymentMethod, currency,
       invoiceClient,
       pendingPayments, pendingDelivery, pendingInvoices, riskLimit,
       currentRisk, availableRisk
    };
    // These fields stay read-only on this form even when editing is allowed; values such as the
    // pending amounts and risk fields are shown but not typed in here.
    for (JComponent field : fields) { setFieldEnabled(field,false); }

    // Links
    setFieldEnabled(paymentMethod,false);
    // Each lookup pairs a code field with a name field, so the name follows the code entered,
    // using the named table.
    linkLookup(paymentMethod,paymentMethodName,"FORMASPAGO");
    linkLookup(currency,currencyName,"MONEDAS");
    // Contact links go through BindingHelper, and the agency link through TransportAgencyWindow,
    // instead of the form's own linkLookup.
    BindingHelper.linkContact(this,invoiceClient,invoiceClientName,"CLIENTES");
    BindingHelper.linkTitledContact(this,representative,representativeName,"REPRESENTANTES","Representante");
    TransportAgencyWindow.linkAgency(this,transportAgency,transportAgencyName,"Agencia de transporte");
    linkTitledLookup(carriage,carriageName,"TPORTES","Portes");
    linkTitledLookup(route,routeName,"CLIRUTAS","Ruta");

    // bankAccount
    FieldMap bankMap = new FieldMap();
    // CLIENTE ties the bank row to the current client, and CODIGO to the account code held in
    // bankAccount.
    bankMap.bind("CLIENTE",code);
    bankMap.bind("CODIGO",bankAccount);
    bankMap.bind("IBAN",iban);
    bankMap.bind("ENTIDAD",bankCode);
    bankMap.bind("SUCURSAL",branch);
    bankMap.bind("DCONTROL",checkDigits);
    bankMap.bind("CUENTA",accountNumber);
    bankMap.bind("NOMBRE",bankName);
    // Bank rows are matched on both CLIENTE and CODIGO, so a client with several accounts shows
    // the one whose code the joined record stores in CUEBAN.
    addReferencedTable("CLIENTE,CODIGO",
        bankMap,"CLICUBAN");

    // Pending notes
    FieldMap notesMap = new FieldMap();
    // Pending notes are fetched by client code alone and shown only in the risk panel;
    // pendingNotes is not one of the fields disabled above.
    notesMap.bind("CODIGO",code);
    notesMap.bind("PENDIENTE",pendingNotes);
    addDerivedTable("CODIGO",notesMap,"NOTAS_PDTES",true);

    // After loading: recompute the available risk and tick the address checks
    // when the stored addresses differ from the ones they would be copied from
    onRecordLoaded(() -> {
      // Runs after the loaded values are in the fields, so the available risk reflects the stored
      // limit and pending payments, deliveries and invoices.
      availableRisk.recalculateFrom(riskLimit,pendingPayments,pendingDelivery,pendingInvoices);
      // Transport is decided first and from stored values: it is ticked if any of its ten fields
      // differs from the matching shipping field. Example: shipping city Madrid and transport city
      // Toledo ticks it and lets transport be edited separately.
      transportAddressCheck.setSelected(
        !ObjectEquality.isEqual(sendFiscalName.getObject(),transportFiscalName.getObject()) ||
        !ObjectEquality.isEqual(sendTradeName.getObject(),transportTradeName.getObject()) ||
        !ObjectEquality.isEqual(sendAddress.getObject(),transportAddress.getObject()) ||
        !ObjectEquality.isEqual(sendAddress2.getObject(),transportAddress2.getObject()) ||
        !ObjectEquality.isEqual(sendPostalCode.getObject(),transportPostalCode.getObject()) ||
        !ObjectEquality.isEqual(sendCity.getObject(),transportCity.getObject()) ||
        !ObjectEquality.isEqual(sendProvince.getObject(),transportProvince.getObject()) ||
        !ObjectEquality.isEqual(sendCountry.getObject(),transportCountry.getObject()) ||
        !ObjectEquality.isEqual(sendPhone.getObject(),transportPhone.getObject()) ||
        !ObjectEquality.isEqual(sendEmail.getObject(),transportEmail.getObject())
      );
      // Shipping is ticked if any field differs from the main address; the main phone compared is
      // phone1, and phone2 is not copied. Because a box is unticked only when its values already
      // match, any copy that an untick triggers leaves the loaded values unchanged.
      sendAddressCheck.setSelected(
        !ObjectEquality.isEqual(fiscalName.getObject(),sendFiscalName.getObject()) ||
        !ObjectEquality.isEqual(tradeName.getObject(),sendTradeName.getObject()) ||
        !ObjectEquality.isEqual(address.getObject(),sendAddress.getObject()) ||
        !ObjectEquality.isEqual(address2.getObject(),sendAddress2.getObject()) ||
        !ObjectEquality.isEqual(postalCode.getObject(),sendPostalCode.getObject()) ||
        !ObjectEquality.isEqual(city.getObject(),sendCity.getObject()) ||
        !ObjectEquality.isEqual(province.getObject(),sendProvince.getObject()) ||
        !ObjectEquality.isEqual(country.getObject(),sendCountry.getObject()) ||
        !ObjectEquality.isEqual(phone1.getObject(),sendPhone.getObject()) ||
        !ObjectEquality.isEqual(email.getObject(),sendEmail.getObject())
      );
    });

    // Linked addresses
    bindCopyChain(fiscalName,   sendFiscalName,   transportFiscalName);
    // Each call links one main field to its shipping and transport counterparts; the argument
    // order main, shipping, transport matters because copies run only forward.
    bindCopyChain(tradeName,    sendTradeName,    transportTradeName);
    bindCopyChain(address,      sendAddress,      transportAddress);
    bindCopyChain(address2,     sendAddress2,     transportAddress2);
    bindCopyChain(postalCode,   sendPostalCode,   transportPostalCode);
    bindCopyChain(city,         sendCity,         transportCity);
    bindCopyChain(province,     sendProvince,     transportProvince);
    bindCopyChain(country,      sendCountry,      transportCountry);
    bindCopyChain(phone1,       sendPhone,        transportPhone);
    bindCopyChain(email,        sendEmail,        transportEmail);
    // Set after the chains, so both copied fiscal names are required; with the boxes unticked they
    // are filled from the main fiscal name, which is required too.
    setRequired(sendFiscalName,"Nombre fiscal dirección envío");
    setRequired(transportFiscalName,"Nombre fiscal dirección transporte");
  }

  /**
   * Binds the main CLIENTES columns: identity, names, address, tax id, contact data, dates and
   * notes.
   */
  private void fillFormRecord(FieldMap rec) {
    rec.bind("TIPO",clientType);
    rec.bind("CODIGO",code);

    rec.bind("NOMBREF",fiscalName);
    rec.bind("NOMBREC",tradeName);

    rec.bind("DOMICILIO", address);
    rec.bind("DOMICILIO2", address2);
    rec.bind("CPOSTAL",  postalCode);
    rec.bind("POBLACION", city);
    rec.bind("PROVINCIA", province);
    rec.bind("PAIS", country);
    rec.bind("CODPAIS", countryCode);
    // Tax id type and number are bound separately, then shown together in one NIF row by
    // buildGeneralTab.
    rec.bind("TIPONIF",  taxIdType);
    rec.bind("DNICIF",   taxId);
    rec.bind("TELEFONO1", phone1);
    rec.bind("TELEFONO2", phone2);
    rec.bind("FAX",      fax);
    rec.bind("EMAIL",    email);
    rec.bind("WEB",      website);
    rec.bind("CONTACTO",  contactPerson);
    rec.bind("FALTA",     startDate);
    rec.bind("FBAJA",     endDate);
    rec.bind("OBSERV",   notes);
  }

  /**
   * Binds the joined record's columns; it repeats the TIPO and CODIGO bindings so the joined row
   * uses the same key as the main record.
   */
  protected void fillDetailRecord(FieldMap rec2) {
    rec2.bind("TIPO",clientType);
    rec2.bind("CODIGO",code);
    rec2.bind("IVA",         vatRate);
    rec2.bind("REQUIV",      surcharge);
    rec2.bind("PORRET",      retentionRate);
    rec2.bind("MONEDA",      currency);
    rec2.bind("FORMAPAGO",   paymentMethod);
    rec2.bind("DFPAGO1",     firstPaymentDay1);
    rec2.bind("DFPAGO2",     firstPaymentDay2);
    rec2.bind("PAGOSPDT",    pendingPayments);
    rec2.bind("VACINID1",    vacationStartDay1);
    rec2.bind("VACINIM1",    vacationStartMonth1);
    rec2.bind("VACFIND1",    vacationEndDay1);
    rec2.bind("VACFINM1",    vacationEndMonth1);
    rec2.bind("VACINID2",    vacationStartDay2);
    rec2.bind("VACINIM2",    vacationStartMonth2);
    rec2.bind("VACFIND2",    vacationEndDay2);
    rec2.bind("VACFINM2",    vacationEndMonth2);
    // Stores the default bank account code that the CLICUBAN map looks up, linking this row to the
    // account fields.
    rec2.bind("CUEBAN",      bankAccount);
    rec2.bind("REPRESENTANTE",representative);
    // Discounts
    rec2.bind("TARIFA",      rate);
    rec2.bind("DESCUENTO",   discount);
    rec2.bind("TARIFACLI",   specialRate);
    rec2.bind("DTOCOM",      commercialDiscount);
    rec2.bind("DTOESP",      specialDiscount);
    rec2.bind("DTOPPAG",     promptPaymentDiscount);
    rec2.bind("ATRANSPORTE", transportAgency);
    rec2.bind("TPORTES",     carriage);
    // Addresses
    rec2.bind("ENOMBREF",    sendFiscalName);
    // E-prefixed columns hold the shipping address and T-prefixed ones the transport address,
    // filled from the fields bindCopyChain keeps in step.
    rec2.bind("ENOMBREC",    sendTradeName);
    rec2.bind("EDOMICILIO",  sendAddress);
    rec2.bind("EDOMICILIO2", sendAddress2);
    rec2.bind("ECPOSTAL",    sendPostalCode);
    rec2.bind("EPOBLACION",  sendCity);
    rec2.bind("EPROVINCIA",  sendProvince);
    rec2.bind("EPAIS",       sendCountry);
    rec2.bind("ETELEFONO",   sendPhone);
    rec2.bind("EEMAIL",      sendEmail);
    rec2.bind("TNOMBREF",    transportFiscalName);
    rec2.bind("TNOMBREC",    transportTradeName);
    rec2.bind("TDOMICILIO",  transportAddress);
    rec2.bind("TDOMICILIO2", transportAddress2);
    rec2.bind("TCPOSTAL",    transportPostalCode);
    rec2.bind("TPOBLACION",  transportCity);
    rec2.bind("TPROVINCIA",  transportProvince);
    rec2.bind("TPAIS",       transportCountry);
    rec2.bind("TTELEFONO",   transportPhone);
    rec2.bind("TEMAIL",      transportEmail);
    rec2.bind("TOBSERV",     transportNotes);
    // Others
    rec2.bind("CFACTURAR",   invoiceClient);
    rec2.bind("FACMAIL",     emailSending);
    rec2.bind("RUTA",        route);
    rec2.bind("PDTSERV",     pendingDelivery);
    rec2.bind("PDTFACT",     pendingInvoices);
    rec2.bind("RLIMITE",     riskLimit);
    // Sales block flag; it sits on the joined record, not on the main one.
    rec2.bind("BLOQUEADO",   blocked);
  }

  /**
   * Enabling follows the box: ticked fields become editable, unticked ones are disabled and
   * refilled from their source, so the saved values match what bindCopyChain would keep.
   */
  @Override
  public void itemStateChanged(ItemEvent event) {
    Object source = event.getSource();
    // Cast is safe only while the two listeners registered in the constructor are CheckBox
    // instances.
    boolean value = ((CheckBox)source).isSelected();
    if (sendAddressCheck == source) {
      setFieldEnabled(sendFiscalName,value);
      setFieldEnabled(sendTradeName,value);
      setFieldEnabled(sendAddress,value);
      setFieldEnabled(sendAddress2,value);
      setFieldEnabled(sendPostalCode,value);
      setFieldEnabled(sendCity,value);
      setFieldEnabled(sendProvince,value);
      setFieldEnabled(sendCountry,value);
      setFieldEnabled(sendPhone,value);
      setFieldEnabled(sendEmail,value);
      // On untick shipping is reset to the main address, with phone1 copied to sendPhone and email
      // to sendEmail.
      if (!value) {
        sendFiscalName.setObject(fiscalName.getObject());
        sendTradeName.setObject(tradeName.getObject());
        sendAddress.setObject(address.getObject());
        sendAddress2.setObject(address2.getObject());
        sendPostalCode.setObject(postalCode.getObject());
        sendCity.setObject(city.getObject());
        sendProvince.setObject(province.getObject());
        sendCountry.setObject(country.getObject());
        sendPhone.setObject(phone1.getObject());
        sendEmail.setObject(email.getObject());
        // Transport follows the new shipping values only when it is not itself ticked, so a
        // separately entered transport address is kept.
        if (!transportAddressCheck.isSelected()) { copySendToTransport(); }
      }
    }
    else if (transportAddressCheck == source) {
      setFieldEnabled(transportFiscalName,value);
      setFieldEnabled(transportTradeName,value);
      setFieldEnabled(transportAddress,value);
      setFieldEnabled(transportAddress2,value);
      setFieldEnabled(transportPostalCode,value);
      setFieldEnabled(transportCity,value);
      setFieldEnabled(transportProvince,value);
      setFieldEnabled(transportCountry,value);
      setFieldEnabled(transportPhone,value);
      setFieldEnabled(transportEmail,value);
      // Unticking transport makes it a copy of shipping again, whether shipping follows the main
      // address or was entered by hand.
      if (!value) { copySendToTransport(); }
    }
    else {
      // Reached only if this listener is attached to some other component, since only the two
      // address boxes are registered.
      throw new AssertionError();
    }
  }

  /**
   * Copies all ten shipping fields onto the transport fields, in the same pairs bindCopyChain
   * uses.
   */
  private void copySendToTransport() {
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

  /**
   * Makes second follow first while shipping is unticked, and third follow second while transport
   * is unticked. Example: with both unticked, typing a main city sets shipping and transport city;
   * with shipping ticked, only a shipping edit reaches transport.
   */
  private void bindCopyChain(ObjectHolder first, ObjectHolder second, ObjectHolder third) {
    onChange(first, () -> {
      // Writes third directly from first as well, so transport is updated even if setting second
      // does not fire second's own change hook.
      if (!sendAddressCheck.isSelected()) {
        second.setObject(first.getObject());
        if (!transportAddressCheck.isSelected()) {
          third.setObject(first.getObject());
        }
      }
    });
    // Covers edits made in the shipping field itself, which only happen when shipping is ticked
    // and therefore enabled.
    onChange(second, () -> {
      if (!transportAddressCheck.isSelected()) { third.setObject(second.getObject()); }
    });
    // Both copies start disabled; itemStateChanged enables them when their box is ticked.
    setFieldEnabled((JComponent)second,false);
    setFieldEnabled((JComponent)third,false);
  }

  /**
   * Header with code and names goes north and the full tab tree fills the centre of the content
   * panel.
   */
  final void layoutPanels() {
    getContentPanel().add(buildHeaderPanel(),"North");
    getContentPanel().add(buildMainTabs(),"Center");
  }

  /**
   * Header shows only code and the two names; these fields stay visible above every tab.
   */
  private JComponent buildHeaderPanel() {
    FormPanel headerFields = new FormPanel();
    headerFields.setBorder(new FormBorder());
    headerFields.addField("Cód:",code);
    headerFields.addField("Nombre fiscal:",fiscalName);
    headerFields.addField("Nombre comercial:",tradeName);
    return headerFields;
  }

  /**
   * Builds the Datos sub-tabs: three from this form and three from panels owned by the parent
   * frame.
   */
  private JComponent buildTabs() {
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("General",buildGeneralTab());
    tabs.addTab("Facturación",buildBillingTab());
    tabs.addTab("Direcciones",buildAddressTab());
    tabs.addTab("Clasificación",parent.linesPanel.buildPanel());
    tabs.addTab("Seguimiento",parent.detailPanel.createSummaryPanel());
    tabs.addTab("Documentos",parent.listPanel.buildDocumentsPanel());
    return tabs;
  }

  /**
   * Identity and address fields on the left; tax flags on top and the risk summary below them on
   * the right.
   */
  private JComponent buildGeneralTab() {
    FormPanel2 generalForm = new FormPanel2();
    generalForm.setBorder(new FormBorder());
    // Each LinkedField pairs one tax id part with the other, so the type and the number sit in one
    // row.
    generalForm.addPairRow("NIF:",
      new LinkedField(taxIdType,taxId,false),
      new LinkedField(taxId,taxIdType,false));
    generalForm.addRow("Domicilio:", address);
    generalForm.addRow("'' :", address2);
    generalForm.addRow("Código postal:", postalCode);
    generalForm.addRow("Población:", city);
    generalForm.addRow("Provincia:", province);
    generalForm.addPairRow("País:", countryCode, country);
    generalForm.addPairRow("Teléfonos:",phone1,phone2);
    generalForm.addRow("Fax:", fax);
    generalForm.addRow("e-mail:", email);
    generalForm.addRow("web:", website);
    generalForm.addRow("Contacto:", contactPerson);
    generalForm.addRowWithSuffix("Fecha de alta:", startDate, "  Baja:");
    generalForm.append(endDate);
    FormPanel2 taxForm = new FormPanel2();
    taxForm.setBorder(new FormBorder());
    taxForm.addComponentRow(vatRate);
    taxForm.appendLabeled("    Retención fiscal:", retentionRate);
    taxForm.appendLabel("%");
    taxForm.addComponentRow(surcharge);
    taxForm.addComponentRow(blocked);
    // Pending amounts first, then a gap, then current, limit and available risk, the last
    // recomputed on load.
    FormPanel2 riskForm = new FormPanel2();
    riskForm.setBorder(new FormBorder());
    riskForm.addRow("Pagos pendientes:",pendingPayments);
    riskForm.addRow("Pdte. de servir:", pendingDelivery);
    riskForm.addRow("Pdte. de facturar:", pendingInvoices);
    riskForm.addRow("Notas pendientes:",pendingNotes);
    riskForm.addGap(6);
    riskForm.addRow("Riesgo actual:",currentRisk);
    riskForm.addRow("Riesgo límite:",riskLimit);
    riskForm.addRow("Riesgo disponible:",availableRisk);
    // Tax flags are placed north and the risk panel in the centre, so the risk form takes the
    // remaining height.
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(taxForm, "North");
    topPanel.add(riskForm, "Center");
    JPanel bodyPanel = new JPanel(new BorderLayout());
    bodyPanel.add(generalForm,"West");
    bodyPanel.add(topPanel,"Center");
    return bodyPanel;
  }

  /**
   * Left side holds payment, contact links and the bank account; right side holds vacation periods
   * and discounts.
   */
  private JComponent buildBillingTab() {
    FormPanel2 billingForm = new FormPanel2();
    billingForm.setBorder(new FormBorder());
    billingForm.addPairRow("Moneda:", currency, currencyName);
    billingForm.addPairRow("Forma de pago:", paymentMethod, paymentMethodName);
    billingForm.addPairRow("Cliente a facturar:", invoiceClient,invoiceClientName);
    billingForm.addRow("Envío por e-mail:", emailSending);
    billingForm.addGap(6);
    billingForm.addPairRow("Representante:", representative, representativeName);
    billingForm.addPairRow("Ruta:", route, routeName);
    billingForm.addPairRow("Agencia transporte:", transportAgency, transportAgencyName);
    billingForm.addPairRow("Portes:", carriage, carriageName);
    FormPanel bankForm = new FormPanel();
    bankForm.setBorder(new FormBorder("Cuenta bancaria por defecto:"));
    bankForm.addField("IBAN:",iban);
    bankForm.addField("Entid:", bankCode);
    bankForm.addField("Suc:", branch);
    bankForm.addField("DC:", checkDigits);
    bankForm.addField("Cuenta:", accountNumber);
    bankForm.addField("Banco:", bankName);
    JPanel leftPanel = new JPanel(new BorderLayout());
    leftPanel.add(billingForm,"North");
    leftPanel.add(bankForm,"Center");
    // Each vacation period is entered as start day and month then end day and month, four
    // two-digit fields per row.
    FormPanel2 vacationForm = new FormPanel2();
    vacationForm.setBorder(new FormBorder("Periodo vacacional (día y mes)"));
    vacationForm.addRow("1. Inicio:", vacationStartDay1);
    vacationForm.append(vacationStartMonth1);
    vacationForm.appendLabel("Fin:");
    vacationForm.append(vacationEndDay1);
    vacationForm.append(vacationEndMonth1);
    vacationForm.addRow("2. Inicio:", vacationStartDay2);
    vacationForm.append(vacationStartMonth2);
    vacationForm.appendLabel("Fin:");
    vacationForm.append(vacationEndDay2);
    vacationForm.append(vacationEndMonth2);
    FormPanel2 discountForm = new FormPanel2();
    discountForm.setBorder(new FormBorder());
    discountForm.addRowWithSuffix("Dto. comercial:", commercialDiscount, "%");
    discountForm.addRowWithSuffix("Dto. especial:", specialDiscount, "%");
    discountForm.addRowWithSuffix("Dto. pronto pago:", promptPaymentDiscount, "%");
    discountForm.addGap(6);
    // Rate and discount type share one row, discount being appended after the suffix label.
    discountForm.addRowWithSuffix("Tarifa:", rate, " Tipo dto:");
    discountForm.append(discount);
    discountForm.addRow("Tarifa especial:", specialRate);
    discountForm.addPairRow("Días fijos pago:", firstPaymentDay1, firstPaymentDay2);
    JPanel rightPanel = new JPanel(new BorderLayout());
    rightPanel.add(vacationForm,"North");
    rightPanel.add(discountForm, "Center");
    JPanel billingPanel = new JPanel(new BorderLayout());
    billingPanel.add(leftPanel, "West");
    billingPanel.add(rightPanel, "Center");
    return billingPanel;
  }

  /**
   * Shipping and transport forms each start with their check box, so ticking it enables the fields
   * directly below.
   */
  private JComponent buildAddressTab() {
    FormPanel2 shippingForm = new FormPanel2();
    shippingForm.setBorder(new FormBorder());
    shippingForm.addRow("", sendAddressCheck);
    shippingForm.addRow("Nombre fiscal:", sendFiscalName);
    shippingForm.addRow("''  Comercial:",sendTradeName);
    shippingForm.addRow("Domicilio:", sendAddress);
    shippingForm.addRow("'' :", sendAddress2);
    shippingForm.addRow("Código postal:", sendPostalCode);
    shippingForm.addRow("Población:", sendCity);
    shippingForm.addRow("Provincia:", sendProvince);
    shippingForm.addRow("País:", sendCountry);
    shippingForm.addRow("Teléfono:", sendPhone);
    shippingForm.addRow("e-mail:", sendEmail);
    FormPanel2 transportForm = new FormPanel2();
    transportForm.setBorder(new FormBorder());
    transportForm.addRow("", transportAddressCheck);
    transportForm.addRow("Nombre fiscal:", transportFiscalName);
    transportForm.addRow("''  Comercial:", transportTradeName);
    transportForm.addRow("Domicilio:", transportAddress);
    transportForm.addRow("'' :", transportAddress2);
    transportForm.addRow("Código postal:", transportPostalCode);
    transportForm.addRow("Población:", transportCity);
    transportForm.addRow("Provincia:", transportProvince);
    transportForm.addRow("País:", transportCountry);
    transportForm.addRow("Teléfono:", transportPhone);
    transportForm.addRow("e-mail:", transportEmail);
    // Transport notes get their own tab rather than sitting in the transport form.
    TabbedPane addressTabs = new TabbedPane();
    addressTabs.addTab("Envío", shippingForm);
    addressTabs.addTab("Transporte",transportForm);
    addressTabs.addTab("Observ. transporte", transportNotes);
    return addressTabs;
  }

  /**
   * Top-level tabs: client data from buildTabs, the client notes, and lists or editors supplied by
   * the parent frame's panels.
   */
  private JComponent buildMainTabs() {
    TabbedPane consumptionTabs = new TabbedPane();
    consumptionTabs.addTab("Albaranes", parent.packagePanel.buildEditor());
    consumptionTabs.addTab("Trabajos", parent.statusPanel.buildEditor());
    consumptionTabs.addTab(" T P V ", parent.tracePanel.buildEditor());
    TabbedPane salesTabs = new TabbedPane();
    salesTabs.addTab("Albaranes", parent.carrierPanel.getTable());
    salesTabs.addTab("Pedidos", parent.ownerPanel.getTable());
    salesTabs.addTab("Presupuestos", parent.copyPanel.getTable());
    salesTabs.addTab("Contratos", parent.limitPanel.getTable());
    TabbedPane jobsTabs = new TabbedPane();
    jobsTabs.addTab("Trabajos", parent.rangePanel.getTable());
    jobsTabs.addTab("Avisos", parent.noticePanel.getTable());
    jobsTabs.addTab("Proyectos", parent.reportPanel.getTable());
    TabbedPane collectionsTabs = new TabbedPane();
    collectionsTabs.addTab("Cobros pendientes", parent.formPanel.getTable());
    collectionsTabs.addTab("Todos los cobros", parent.invoicePanel.getTable());
    TabbedPane mainTabs = new TabbedPane();
    // buildTabs is called here, so the Datos tab is built each time layoutPanels runs.
    mainTabs.addTab("Datos", buildTabs());
    mainTabs.addTab("Cobros", collectionsTabs);
    mainTabs.addTab("Facturas", parent.sharePanel.createContent());
    mainTabs.addTab("Consumo", consumptionTabs);
    mainTabs.addTab("Ventas", salesTabs);
    mainTabs.addTab("Trabajos", jobsTabs);
    mainTabs.addTab("Observaciones", notes);
    return mainTabs;
  }

  /**
   * Opens the full client form for the current code, passing only CODIGO as the key.
   */
  @Override
  public void openRecord() {
    FieldMap rec2 = new FieldMap("CODIGO");
    // Reads the code at call time, so it opens whichever client is loaded now.
    rec2.put("CODIGO",code.getObject());
    getApplication().openForm("CLIENTES",rec2);
  }

}
