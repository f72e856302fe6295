/*
 * Edits the contract header rows (CONTRATOS), keyed and auto-numbered on CODIGO, and builds the
 * frame that holds the tabs of the other contract panels. bindFields maps columns to fields, hooks
 * up the CONTRATOS_CALCULAR procedure that exchanges CODIGO, FACHASTA and TOTAL, and calls
 * configureLookups. Lookups on the client and the agent then fill payment terms, discounts,
 * commission, currency symbol and names. Several fields (client, startDate, endDate, total,
 * finished, billedUntil) are package-private so that ContractLineForm can read them and write the
 * totals back. buildPanel reads main.lines, main.schedule, main.contacts, main.billing and related
 * members, so those must exist before it runs. onRecordLoaded and onReload together decide whether
 * the start date can be edited.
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
import lib.util.XDate;

//---------------------------------------------------------------------------//

class ContractForm2 extends BaseForm {

  private NumberField code = new NumberField(8);
  CheckBox finished = new CheckBox("Finalizado");

  /**
   * client and agent are left unset here because their width comes from main.company, which is
   * only available in the constructor.
   */
  TextField client;
  private TextField clientName = new TextField(40);
  private TextField project = new NumberField(6);
  private TextField projectName = new TextField(40);
  private TextField reference = new TextField(30);
  private TextField duration = new NumberField(3, false);
  private TextField period = new NumberField(3, false);
  private ChoiceField advance = new ChoiceField(false);
  private DateField signDate = new DateField();
  DateField startDate = new DateField();
  DateField endDate = new DateField();
  /**
   * total and billedUntil are not in the field map; they are filled through the procedure's field
   * map in bindFields and by ContractLineForm.processResultSet.
   */
  DecimalField total = new DecimalField(9, 2);
  private TextField currencySymbol = new TextField(3);
  DateField billedUntil = new DateField();
  private CheckBox noBill = new CheckBox("No Facturar");
  private TextField series = new TextField(2);
  private TextField seriesName = new TextField(30);
  private TextField paymentMethod = new NumberField(2);
  private TextField paymentMethodName = new TextField(30);

  private DecimalField commercialDiscount = new DecimalField(4, 2, false);
  private DecimalField specialDiscount = new DecimalField(4, 2, false);
  private DecimalField promptPaymentDiscount = new DecimalField(4, 2, false);

  private TextField agent;
  private TextField agentName = new TextField(40);
  private TextField commission = new DecimalField(4, 2, false);

  private TextAreaPanel notes = new TextAreaPanel();
  private TextAreaPanel description = new TextAreaPanel();

  /**
   * These holders are not bound to any column or widget. The CLIENTES lookup fills them from
   * MONEDA and CFACTURAR, and they then serve as keys for the MONEDAS lookup and the second
   * CLIENTES lookup.
   */
  private MutableValueHolder currency = new MutableValueHolder();
  private MutableValueHolder toBill = new MutableValueHolder();

  final ContractForm main;

  ContractForm2(ContractForm main) {
    super(main, "CONTRATOS", "Contratos");
    this.main = main;
    client = new NumberField(main.company.getCodeWidth());
    agent = new NumberField(main.company.getCodeWidth());
    setFormName("FRM_CONTRATOS");
    // The existing choices are cleared so that ANTICIPADO holds only the two boolean values; true,
    // Anticipado, is the initial value set below.
    advance.clearChoices();
    advance.addChoice("Anticipado", true);
    advance.addChoice("Vencido", false);
    bindFields();
  }

  //-------------------------------------------------------------------------//

  private void bindFields() {

    // Bind table columns to fields

    FieldMap fields = getFieldMap();
    fields.put("CODIGO", code);
    fields.put("CLIENTE", client);
    fields.put("PROYECTO", project);
    fields.put("REFERENCIA", reference);
    fields.put("DURACION", duration);
    fields.put("PERIODO", period);
    fields.put("ANTICIPADO", advance);
    fields.put("FECHAFIRMA", signDate);
    fields.put("FECHAINI", startDate);
    fields.put("FECHABAJ", endDate);
    fields.put("NOFACTURAR", noBill);
    fields.put("VENSERIE", series);
    fields.put("FINALIZADO", finished);
    fields.put("FORMAPAGO", paymentMethod);
    fields.put("DTOCOM", commercialDiscount);
    fields.put("DTOESP", specialDiscount);
    fields.put("DTOPPAG", promptPaymentDiscount);
    fields.put("REPRESENTANTE", agent);
    fields.put("COMISION", commission);
    fields.put("DESCRIP", description);
    fields.put("OBSERV", notes);

    setKeyColumns("CODIGO");
    setAutoNumberColumn("CODIGO");

    // Columns exchanged with the calculation procedure

    FieldMap regs = new FieldMap();
    // These three columns, and not the whole field map, are exchanged with CONTRATOS_CALCULAR;
    // CODIGO is the key sent, and FACHASTA and TOTAL fill billedUntil and total.
    regs.put("CODIGO", code);
    regs.put("FACHASTA", billedUntil);
    regs.put("TOTAL", total);

    bindProcedure("CODIGO", regs, "CONTRATOS_CALCULAR", true);

    configureLookups();

    // These fields have a description held by a separate field

    bindDescription(series, seriesName, "VENSERIES", "Serie de albarán");
    bindDescription(project, projectName, "PROYECTOS", "Proyecto");

    setRequired(client, "Cliente");
    setInitialValue(advance, true);
    setDefaultValue(signDate, XDate.CURRENT);
    setDefaultValue(startDate, XDate.CURRENT);

    setInitialValue(commission, Numbers.ZERO);
    setRequired(series, "Serie de albarán");
    setDefaultValue(paymentMethod, Integer.valueOf(1));
    setDefaultValue(commercialDiscount, Numbers.ZERO);
    setDefaultValue(specialDiscount, Numbers.ZERO);
    setDefaultValue(promptPaymentDiscount, Numbers.ZERO);

    // This field is updated during contract lines maintenance

    setInitialValue(total, Numbers.ZERO);

    // This field is derived from client data after binding

    setEditable(currencySymbol, false);

    // This field cannot be edited directly

    setEditable(finished, false);

    // Without permission to change sales conditions, the payment method and all three discounts
    // stay read-only, so they can only be changed by the client lookups in configureLookups.
    if (!main.canChangeSalesConditions()) {
      setEditable(paymentMethod, false);
      setEditable(commercialDiscount, false);
      setEditable(specialDiscount, false);
      setEditable(promptPaymentDiscount, false);
    }

    main.validateStartDate(this, startDate);
    main.validatePeriod(this, period, "Periodo de facturación");

    // Dates must be consistent

    addValidator(endDate, () -> {
      // The end date may equal the billed-until date but may not be earlier. For example, billed
      // until 31/03 with an end date of 15/03 is rejected, while an end date of 31/03 passes; if
      // either date is empty, nothing is checked.
      try {
        XDate billedDate = (XDate)billedUntil.getObject();
        XDate endDate1 = (XDate)endDate.getObject();
        if (endDate1 != null && billedDate != null) {
          if (endDate1.compareTo(billedDate) < 0) {
            throw new SQLException("La fecha de baja no puede ser menor que la fecha de " +
                "facturado hasta: " + billedDate.getDMY());
          }
        }
      }
      catch (Throwable thrown) {
        // Any Throwable, including the SQLException above, is rethrown unchanged through
        // sneakyThrow rather than wrapped, so the caller of the validator receives the original
        // exception.
        throw sneakyThrow(thrown);
      }
    });
  }

  //-------------------------------------------------------------------------//

  /*

  Bind lookup tables to default values

  */

  private void configureLookups() {

    // Bind payment method holders

    ChainedValueHolder paymentMethodHolder =
      new ChainedValueHolder(paymentMethod);
    // There are two separate holders on the same paymentMethod field. One is fed by the contract
    // client's record and the other by the bill-to client's record, and each is tied to the
    // payment method description by its own bindHolderLookup call further down.
    ChainedValueHolder paymentMethod2Holder =
      new ChainedValueHolder(paymentMethod);
    ChainedValueHolder paymentMethodDescriptionHolder =
      new ChainedValueHolder(paymentMethodName);

    // Identify client lookup fields
    ConstantValueHolder typeHolder = new ConstantValueHolder("C");

    // Set values of contract client-dependent fields from client record
    // fields

    FieldMap fields = new FieldMap();
    fields.put("CODIGO", client);
    // The constant C limits the CLIENTES and CONTACTOS lookups to client rows. The map objects
    // keep this holder even after typeHolder is reassigned to R for agents.
    fields.put("TIPO", typeHolder);
    fields.put("CFACTURAR", toBill);
    fields.put("MONEDA", currency);
    fields.put("REPRESENTANTE", new DefaultChainedValueHolder(agent, null));
    fields.put("FORMAPAGO", new DefaultChainedValueHolder(paymentMethodHolder));
    fields.put("DTOCOM", new DefaultChainedValueHolder(commercialDiscount));
    fields.put("DTOESP", new DefaultChainedValueHolder(specialDiscount));
    fields.put("DTOPPAG", new DefaultChainedValueHolder(promptPaymentDiscount));
    bindCheckedLookup("CODIGO", fields, "CLIENTES", "Cliente");

    // Set contract client name

    fields = new FieldMap();
    fields.put("TIPO", typeHolder);
    fields.put("CODIGO", client);
    fields.put("NOMBREF", clientName);
    bindLookup("TIPO,CODIGO", fields, "CONTACTOS");

    // The search reuses the CONTACTOS field map just built (TIPO, CODIGO, NOMBREF), but it is run
    // against CLIENTES.
    bindSearch("CODIGO", fields, "CLIENTES", "CLIENTE");

    fields = new FieldMap();
    // The second CLIENTES lookup is keyed on toBill, the CFACTURAR value taken from the contract
    // client. It writes its payment method and discounts into the same targets as the first
    // lookup.
    fields.put("CODIGO", toBill);
    fields.put("FORMAPAGO", new DefaultChainedValueHolder(paymentMethod2Holder));
    fields.put("DTOCOM", new DefaultChainedValueHolder(commercialDiscount));
    fields.put("DTOESP", new DefaultChainedValueHolder(specialDiscount));
    fields.put("DTOPPAG", new DefaultChainedValueHolder(promptPaymentDiscount));
    bindLookup("CODIGO", fields, "CLIENTES");

    // Set agent commission percentage and name

    typeHolder = new ConstantValueHolder("R");
    fields = new FieldMap();
    fields.put("CODIGO", agent);
    fields.put("TIPO", typeHolder);
    fields.put("COMISION", new DefaultChainedValueHolder(commission, Numbers.ZERO));
    bindCheckedLookup("CODIGO", fields, "REPRESENTANTES", "Representante");

    fields = new FieldMap();
    fields.put("TIPO", typeHolder);
    fields.put("CODIGO", agent);
    fields.put("NOMBREF", agentName);
    bindLookup("TIPO,CODIGO", fields, "CONTACTOS");

    bindBrowse("CODIGO", fields, "REPRESENTANTES");

    // Look up commission percentage for agent and client pair
    fields = new FieldMap();
    // The commission also comes from REPCOMISIONES, keyed by the client and agent pair, in
    // addition to the REPRESENTANTES lookup above.
    fields.put("CLIENTE", client);
    fields.put("REPRESENTANTE", agent);
    fields.put("COMISION", new DefaultChainedValueHolder(commission));
    bindLookup("CLIENTE,REPRESENTANTE", fields, "REPCOMISIONES");

    // Look up currency symbol for currency in use

    fields = new FieldMap();
    fields.put("CODIGO", currency);
    fields.put("SIMBOLO", currencySymbol);
    bindLookup("CODIGO", fields, "MONEDAS");

    // Given payment method code, get description

    bindHolderLookup(paymentMethodHolder, paymentMethodDescriptionHolder, "FORMASPAGO");

    // Both payment method holders write to the same description holder, whichever client record
    // supplied the code.
    bindHolderLookup(paymentMethod2Holder, paymentMethodDescriptionHolder, "FORMASPAGO");

    bindDescription(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");

  }

  //-------------------------------------------------------------------------//

  final void buildPanel() {

    // Header panel

    FormPanel header = new FormPanel();
    header.setBorder(new FormBorder());
    header.addField("Contrato:", code);
    header.addFieldPair("Cliente:", client, clientName);
    header.addField("Firma:", signDate);
    header.addFieldPair("Total anual:", total, currencySymbol);

    // After the signature date, focus skips to the project field on the data tab instead of
    // following the header order.
    FormUtils.setNextFocus(signDate, new JComponent[] { project });

    // Contract data tab

    FormPanel2 dataPanel = new FormPanel2();
    dataPanel.setBorder(new FormBorder());

    dataPanel.addLabeledField("Proyecto:", project, 3);
    dataPanel.addComponent(projectName);

    dataPanel.addLabeledField("Referencia:", reference, 3);
    dataPanel.addGap(6);
    dataPanel.addLabeledField("Duración contrato:", duration, 3);
    dataPanel.addLabel("meses  ");
    dataPanel.addComponent(finished);
    dataPanel.addLabeledField("Periodo facturación:", period, 3);
    dataPanel.addLabel("meses  ");
    dataPanel.addComponent(advance);
    dataPanel.addComponent(noBill);
    dataPanel.addGap(6);
    dataPanel.addRowField("Inicio facturación:", startDate);
    dataPanel.addFieldPair("  Serie de albarán:", series, seriesName);
    dataPanel.addRowField("Fecha de baja:", endDate);
    dataPanel.addFieldPair("  Forma de pago:", paymentMethod, paymentMethodName);

    dataPanel.addRowField("Facturado hasta:", billedUntil);
    dataPanel.addInlineField("  % Dto. comercial:", commercialDiscount);
    dataPanel.addLabel(" Especial:");
    dataPanel.addComponent(specialDiscount);
    dataPanel.addLabel(" Pronto pago:");
    dataPanel.addComponent(promptPaymentDiscount);

    dataPanel.addGap(6);
    dataPanel.addLabeledField("Representante:", agent, 3);
    dataPanel.addComponent(agentName);

    // With the viewing permission, the commission field is shown and protected. Without it, the
    // commission field is not added to the panel at all, and the agent field is the one marked
    // restricted and protected.
    if (main.canViewRepCommissions()) {
      dataPanel.addLabeledField("Comisión:", commission, 3);
      dataPanel.addLabel("%");
      dataPanel.addIcon(AppIcons.RESTRICTED);
      main.protectComponents(new JComponent[] { commission });
    }
    else {
      dataPanel.addIcon(AppIcons.RESTRICTED);
      main.protectComponents(new JComponent[] { agent });
    }

    FormUtils.setNextFocus(startDate, new JComponent[] { endDate });
    FormUtils.setNextFocus(endDate, new JComponent[] { series });
    FormUtils.setNextFocus(series, new JComponent[] { paymentMethod });
    FormUtils.setNextFocus(paymentMethod, new JComponent[] { commercialDiscount });

    // Contract lines tab follow

    TabbedPane linesPanel = new TabbedPane();
    // These tabs embed panels and grids built by other members of main, so buildPanel must run
    // only after those members have been created.
    linesPanel.addTab("Definición", main.lines.buildTabs());
    linesPanel.addTab("Albaranes", main.schedule.getGrid());

    // Actuaciones tab

    TabbedPane actuPanel = new TabbedPane();
    actuPanel.addTab("Definición", main.contacts.buildTabs());
    actuPanel.addTab("Partes avisos/trabajos", main.commissionsA.getGrid());

    // Contract tabs dialog follows

    TabbedPane tabbedLayout = new TabbedPane();
    tabbedLayout.addTab("Datos", dataPanel);
    tabbedLayout.addTab("Líneas", linesPanel);
    tabbedLayout.addTab("Actuaciones", actuPanel);
    tabbedLayout.addTab("Seguimiento", main.billing.buildPanel());
    tabbedLayout.addTab("Observaciones", notes);
    tabbedLayout.addTab("Descripción factura", description);
    tabbedLayout.addTab("Documentos", main.commissionsList.buildGrid());

    // Master frame

    JPanel masterPanel = new JPanel(new BorderLayout());
    masterPanel.add(header, BorderLayout.NORTH);
    masterPanel.add(tabbedLayout, BorderLayout.CENTER);

    // Everything is added as a single BorderLayout panel, with the header above and the tabs
    // filling the rest.
    getContentPanel().add(masterPanel);
  }

  //-------------------------------------------------------------------------//

  @Override
  public void onRecordLoaded() {
    // Start date is editable only while nothing has been billed
    setEditable(startDate, billedUntil.getObject() == null);
  }

  //-------------------------------------------------------------------------//

  @Override
  public void onReload()
    throws EOFException, FileNotFoundException, InterruptedIOException,
           UnsupportedEncodingException, SocketException, SQLException {
    // super.onReload runs first, and then the start date is made editable again. This clears any
    // lock that onRecordLoaded left from a record that had a billed-until date.
    super.onReload();
    setEditable(startDate, true);
  }

  //-------------------------------------------------------------------------//

  // Rethrows checked exceptions raised inside validators

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type parameter T is erased, so no check happens at run time. The exception
    // is thrown as it is, while the compiler treats it as unchecked. The RuntimeException return
    // type only lets callers write throw sneakyThrow(...); the method never returns.
    throw (T) thrown;
  }

  //-------------------------------------------------------------------------//
}

//---------------------------------------------------------------------------//
