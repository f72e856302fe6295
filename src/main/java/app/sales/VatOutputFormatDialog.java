/*
 * Edits one output-VAT invoice print format. Each TextField holds caption text for one part of the
 * invoice, and each 'Sí' checkbox says whether a matching part is shown. The remaining fields hold
 * date patterns, the printer, margins and colour options. The class builds on BaseFormPanel: the
 * constructor creates the editors and calls buildForm, and the overrides registerFields,
 * setDefaults, createOptionsPanel and createFormComponent each extend a base hook with this
 * format's fields. Column names pair each caption with its flag through an X prefix, as in DNICIF
 * and XDNICIF.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class VatOutputFormatDialog extends BaseFormPanel
{
  private TextField invoiceNo;
  private TextField date;
  private TextField taxId;
  private TextField page;
  private TextField rectifiedInvoices;
  private TextField rectifyReason;
  private TextField reference;
  private TextField concept;
  private TextField units;
  private TextField price;
  private TextField amount;
  private TextField vatPercent;
  private TextField dueDate;
  private TextField grossTotal;
  private TextField earlyPaymentDiscount;
  private TextField financeCharges;
  private TextField paymentMethod;
  private TextField fixedPaymentDays;
  private TextField bank;
  private TextField taxBase;
  private TextField vatAmount;
  private TextField surchargePercent;
  private TextField surchargeAmount;
  private TextField invoiceTotal;
  private TextField withholdingBase;
  private TextField withholdingPercent;
  private TextField withholdingAmount;
  private TextField totalToPay;
  private CheckBox taxIdVisible;
  private CheckBox referenceVisible;
  private CheckBox unitsVisible;
  private CheckBox priceVisible;
  private CheckBox vatVisible;
  private CheckBox dueVisible;
  private CheckBox paymentVisible;
  private CheckBox fixedDaysVisible;
  private CheckBox bankVisible;
  private TextField invoiceDateFormat;
  private TextField dueDateFormat;
  private TextField printer;
  private TextField marginTop;
  private TextField marginLeft;
  private TextField marginBottom;
  private TextField marginRight;
  private CheckBox duplex;
  private CheckBox colorOriginal;
  private CheckBox colorCopy;
  final VatOutputFormatsWindow module;

  VatOutputFormatDialog(VatOutputFormatsWindow parent)
  {
    // FORIVAREP matches the code used in VatOutputFormatsWindow.createMenuEntry.
    super(parent, "FORIVAREP");
    module = parent;

    // Every caption editor is a 30-character text field; only the margins are numeric.
    invoiceNo = new TextField(30);
    date = new TextField(30);
    taxId = new TextField(30);
    page = new TextField(30);
    rectifiedInvoices = new TextField(30);
    rectifyReason = new TextField(30);
    reference = new TextField(30);
    concept = new TextField(30);
    units = new TextField(30);
    price = new TextField(30);
    amount = new TextField(30);
    vatPercent = new TextField(30);
    dueDate = new TextField(30);
    grossTotal = new TextField(30);
    earlyPaymentDiscount = new TextField(30);
    financeCharges = new TextField(30);
    paymentMethod = new TextField(30);
    fixedPaymentDays = new TextField(30);
    bank = new TextField(30);
    taxBase = new TextField(30);
    vatAmount = new TextField(30);
    surchargePercent = new TextField(30);
    surchargeAmount = new TextField(30);
    invoiceTotal = new TextField(30);
    withholdingBase = new TextField(30);
    withholdingPercent = new TextField(30);
    withholdingAmount = new TextField(30);
    totalToPay = new TextField(30);
    // Each visibility checkbox is labelled Sí, and createFormComponent places it next to the
    // caption it governs.
    taxIdVisible = new CheckBox("Sí");
    referenceVisible = new CheckBox("Sí");
    unitsVisible = new CheckBox("Sí");
    priceVisible = new CheckBox("Sí");
    vatVisible = new CheckBox("Sí");
    dueVisible = new CheckBox("Sí");
    paymentVisible = new CheckBox("Sí");
    fixedDaysVisible = new CheckBox("Sí");
    bankVisible = new CheckBox("Sí");
    invoiceDateFormat = new TextField(30);
    dueDateFormat = new TextField(30);
    printer = new TextField(30);
    // Margins are in millimetres; their defaults come from setDefaults.
    marginTop = new NumberField(3, false);
    marginLeft = new NumberField(3, false);
    marginBottom = new NumberField(3, false);
    marginRight = new NumberField(3, false);
    duplex = new CheckBox("Dúplex");
    // Originals and copies have separate colour flags, and both start as TRUE in setDefaults.
    colorOriginal = new CheckBox("Originales en color");
    colorCopy = new CheckBox("Copias en color");

    // Both optional fields are cleared before buildForm, because the base class builds the form
    // from them.
    bodyOption = null;
    optionalField = null;
    buildForm();
  }

  @Override
  protected void registerFields(final FieldMap params)
  {
    super.registerFields(params);
    params.put("FACTURA", invoiceNo);
    params.put("FECHA", date);
    params.put("DNICIF", taxId);
    params.put("PAGINA", page);
    params.put("RECTIFD", rectifiedInvoices);
    params.put("RECTIFM", rectifyReason);
    params.put("REFERENCIA", reference);
    params.put("CONCEPTO", concept);
    params.put("UNIDADES", units);
    params.put("PRECIO", price);
    params.put("IMPORTE", amount);
    params.put("VENCIMIENTO", dueDate);
    params.put("BRUTO", grossTotal);
    params.put("DTOPPAG", earlyPaymentDiscount);
    params.put("GASTOSF", financeCharges);
    params.put("FORMAPAGO", paymentMethod);
    params.put("DFPAGO", fixedPaymentDays);
    params.put("BANCO", bank);
    params.put("BASE", taxBase);
    params.put("IVAPOR", vatPercent);
    params.put("IVAIMP", vatAmount);
    params.put("RECPOR", surchargePercent);
    params.put("RECIMP", surchargeAmount);
    params.put("TOTALF", invoiceTotal);
    params.put("RETBASE", withholdingBase);
    params.put("RETPOR", withholdingPercent);
    params.put("RETIMP", withholdingAmount);
    params.put("TOTPAG", totalToPay);
    params.put("XDNICIF", taxIdVisible);
    params.put("XREFERENCIA", referenceVisible);
    params.put("XUNIDADES", unitsVisible);
    params.put("XPRECIO", priceVisible);
    params.put("XIVAPOR", vatVisible);
    params.put("XVENCIMIENTO", dueVisible);
    params.put("XFORMAPAGO", paymentVisible);
    params.put("XDFPAGO", fixedDaysVisible);
    params.put("XBANCO", bankVisible);
    params.put("FFECHA", invoiceDateFormat);
    params.put("FFECHAVTO", dueDateFormat);
    params.put("IMPRESORA", printer);
    params.put("DUPLEX", duplex);
    params.put("PAGMARSUP", marginTop);
    params.put("PAGMARIZQ", marginLeft);
    params.put("PAGMARINF", marginBottom);
    params.put("PAGMARDER", marginRight);
    params.put("COLORORG", colorOriginal);
    params.put("COLORCOP", colorCopy);
  }

  @Override
  protected void setDefaults()
  {
    Insets margins;

    super.setDefaults();
    // titleField is inherited from the base class; it is not declared here.
    setDefault((ObjectHolder) titleField, (Object) "FACTURA");
    setDefault((ObjectHolder) invoiceNo, (Object) "Nº factura");
    setDefault((ObjectHolder) date, (Object) "Fecha factura");
    setDefault((ObjectHolder) taxId, (Object) "DNI o CIF");
    setDefault((ObjectHolder) page, (Object) "Página");
    setDefault((ObjectHolder) rectifiedInvoices, (Object) "Facturas rectificadas");
    setDefault((ObjectHolder) rectifyReason, (Object) "Motivo de la rectificación");
    setDefault((ObjectHolder) reference, (Object) "Referencia");
    setDefault((ObjectHolder) concept, (Object) "Concepto");
    setDefault((ObjectHolder) units, (Object) "Unidades");
    setDefault((ObjectHolder) price, (Object) "Precio");
    setDefault((ObjectHolder) amount, (Object) "Importe");
    setDefault((ObjectHolder) vatPercent, (Object) "% IVA");
    setDefault((ObjectHolder) dueDate, (Object) "Vencimiento");
    setDefault((ObjectHolder) grossTotal, (Object) "Total bruto");
    setDefault((ObjectHolder) earlyPaymentDiscount, (Object) "Descuento por pronto pago");
    setDefault((ObjectHolder) financeCharges, (Object) "Gastos financieros");
    setDefault((ObjectHolder) paymentMethod, (Object) "Forma de pago");
    setDefault((ObjectHolder) fixedPaymentDays, (Object) "Días fijos de pago");
    setDefault((ObjectHolder) bank, (Object) "Domiciliación bancaria");
    setDefault((ObjectHolder) taxBase, (Object) "Base imponible");
    setDefault((ObjectHolder) vatAmount, (Object) "Importe IVA");
    setDefault((ObjectHolder) surchargePercent, (Object) "% Rec");
    setDefault((ObjectHolder) surchargeAmount, (Object) "Importe Rec");
    setDefault((ObjectHolder) invoiceTotal, (Object) "Total factura");
    setDefault((ObjectHolder) withholdingBase, (Object) "Base retención");
    setDefault((ObjectHolder) withholdingPercent, (Object) "% Ret");
    setDefault((ObjectHolder) withholdingAmount, (Object) "Importe Ret");
    setDefault((ObjectHolder) totalToPay, (Object) "Total a pagar");
    setDefault(taxIdVisible, Boolean.TRUE);
    setDefault(dueVisible, Boolean.TRUE);
    setDefault(paymentVisible, Boolean.TRUE);
    setDefault(fixedDaysVisible, Boolean.TRUE);
    setDefault(bankVisible, Boolean.TRUE);
    // Invoice dates default to a long pattern with literal 'de' words, and due dates default to a
    // numeric day-month-year pattern.
    setDefault((ObjectHolder) invoiceDateFormat, (Object) "d 'de' MMMMMMMMMM 'de' yyyy");
    setDefault((ObjectHolder) dueDateFormat, (Object) "dd-MM-yyyy");
    // Each Insets side is converted separately by Fonts.toMillimeters and boxed for the numeric
    // margin fields.
    margins = Fonts.getDefaultMargins();
    setDefault(marginTop, Integer.valueOf(Fonts.toMillimeters(margins.top)));
    setDefault(marginLeft, Integer.valueOf(Fonts.toMillimeters(margins.left)));
    setDefault(marginBottom, Integer.valueOf(Fonts.toMillimeters(margins.bottom)));
    setDefault(marginRight, Integer.valueOf(Fonts.toMillimeters(margins.right)));
    setInitialValue(colorOriginal, Boolean.TRUE);
    setInitialValue(colorCopy, Boolean.TRUE);
  }

  /**
   * Printer name with the duplex checkbox appended after it.
   */
  private FormPanel2 buildPrinterPanel()
  {
    FormPanel2 panel;

    panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Impresora por defecto:", printer);
    panel.appendComponent(duplex);
    return(panel);
  }

  /**
   * The margin fields are placed top, bottom, left, right, an order that differs from the top,
   * left, bottom, right order of their record keys.
   */
  private FormPanel2 buildMarginsPanel()
  {
    FormPanel2 panel;

    panel = new FormPanel2();
    panel.setBorder(new FormBorder("Márgenes (milímetros)"));
    panel.addCompact("Superior:", marginTop);
    panel.addCompact(" Inferior:", marginBottom);
    panel.addCompact(" Izquierdo:", marginLeft);
    panel.addCompact(" Derecho:", marginRight);
    return(panel);
  }

  @Override
  protected FormPanel2 createOptionsPanel()
  {
    FormPanel2 panel;

    panel = super.createOptionsPanel();
    panel.addRow("Formato de fecha factura:", invoiceDateFormat);
    panel.addRow("Formato de fecha vencimiento:", dueDateFormat);
    return(panel);
  }

  private JPanel buildColorPanel()
  {
    FormPanel2 panel;

    panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addComponentRow(colorOriginal);
    panel.addComponentRow(colorCopy);
    return(panel);
  }

  /**
   * Calls the overridden createOptionsPanel, so the date-pattern rows appear in this settings tab.
   */
  private JPanel buildSettingsPanel()
  {
    SplitPanel panel;

    panel = new SplitPanel(true);
    panel.add(buildPrinterPanel());
    panel.add(buildMarginsPanel());
    panel.add(createOptionsPanel());
    panel.add(buildColorPanel(), 1);
    return(panel);
  }

  @Override
  protected JComponent createFormComponent()
  {
    FormPanel2 headerPanel;
    FormPanel2 headerPanel2;
    FormPanel2 bodyPanel;
    FormPanel2 footerPanel;
    FormPanel2 footerPanel2;
    JPanel headerContainer;
    JPanel mainPanel;
    TabbedPane headerTabs;
    TabbedPane footerTabs;
    TabbedPane mainTabs;

    headerPanel = new FormPanel2();
    headerPanel.setBorder(new FormBorder());
    // titleField, logoField, letterheadField and their print flags are inherited from the base
    // class rather than declared here.
    headerPanel.addPairRow("Título:", titleField, printTitle);
    headerPanel.addPairRow("Logotipo:", logoField, printLogo);
    headerPanel.addPairRow("Membrete:", letterheadField, printLetterhead);
    headerPanel.addGap(4);
    headerPanel.addRow("Factura:", invoiceNo);
    headerPanel.addRow("Fecha:", date);
    // addPairRow places a caption next to its visibility flag. Rows built with addRow, such as
    // Factura and Fecha, have no flag.
    headerPanel.addPairRow("DNI o CIF:", taxId, taxIdVisible);
    headerPanel.addRow("Página:", page);
    headerPanel2 = new FormPanel2();
    headerPanel2.setBorder(new FormBorder());
    headerPanel2.addRow("Facturas rectificadas:", rectifiedInvoices);
    headerPanel2.addRow("Motivo de la rectificación:", rectifyReason);
    // The main header data sits at the top of a BorderLayout, and the rectification captions fill
    // the centre below it.
    headerContainer = new JPanel(new BorderLayout());
    headerContainer.add(headerPanel, BorderLayout.NORTH);
    headerContainer.add(headerPanel2, BorderLayout.CENTER);
    headerTabs = new TabbedPane();
    headerTabs.addTab("Datos", headerContainer);
    headerTabs.addTab("Márgenes y localización", buildSettingsPanel());
    bodyPanel = new FormPanel2();
    bodyPanel.setBorder(new FormBorder());
    bodyPanel.addPairRow("Referencia:", reference, referenceVisible);
    bodyPanel.addRow("Concepto:", concept);
    bodyPanel.addPairRow("Unidades:", units, unitsVisible);
    bodyPanel.addPairRow("Precio:", price, priceVisible);
    bodyPanel.addRow("Importe:", amount);
    bodyPanel.addPairRow("% IVA:", vatPercent, vatVisible);
    // Gaps of 6 separate the line captions, the due-date caption and the totals.
    bodyPanel.addGap(6);
    bodyPanel.addPairRow("Vencimiento:", dueDate, dueVisible);
    bodyPanel.addGap(6);
    bodyPanel.addRow("Total bruto:", grossTotal);
    bodyPanel.addRow("Gastos financieros:", financeCharges);
    bodyPanel.addRow("Descuento pronto pago:", earlyPaymentDiscount);
    footerPanel = new FormPanel2();
    footerPanel.setBorder(new FormBorder());
    footerPanel.addRow("Base retención:", withholdingBase);
    footerPanel.addRow("Porcentaje retención:", withholdingPercent);
    footerPanel.addRow("Importe retención:", withholdingAmount);
    footerPanel.addRow("Total a pagar:", totalToPay);
    footerPanel.addGap(6);
    footerPanel.addPairRow("Forma de pago:", paymentMethod, paymentVisible);
    footerPanel.addPairRow("Días fijos de pago:", fixedPaymentDays, fixedDaysVisible);
    footerPanel.addPairRow("Domiciliación bancaria:", bank, bankVisible);
    footerPanel2 = new FormPanel2();
    footerPanel2.setBorder(new FormBorder());
    footerPanel2.addRow("Base imponible:", taxBase);
    footerPanel2.addRow("Importe de IVA:", vatAmount);
    footerPanel2.addRow("% recargo:", surchargePercent);
    footerPanel2.addRow("Importe de recargo:", surchargeAmount);
    footerPanel2.addRow("Total factura:", invoiceTotal);
    // Footer tabs: VAT and surcharge totals first, then withholding, payment and bank captions,
    // then the footer texts panel from the base class.
    footerTabs = new TabbedPane();
    footerTabs.addTab("IVA y recargo", footerPanel2);
    footerTabs.addTab("Otros datos", footerPanel);
    footerTabs.addTab("Textos", createFooterTextsPanel());
    mainTabs = new TabbedPane();
    mainTabs.addTab("Cabecera", headerTabs);
    mainTabs.addTab("Cuerpo", bodyPanel);
    mainTabs.addTab(" Pie ", footerTabs);
    // The notes tab content comes from the base class's createNotesPanel.
    mainTabs.addTab("Observaciones", createNotesPanel());
    mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(createTopPanel(), BorderLayout.NORTH);
    mainPanel.add(mainTabs, BorderLayout.CENTER);
    return(mainPanel);
  }
}
