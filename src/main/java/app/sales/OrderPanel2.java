/*
 * Sales-order form panel that adds shipping and packaging charges, an agent and zone head with
 * commissions, tariff fields and an optional transport address to the base order form.
 * addDataFields registers fields under column names, and loadTabs wires lookups and joins so that
 * choosing a customer, agent or zone head fills related holders such as risk values, payment form
 * and commissions. initListeners ties the customer field to the credit-risk recalculation. It also
 * ties the transport checkbox to the editability, clearing and tab state of the transport fields.
 * The popup menu adds order actions, two of which open dialogs that are created once and reused.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ChainedValueHolder;
import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lombok.SneakyThrows;

public class OrderPanel2 extends OrderFormBase {

  MutableValueHolder format = new MutableValueHolder();
  private DecimalField shipping = new DecimalField(8, 2);
  private DecimalField packaging = new DecimalField(8, 2);
  private TextField agent;
  private TextField agentName = new TextField(40);
  private DecimalField commission = new DecimalField(4, 2, false);
  private TextField zoneHead;
  private TextField zoneHeadName = new TextField(40);
  private DecimalField zoneHeadCommission = new DecimalField(4, 2, false);
  private TextField tariff = new NumberField(1);
  private TextField discount = new NumberField(1);
  private TextField customerTariff = new TextField(10);
  private CheckBox shipToCheck = new CheckBox("Especificar dirección de trasporte");
  private TextField shipFiscalName = new TextField(40);
  private TextField shipTradeName = new TextField(40);
  private TextField shipAddress = new TextField(40);
  private TextField shipAddress2 = new TextField(40);
  private TextField shipZip = new TextField(8, true);
  private TextField shipCity = new TextField(40);
  private TextField shipProvince = new TextField(40);
  private TextField shipCountry = new TextField(40);
  private TextField shipPhone = new TextField(15);
  private TextField shipEmail = new EmailField(this, "e-mail");
  private TabbedPane tabs = new TabbedPane();
  /**
   * blocked, billable and salesOrderFlag are filled by the customer lookup in loadTabs; billable,
   * paymentPdt, pdtService, pdtInvoice and creditLimit are filled by the join in
   * defineClientSchema. blocked is read by checkNotBlocked, and the other four feed the
   * credit-risk recalculation.
   */
  protected MutableValueHolder
      blocked = new MutableValueHolder(),
      billable = new MutableValueHolder(),
      paymentPdt = new MutableValueHolder(),
      pdtService = new MutableValueHolder(),
      pdtInvoice = new MutableValueHolder(),
      creditLimit = new MutableValueHolder(),
      salesOrderFlag = new MutableValueHolder();
  /** The order customer's risk values, filled in by the customer lookup. */
  protected MutableValueHolder riskLimit = new MutableValueHolder(),
      pendingPayments = new MutableValueHolder(), pendingServed = new MutableValueHolder(),
      pendingInvoiced = new MutableValueHolder();
  /**
   * Each dialog is created on first use and reused for later openings.
   */
  private CancelOutOfStockDialog outOfStockDialog;
  private GenerateBudgetDialog budgetDialog;

  final SalesOrderWindow parent;

  protected OrderPanel2(SalesOrderWindow w, boolean initForm) {
    super(w);
    parent = w;
    // agent and zoneHead take their width from parent.config, so they are built here after parent
    // is set; addDataFields and loadTabs put them into field maps, so they must exist before
    // initForm runs.
    agent = new NumberField(parent.config.getCodeLength());
    zoneHead = new NumberField(parent.config.getCodeLength());
    // With initForm false the form is left unbuilt, and initForm has to be called later.
    if (initForm) {
      initForm();
    }
  }

  @Override
  protected void addDataFields(FieldMap map) {
    super.addDataFields(map);
    // Keys are column names of the order record; the T-prefixed ones hold the transport address
    // governed by shipToCheck.
    map.put("PORTES", shipping);
    map.put("EMBALAJES", packaging);
    map.put("REPRESENTANTE", agent);
    map.put("COMISION", commission);
    map.put("JEFEZONA", zoneHead);
    map.put("COMISIONJ", zoneHeadCommission);
    map.put("TARIFA", tariff);
    map.put("DESCUENTO", discount);
    map.put("TARIFACLI", customerTariff);
    map.put("TNOMBREF", shipFiscalName);
    map.put("TNOMBREC", shipTradeName);
    map.put("TDOMICILIO", shipAddress);
    map.put("TDOMICILIO2", shipAddress2);
    map.put("TCPOSTAL", shipZip);
    map.put("TPOBLACION", shipCity);
    map.put("TPROVINCIA", shipProvince);
    map.put("TPAIS", shipCountry);
    map.put("TTELEFONO", shipPhone);
    map.put("TEMAIL", shipEmail);
  }

  @Override
  protected void initFields() {
    super.initFields();
    setDefaultValue(commission, Numbers.ZERO);
    setDefaultValue(zoneHeadCommission, Numbers.ZERO);
    setEditable(tariff, false);
    setEditable(discount, false);
    setEditable(customerTariff, false);
    // The checkbox starts cleared, so a new order begins with the transport fields locked and
    // empty once updateTransportFields runs.
    setInitialValue(shipToCheck, false);
    setDefaultValue(shipping, Numbers.ZERO);
    setDefaultValue(packaging, Numbers.ZERO);
  }
  
  @Override
  protected FieldMap buildSeriesKeys() {
    FieldMap map = super.buildSeriesKeys();
    map.put("FORMATO", format);
    return map;
  }
  
  @Override
  protected void loadTabs() {
    // frefer follows paymentForm and termp follows paymentFormName; the customer lookup writes the
    // customer's payment form through frefer, and lookupName resolves its name into termp.
    ChainedValueHolder
        frefer = new ChainedValueHolder(paymentForm),
        termp = new ChainedValueHolder(paymentFormName);
    // The constant partyCode is the TIPO half of the (TIPO, CODIGO) key used for the customer's
    // contact join.
    ConstantValueHolder ttip = new ConstantValueHolder(parent.partyCode);
    FieldMap map = new FieldMap();
    map.put("CODIGO", customerField);
    map.put("TIPO", ttip);
    map.put("IVA", vatType);
    map.put("RLIMITE", riskLimit);
    map.put("PAGOSPDT", pendingPayments);
    map.put("PDTSERV", pendingServed);
    map.put("PDTFACT", pendingInvoiced);
    map.put("BLOQUEADO", blocked);
    map.put("CFACTURAR", billable);
    map.put("FORVENPED", salesOrderFlag);
    map.put("MONEDA", currency);
    map.put("REPRESENTANTE", new DefaultChainedValueHolder(agent, null));
    map.put("TPORTES", new DefaultChainedValueHolder(carriage, null));
    map.put("FORMAPAGO", new DefaultChainedValueHolder(frefer));
    map.put("DTOCOM", new DefaultChainedValueHolder(commercialDiscount));
    map.put("DTOESP", new DefaultChainedValueHolder(specialDiscount));
    map.put("DTOPPAG", new DefaultChainedValueHolder(ppagDiscount));
    // extendSaveData runs before addLookup, so an override can add columns that the customer
    // lookup will also fill.
    extendSaveData(map);
    addLookup("CODIGO", map, parent.customerTable, parent.customerLabel);
    setRequired(customerField, parent.customerLabel);
    lookupName(frefer, termp, "FORMASPAGO");
    map = new FieldMap();
    map.put("TIPO", ttip);
    map.put("CODIGO", customerField);
    map.put("NOMBREF", addressField);
    extendContacts(map);
    addJoin("TIPO,CODIGO", map, "CONTACTOS");
    addParentLookup("CODIGO", map, "CLIENTES", parent.customerTitle);
    registerHolder(termp);
    addNameLookup(paymentForm, paymentFormName, "FORMASPAGO", "Forma de pago");

    // Agents and zone heads both come from REPRESENTANTES, keyed by CODIGO with TIPO fixed to R;
    // the same constant keys their contact-name joins.
    ConstantValueHolder tipr = new ConstantValueHolder("R");
    map = new FieldMap();
    map.put("CODIGO", agent);
    map.put("TIPO", tipr);
    // Choosing an agent fills its commission, with Numbers.ZERO given as the default, and its zone
    // head.
    map.put("COMISION", new DefaultChainedValueHolder(commission, Numbers.ZERO));
    map.put("JEFEZONA", new DefaultChainedValueHolder(zoneHead, null));
    addLookup("CODIGO", map, "REPRESENTANTES", "Representante");
    map = new FieldMap();
    map.put("TIPO", tipr);
    map.put("CODIGO", agent);
    map.put("NOMBREF", agentName);
    addJoin("TIPO,CODIGO", map, "CONTACTOS");
    addParentJoin("CODIGO", map, "REPRESENTANTES");
    map = new FieldMap();
    map.put("CODIGO", zoneHead);
    map.put("TIPO", tipr);
    map.put("COMISIONJ", new DefaultChainedValueHolder(zoneHeadCommission, Numbers.ZERO));
    addLookup("CODIGO", map, "REPRESENTANTES", "Jefe de zona");
    map = new FieldMap();
    map.put("TIPO", tipr);
    map.put("CODIGO", zoneHead);
    map.put("NOMBREF", zoneHeadName);
    addJoin("TIPO,CODIGO", map, "CONTACTOS");
    addParentJoin("CODIGO", map, "REPRESENTANTES");

    // Joins the customer and agent pair to REPCOMISIONES, so a commission stored for that pair
    // also writes into commission.
    map = new FieldMap();
    map.put("CLIENTE", customerField);
    map.put("REPRESENTANTE", agent);
    map.put("COMISION", new DefaultChainedValueHolder(commission));
    addJoin("CLIENTE,REPRESENTANTE", map, "REPCOMISIONES");
  }

  /**
   * Empty hook called by loadTabs with the customer lookup map before that lookup is registered.
   */
  protected void extendSaveData(FieldMap map) {
    
  }

  /**
   * Empty hook called by loadTabs with the contact join map before addJoin.
   */
  protected void extendContacts(FieldMap map) {
    
  }

  /**
   * Joins the customer table on CODIGO to fill the risk holders and the payment-form and discount
   * fields, and resolves the payment form's name from FORMASPAGO into ref.
   */
  protected void defineClientSchema(ObjectHolder ref) {
    ChainedValueHolder val = new ChainedValueHolder(paymentForm);

    FieldMap map = new FieldMap();
    map.put("CODIGO", billable);
    map.put("PAGOSPDT", paymentPdt);
    map.put("PDTSERV", pdtService);
    map.put("PDTFACT", pdtInvoice);
    map.put("RLIMITE", creditLimit);
    map.put("FORMAPAGO", new DefaultChainedValueHolder(val));
    map.put("DTOCOM", new DefaultChainedValueHolder(commercialDiscount));
    map.put("DTOESP", new DefaultChainedValueHolder(specialDiscount));
    map.put("DTOPPAG", new DefaultChainedValueHolder(ppagDiscount));
    addJoin("CODIGO", map, parent.customerTable);
    lookupName(val, ref, "FORMASPAGO");
  }

  @Override
  protected void initListeners() {
    super.initListeners();

    // Each customer change reruns the credit-risk calculation from both holder sets: those filled
    // by the customer lookup and those from defineClientSchema.
    onChange(customerField, () -> creditRisk.recalculateWithTax(
        riskLimit, pendingPayments, pendingServed, pendingInvoiced,
        creditLimit, paymentPdt, pdtService, pdtInvoice
    ));

    onRecordLoaded(() -> {
      // A loaded order counts as having a transport address only when its fiscal name is set,
      // matching the validator below.
      shipToCheck.setSelected(shipFiscalName.getObject() != null);
    });

    bindTransportToggle();
  }

  private void bindTransportToggle() {
    shipToCheck.addItemListener(event -> {
      updateTransportFields();
    });
    // Called once directly so the fields match the checkbox before any item event fires.
    updateTransportFields();
    addValidator(shipFiscalName, () -> {
      try {
        // The fiscal name is the one transport field required while the checkbox is on; the
        // SQLException escapes undeclared through sneakyThrow.
        if (shipToCheck.isSelected() && shipFiscalName.getObject() == null) {
          throw new SQLException("Si se indica dirección de transporte, es necesario introducir al menos el nombre fiscal.");
        }
      } catch (Throwable ex) {
        throw sneakyThrow(ex);
      }
    });
  }

  @Override
  protected void updateShippingFields() {
    super.updateShippingFields();
    // Index 2 is the Dirección envío tab in createContentPane's order, enabled only while
    // shippingAddressCheck is selected.
    boolean shoff = shippingAddressCheck.isSelected();
    if (tabs.getTabCount() > 1) {
      tabs.setTabEnabled(2, shoff);
    }
  }

  private void updateTransportFields() {
    boolean transp = shipToCheck.isSelected();
    // Index 3 is the Dirección transporte tab; the count check skips the toggle while tabs is
    // still the empty pane from the field initializer.
    if (tabs.getTabCount() > 2) {
      tabs.setTabEnabled(3, transp);
    }
    setEditable(shipFiscalName, transp);
    setEditable(shipTradeName, transp);
    setEditable(shipAddress, transp);
    setEditable(shipAddress2, transp);
    setEditable(shipZip, transp);
    setEditable(shipCity, transp);
    setEditable(shipProvince, transp);
    setEditable(shipCountry, transp);
    setEditable(shipPhone, transp);
    setEditable(shipEmail, transp);
    // Unticking clears every transport field so a hidden address is not kept with the order; the
    // next load then leaves the checkbox off, since the fiscal name is null.
    if (!transp) {
      shipFiscalName.setObject((Object) null);
      shipTradeName.setObject((Object) null);
      shipAddress.setObject((Object) null);
      shipAddress2.setObject((Object) null);
      shipZip.setObject((Object) null);
      shipCity.setObject((Object) null);
      shipProvince.setObject((Object) null);
      shipCountry.setObject((Object) null);
      shipPhone.setObject((Object) null);
      shipEmail.setObject((Object) null);
    }
  }

  @Override
  protected TabbedPane createContentPane() {
    // Tab order is fixed: updateShippingFields and updateTransportFields address tabs 2 and 3 by
    // index, so inserting or moving tabs before them changes which tabs they toggle.
    tabs = new TabbedPane();
    tabs.addTab("Datos", buildDataPanel());
    tabs.addTab("Líneas", parent.linesPanel.getPanel());
    tabs.addTab("Dirección envío", buildShippingPanel());
    tabs.addTab("Dirección transporte", buildTransportPanel());
    tabs.addTab("Observaciones", notes);
    tabs.addTab("Obs. internas", internalNotes);
    tabs.addTab("Documentos", createDocumentsPanel());
    return tabs;
  }

  private JComponent buildDataPanel() {
    FormPanel2 data = buildDataFields();
    data.addField("Portes:", shipping);
    data.appendLabel("  Embalajes:");
    data.append(packaging);
    // Outside the full version, packaging is marked with a lock icon and restricted through the
    // parent.
    if (!parent.isFullVersion()) {
      data.appendIcon(AppIcons.LOCKED);
      parent.restrict(packaging);
    }
    data.addGap(6);
    data.addRow("Moneda:", currency, currencyName);
    data.addRow("Cambio:", exchangeRate, exchangeInfo);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(data, BorderLayout.WEST);
    panel.add(initSeriesFields(), BorderLayout.CENTER);

    // The data and series columns sit on top, and the agent, zone head and budget panel fills the
    // rest.
    JPanel res = new JPanel(new BorderLayout());
    res.add(panel, BorderLayout.NORTH);
    res.add(openPendingOrders(), BorderLayout.CENTER);
    return res;
  }

  protected JComponent initSeriesFields() {
    FormPanel2 series = buildConditionsPanel();
    series.addGap(6);
    series.addSizedField("Tipo de tarifa:", tariff, 3);
    series.appendLabel(" T. dto:");
    series.append(discount);
    series.appendLabel(" T. especial:");
    series.append(customerTariff);
    return series;
  }

  protected FormPanel2 openPendingOrders() {
    FormPanel2 pend = new FormPanel2();
    pend.setBorder(new FormBorder());
    pend.addRow("Representante:", agent, agentName);
    // Commission fields are shown only when the parent allows it; they stay in the data map either
    // way.
    if (parent.showsCommissions()) {
      pend.appendLabel(" Comisión:");
      pend.append(commission);
      pend.appendLabel("%");
    }
    pend.addRow("Jefe de zona:", zoneHead, zoneHeadName);
    if (parent.showsCommissions()) {
      pend.appendLabel(" Comisión:");
      pend.append(zoneHeadCommission);
      pend.appendLabel("%");
    }
    pend.addRow("Presupuesto:", presYear, presSeries);
    pend.append(presNumber);
    pend.append(presDate);
    return pend;
  }

  private JComponent buildTransportPanel() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addField("", shipToCheck);
    panel.addField("Nombre fiscal:", shipFiscalName);
    panel.addField("Nombre comercial:", shipTradeName);
    panel.addField("Domicilio:", shipAddress);
    panel.addField("'' :", shipAddress2);
    panel.addField("Código postal:", shipZip);
    panel.addField("Población:", shipCity);
    panel.addField("Provincia:", shipProvince);
    panel.addField("País:", shipCountry);
    panel.addField("Teléfono:", shipPhone);
    panel.addField("e-mail:", shipEmail);
    return panel;
  }

  @Override
  public void checkNotBlocked() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    try {
      // Only a Boolean TRUE blocks; null or any other value passes on to the base check.
      if (blocked != null && Boolean.TRUE.equals(blocked.getObject())) {
        // The SQLException is rethrown undeclared through sneakyThrow, since this method's throws
        // clause omits SQLException.
        throw new SQLException("El " + parent.customerLabel + " está bloqueado");
      }
      super.checkNotBlocked();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  // Operaciones adicionales
  @Override
  public void refreshMenuState() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    // Same condition as the dialog guards below: a non-empty record that is not being edited.
    boolean enabled = !isEditing() && !isEmptyRecord();
    PopupMenu m = getMenu();
    m.setActionEnabled("Anular restos de los artículos sin stock", enabled);
    m.setActionEnabled("Generar presupuesto a partir del pedido", enabled);
    m.setActionEnabled("Asignar tarifa al pedido", enabled);
    m.setActionEnabled("Enviar el pedido por e-mail", enabled);
    super.refreshMenuState();
  }

  @Override
  @SneakyThrows
  public void onMenuAction(Object item) throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    // Actions are matched by label, so these strings must stay identical to those in buildMenu and
    // refreshMenuState.
    if ("Anular restos de los artículos sin stock".equals(item)) {
      openOutOfStockDialog();
    } else if ("Generar presupuesto a partir del pedido".equals(item)) {
      openBudgetDialog();
    } else if ("Asignar tarifa al pedido".equals(item)) {
      // This label opens the rate-assignment dialog through cancelRestOfOrder.
      cancelRestOfOrder();
    } else if ("Enviar el pedido por e-mail".equals(item)) {
      // The script receives the mail key that the parent provides for the current order.
      getApplication().runScript("MailVenPedidos", parent.getMailKey());
    } else {
      super.onMenuAction(item);
    }
  }

  @Override
  protected void buildMenu(PopupMenu m) {
    super.buildMenu(m);
    m.addAction("Anular restos de los artículos sin stock");
    // The budget action exists only with permission to open PRESUPUESTOS, and the tariff action
    // only in the full version.
    if (getApplication().getPermissions().canOpen("PRESUPUESTOS")) {
      m.addAction("Generar presupuesto a partir del pedido");
    }
    if (parent.isFullVersion()) {
      m.addAction("Asignar tarifa al pedido");
    }
    m.addAction("Enviar el pedido por e-mail");
  }

  private void openOutOfStockDialog() {
    // Repeats the menu-state condition, so a stale menu cannot open the dialog on an empty or
    // edited record.
    if (!isEditing() && !isEmptyRecord()) {
      if (outOfStockDialog == null) {
        outOfStockDialog = new CancelOutOfStockDialog(parent);
      }
      outOfStockDialog.open();
    }
  }

  private void openBudgetDialog() {
    if (!isEditing() && !isEmptyRecord()) {
      if (budgetDialog == null) {
        budgetDialog = new GenerateBudgetDialog(parent);
      }
      budgetDialog.open();
    }
  }

  /**
   * The rate-assignment dialog is cached on the parent window rather than on this panel.
   * loadValues runs before every opening, not only on creation, so a reused dialog is refreshed.
   */
  protected void cancelRestOfOrder() throws ValidationException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException {
    if (parent.rateDialog == null) {
      parent.rateDialog = new RateAssignDialog(this, parent.linesPanel, parent.session, "Ventas - Pedidos - Asignar tarifa");
    }
    parent.rateDialog.loadValues();
    parent.rateDialog.open();
  }

  // Rethrows the exception as is, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Same erased cast as in the dialogs: the original throwable is thrown, and the return type
    // exists only so callers can write throw.
    throw (T) thrown;
  }
}
