/*
 * Edits one quote print-format record from the FORPRESUP table. It covers the caption text for
 * each printed item, "Sí" checkboxes paired with many captions, lookups for a background image and
 * an article language, two date formats, the e-mail text, and printer, duplex, colour and margin
 * settings. registerFields ties every widget to a column, and initLookups and setDefaults add
 * lookups and starting values. createFormComponent lays the widgets out in header, body, foot and
 * notes tabs under the base top panel. Four of the hooks call their base version first and then
 * add this form's own columns, lookups, defaults or option rows, so the base entries always come
 * before these.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class QuoteForm
  extends BaseFormPanel
{
  /**
   * Address choice shown as "Dirección:". The constructor fills it so that "Envío" stores false
   * and "Fiscal" stores true in the DIRFISCAL column.
   */
  private ChoiceField taxOptions = new ChoiceField(false);
  /**
   * Each TextField from here to signature holds a caption string for one document item.
   * setDefaults seeds it with text such as "Fecha" or "Total", and registerFields ties it to its
   * own column.
   */
  private TextField documentNumber = new TextField(30);
  private TextField date = new TextField(30);
  private TextField idNumber = new TextField(30);
  private TextField phone = new TextField(30);
  private TextField page = new TextField(30);
  private TextField article = new TextField(30);
  private TextField concept = new TextField(30);
  private TextField boxes = new TextField(30);
  private TextField unitsPerBox = new TextField(30);
  private TextField units = new TextField(30);
  private TextField measure = new TextField(30);
  private TextField price = new TextField(30);
  private TextField discount = new TextField(30);
  private TextField net = new TextField(30);
  private TextField amount = new TextField(30);
  private TextField vatPercent = new TextField(30);
  private TextField dueDate = new TextField(30);
  private TextField carryOver = new TextField(30);
  private TextField barcode = new TextField(30);
  private TextField labourTotal = new TextField(30);
  private TextField grossTotal = new TextField(30);
  private TextField commercialDiscount = new TextField(30);
  private TextField specialDiscount = new TextField(30);
  private TextField earlyPaymentDiscount = new TextField(30);
  private TextField shipping = new TextField(30);
  private TextField packaging = new TextField(30);
  private TextField paymentMethod = new TextField(30);
  private TextField reference = new TextField(30);
  private TextField salesRep = new TextField(30);
  private TextField taxBase = new TextField(30);
  private TextField vatAmount = new TextField(30);
  private TextField surchargePercent = new TextField(30);
  private TextField surchargeAmount = new TextField(30);
  private TextField total = new TextField(30);
  private TextField withholdingBase = new TextField(30);
  private TextField withholdingPercent = new TextField(30);
  private TextField withholdingAmount = new TextField(30);
  private TextField totalPayable = new TextField(30);
  private TextField accepted = new TextField(30);
  private TextField signature = new TextField(30);
  /**
   * Each "Sí" checkbox sits beside its caption field in createFormComponent and is bound to that
   * caption's X-prefixed column, for example phoneFlag to XTELEFONO next to phone bound to
   * TELEFONO.
   */
  private CheckBox phoneFlag = new CheckBox("Sí");
  private CheckBox idFlag = new CheckBox("Sí");
  private CheckBox articleFlag = new CheckBox("Sí");
  private CheckBox boxesFlag = new CheckBox("Sí");
  private CheckBox unitsPerBoxFlag = new CheckBox("Sí");
  private CheckBox unitsFlag = new CheckBox("Sí");
  private CheckBox measureFlag = new CheckBox("Sí");
  private CheckBox priceFlag = new CheckBox("Sí");
  private CheckBox discountFlag = new CheckBox("Sí");
  private CheckBox netFlag = new CheckBox("Sí");
  private CheckBox amountFlag = new CheckBox("Sí");
  private CheckBox vatFlag = new CheckBox("Sí");
  private CheckBox barcodeFlag = new CheckBox("Sí");
  private CheckBox dueDateFlag = new CheckBox("Sí");
  private CheckBox paymentFlag = new CheckBox("Sí");
  private CheckBox referenceFlag = new CheckBox("Sí");
  private CheckBox salesRepFlag = new CheckBox("Sí");
  private CheckBox signatureFlag = new CheckBox("Sí");
  /**
   * Two-digit code stored in IMAGENFONDO. initLookups pairs it with backgroundImageText through
   * the LOGOTIPOS lookup, and that text field is bound to no column.
   */
  private TextField backgroundImage = new NumberField(2);
  private TextField backgroundImageText = new TextField(40);
  private TextField dateFormat = new TextField(30);
  private TextField dueDateFormat = new TextField(30);
  /**
   * Five-character code stored in ARTIDIOMA and resolved through the IDIOMAS lookup into
   * articleLanguageText, which is shown beside it in the options panel.
   */
  private TextField articleLanguage = new TextField(5);
  private TextField articleLanguageText = new TextField(30);
  /**
   * Bound to MAILTEXT and shown as a whole tab of the header tabs rather than as a row.
   */
  private TextAreaPanel mailText = new TextAreaPanel();
  private TextField printer = new TextField(30);
  /**
   * Page margins in millimetres, as the margins panel border says. Their defaults are the Fonts
   * default insets converted side by side.
   */
  private TextField marginTop = new NumberField(3, false);
  private TextField marginLeft = new NumberField(3, false);
  private TextField marginBottom = new NumberField(3, false);
  private TextField marginRight = new NumberField(3, false);
  /**
   * Stored in DUPLEX, COLORORG and COLORCOP. setDefaults turns on both colour flags but leaves
   * duplex without a default.
   */
  private CheckBox duplex = new CheckBox("Dúplex");
  private CheckBox colorOriginals = new CheckBox("Originales en color");
  private CheckBox colorCopies = new CheckBox("Copias en color");
  /**
   * Window this form belongs to; it is also passed to the base constructor.
   */
  final BudgetFormats owner;
  
  QuoteForm(BudgetFormats owner)
  {
    // The table name passed here is the one createFormComponent compares against to decide whether
    // the acceptance rows are shown.
    super(owner, "FORPRESUP");
    this.owner = owner;
    // Clearing first leaves exactly the two entries added below, whatever ChoiceField(false)
    // starts with.
    this.taxOptions.clearOptions();
    this.taxOptions.addOption("Envío", Boolean.valueOf(false));
    this.taxOptions.addOption("Fiscal", Boolean.valueOf(true));
    // Field initializers only run after super(...) returns. Building the form from here, after
    // them, means the overridden hooks find every widget already created rather than null.
    buildForm();
  }
  
  @Override
  protected void registerFields(FieldMap g)
  {
    // Base bindings go in first. Within this method each column name is bound once, and the lookup
    // text fields are not bound at all.
    super.registerFields(g);
    g.bind("DIRFISCAL", this.taxOptions);
    g.bind("DOCUMENTO", this.documentNumber);
    g.bind("FECHA", this.date);
    g.bind("DNICIF", this.idNumber);
    g.bind("TELEFONO", this.phone);
    g.bind("PAGINA", this.page);
    // ACEPTADO and FIRMA are bound whatever the table name, even though createFormComponent shows
    // their rows only for FORPRESUP.
    g.bind("ACEPTADO", this.accepted);
    g.bind("FIRMA", this.signature);
    g.bind("ARTICULO", this.article);
    g.bind("CONCEPTO", this.concept);
    g.bind("CAJAS", this.boxes);
    g.bind("UNICAJA", this.unitsPerBox);
    g.bind("UNIDADES", this.units);
    g.bind("MEDIDA", this.measure);
    g.bind("PRECIO", this.price);
    g.bind("DESCUENTO", this.discount);
    g.bind("NETO", this.net);
    g.bind("IMPORTE", this.amount);
    g.bind("IVAPOR", this.vatPercent);
    g.bind("SUMAYSIGUE", this.carryOver);
    g.bind("CBARRAS", this.barcode);
    g.bind("TOTALMOB", this.labourTotal);
    g.bind("BRUTO", this.grossTotal);
    g.bind("DTOCOM", this.commercialDiscount);
    g.bind("DTOESP", this.specialDiscount);
    g.bind("DTOPPAG", this.earlyPaymentDiscount);
    g.bind("PORTES", this.shipping);
    g.bind("EMBALAJES", this.packaging);
    g.bind("VENCIMIENTO", this.dueDate);
    g.bind("FORMAPAGO", this.paymentMethod);
    g.bind("REFERENCIA", this.reference);
    g.bind("REPRESENTANTE", this.salesRep);
    g.bind("BASE", this.taxBase);
    g.bind("IVAIMP", this.vatAmount);
    g.bind("RECPOR", this.surchargePercent);
    g.bind("RECIMP", this.surchargeAmount);
    g.bind("TOTAL", this.total);
    g.bind("RETBASE", this.withholdingBase);
    g.bind("RETPOR", this.withholdingPercent);
    g.bind("RETIMP", this.withholdingAmount);
    g.bind("TOTPAG", this.totalPayable);
    g.bind("IMAGENFONDO", this.backgroundImage);
    g.bind("FFECHA", this.dateFormat);
    g.bind("FFECHAVTO", this.dueDateFormat);
    g.bind("ARTIDIOMA", this.articleLanguage);
    g.bind("MAILTEXT", this.mailText);
    // Flag columns repeat the caption column name with an X prefix. signatureFlag (XFIRMA) pairs
    // with signature (FIRMA).
    g.bind("XTELEFONO", this.phoneFlag);
    g.bind("XDNICIF", this.idFlag);
    g.bind("XARTICULO", this.articleFlag);
    g.bind("XCAJAS", this.boxesFlag);
    g.bind("XUNICAJA", this.unitsPerBoxFlag);
    g.bind("XUNIDADES", this.unitsFlag);
    g.bind("XMEDIDA", this.measureFlag);
    g.bind("XPRECIO", this.priceFlag);
    g.bind("XDESCUENTO", this.discountFlag);
    g.bind("XNETO", this.netFlag);
    g.bind("XIMPORTE", this.amountFlag);
    g.bind("XIVAPOR", this.vatFlag);
    g.bind("XCBARRAS", this.barcodeFlag);
    g.bind("XVENCIMIENTO", this.dueDateFlag);
    g.bind("XFORMAPAGO", this.paymentFlag);
    g.bind("XREFERENCIA", this.referenceFlag);
    g.bind("XREPRESENTANTE", this.salesRepFlag);
    g.bind("XFIRMA", this.signatureFlag);
    g.bind("IMPRESORA", this.printer);
    g.bind("DUPLEX", this.duplex);
    g.bind("PAGMARSUP", this.marginTop);
    g.bind("PAGMARIZQ", this.marginLeft);
    g.bind("PAGMARINF", this.marginBottom);
    g.bind("PAGMARDER", this.marginRight);
    g.bind("COLORORG", this.colorOriginals);
    g.bind("COLORCOP", this.colorCopies);
  }
  
  @Override
  protected void initLookups()
  {
    super.initLookups();
    // Each lookup links a code field to the text field that shows its match in the named table.
    // The last argument is the caption given to that lookup.
    addLookup(this.articleLanguage, this.articleLanguageText, "IDIOMAS", "Idioma de artículos");
    addLookup(this.backgroundImage, this.backgroundImageText, "LOGOTIPOS", "Logotipo");
  }
  
  @Override
  protected void setDefaults()
  {
    // Runs the base defaults first, so base fields such as titleField are set there before this
    // method gives them a value of its own.
    super.setDefaults();
    // The title caption starts as "PRESUPUESTO".
    setDefaultValue((ObjectHolder) this.titleField, (Object) "PRESUPUESTO");
    // salesRepFlag is one of nine caption flags turned on by default, along with article, units,
    // price, discount, amount, payment, reference and signature. The other caption flags get no
    // default here.
    setDefaultFlag(this.salesRepFlag, Boolean.valueOf(true));
    setDefaultValue((ObjectHolder) this.documentNumber, (Object) "Nº presupuesto");
    setDefaultValue((ObjectHolder) this.date, (Object) "Fecha");
    setDefaultValue((ObjectHolder) this.idNumber, (Object) "DNI o CIF");
    setDefaultValue((ObjectHolder) this.phone, (Object) "Teléfono");
    setDefaultValue((ObjectHolder) this.page, (Object) "Página");
    setDefaultValue((ObjectHolder) this.article, (Object) "Código");
    setDefaultValue((ObjectHolder) this.concept, (Object) "Concepto");
    setDefaultValue((ObjectHolder) this.boxes, (Object) "Cajas");
    setDefaultValue((ObjectHolder) this.unitsPerBox, (Object) "Uds/Caj");
    setDefaultValue((ObjectHolder) this.units, (Object) "Unidades");
    setDefaultValue((ObjectHolder) this.measure, (Object) "Medida");
    setDefaultValue((ObjectHolder) this.price, (Object) "Precio");
    setDefaultValue((ObjectHolder) this.discount, (Object) "% Dto");
    setDefaultValue((ObjectHolder) this.net, (Object) "Neto");
    setDefaultValue((ObjectHolder) this.amount, (Object) "Importe");
    setDefaultValue((ObjectHolder) this.vatPercent, (Object) "% IVA");
    setDefaultValue((ObjectHolder) this.dueDate, (Object) "Vencimiento");
    setDefaultValue((ObjectHolder) this.carryOver, (Object) "Suma y sigue");
    setDefaultValue((ObjectHolder) this.barcode, (Object) "Código barras");
    setDefaultValue((ObjectHolder) this.labourTotal, (Object) "Mano de obra");
    setDefaultValue((ObjectHolder) this.grossTotal, (Object) "Total bruto");
    setDefaultValue((ObjectHolder) this.commercialDiscount, (Object) "Descuento comercial");
    setDefaultValue((ObjectHolder) this.specialDiscount, (Object) "Descuento especial");
    setDefaultValue((ObjectHolder) this.earlyPaymentDiscount, (Object) "Descuento por pronto pago");
    setDefaultValue((ObjectHolder) this.shipping, (Object) "Portes");
    setDefaultValue((ObjectHolder) this.packaging, (Object) "Embalajes");
    setDefaultValue((ObjectHolder) this.paymentMethod, (Object) "Forma de pago");
    setDefaultValue((ObjectHolder) this.reference, (Object) "Referencia");
    setDefaultValue((ObjectHolder) this.salesRep, (Object) "Representante");
    setDefaultValue((ObjectHolder) this.taxBase, (Object) "Base imponible");
    setDefaultValue((ObjectHolder) this.vatAmount, (Object) "Importe IVA");
    setDefaultValue((ObjectHolder) this.surchargePercent, (Object) "% Rec");
    setDefaultValue((ObjectHolder) this.surchargeAmount, (Object) "Importe recargo");
    setDefaultValue((ObjectHolder) this.total, (Object) "Total");
    setDefaultValue((ObjectHolder) this.withholdingBase, (Object) "Base retención");
    setDefaultValue((ObjectHolder) this.withholdingPercent, (Object) "% Ret");
    setDefaultValue((ObjectHolder) this.withholdingAmount, (Object) "Importe Ret");
    setDefaultValue((ObjectHolder) this.totalPayable, (Object) "Total a pagar");
    setDefaultValue((ObjectHolder) this.accepted, (Object) "Aceptado fecha");
    setDefaultValue((ObjectHolder) this.signature, (Object) "Firma y/o sello");
    setDefaultFlag(this.articleFlag, Boolean.valueOf(true));
    setDefaultFlag(this.unitsFlag, Boolean.valueOf(true));
    setDefaultFlag(this.priceFlag, Boolean.valueOf(true));
    setDefaultFlag(this.discountFlag, Boolean.valueOf(true));
    setDefaultFlag(this.amountFlag, Boolean.valueOf(true));
    setDefaultFlag(this.paymentFlag, Boolean.valueOf(true));
    setDefaultFlag(this.referenceFlag, Boolean.valueOf(true));
    setDefaultFlag(this.signatureFlag, Boolean.valueOf(true));
    // Read as a java.text date pattern, the quoted 'de' is literal text and a run of four or more
    // M asks for the full month name. The due-date format below gives two-digit day and month
    // joined by hyphens.
    setDefaultValue((ObjectHolder) this.dateFormat, (Object) "d 'de' MMMMMMMMMM 'de' yyyy");
    setDefaultValue((ObjectHolder) this.dueDateFormat, (Object) "dd-MM-yyyy");
    // One Insets supplies all four margin defaults. Each side is converted with
    // Fonts.toMillimeters so it matches the millimetre units of the margin fields.
    Insets insets = Fonts.getDefaultMargins();
    setDefaultValue(this.marginTop, Integer.valueOf(Fonts.toMillimeters(insets.top)));
    setDefaultValue(this.marginLeft, Integer.valueOf(Fonts.toMillimeters(insets.left)));
    setDefaultValue(this.marginBottom, Integer.valueOf(Fonts.toMillimeters(insets.bottom)));
    setDefaultValue(this.marginRight, Integer.valueOf(Fonts.toMillimeters(insets.right)));
    setDefaultFlag(this.colorOriginals, Boolean.valueOf(true));
    setDefaultFlag(this.colorCopies, Boolean.valueOf(true));
  }
  
  /**
   * Panel with the default printer row followed by the duplex checkbox, used as the first part of
   * the settings tab.
   */
  private FormPanel2 createPrinterPanel()
  {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addLabeledRow("Impresora por defecto:", this.printer);
    form.append(this.duplex);
    return form;
  }
  
  /**
   * Puts the four margins in order: top, bottom, left, right. The leading space in the later
   * labels separates each inline pair from the one before it.
   */
  private FormPanel2 createMarginsPanel()
  {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder("Márgenes (milímetros)"));
    form.addInline("Superior:", this.marginTop);
    form.addInline(" Inferior:", this.marginBottom);
    form.addInline(" Izquierdo:", this.marginLeft);
    form.addInline(" Derecho:", this.marginRight);
    return form;
  }
  
  @Override
  protected FormPanel2 createOptionsPanel()
  {
    // Starts from the base options panel and appends the two date-format rows and the
    // article-language code with its lookup text.
    FormPanel2 form = super.createOptionsPanel();
    form.addLabeledRow("Formato de fecha:", this.dateFormat);
    form.addLabeledRow("F. de fecha de vencimiento:", this.dueDateFormat);
    form.addLabeledPair("Idioma de artículos:", this.articleLanguage, this.articleLanguageText);
    return form;
  }
  
  private JPanel createColorsPanel()
  {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addRow(this.colorOriginals);
    form.addRow(this.colorCopies);
    return form;
  }
  
  /**
   * Stacks the printer, margins and options panels in a SplitPanel. The colours panel is added
   * last, with a second argument of 1.
   */
  private JPanel createSettingsPanel()
  {
    SplitPanel container = new SplitPanel(true);
    container.add(createPrinterPanel());
    container.add(createMarginsPanel());
    container.add(createOptionsPanel());
    container.add(createColorsPanel(), 1);
    return container;
  }
  
  @Override
  protected JComponent createFormComponent()
  {
    // Header data tab. It starts with titleField, logoField and letterheadField from the base,
    // each paired with its print checkbox, and then the background-image lookup.
    FormPanel2 dataForm = new FormPanel2();
    dataForm.setBorder(new FormBorder());
    dataForm.addLabeledPair("Título:", this.titleField, this.printTitle);
    dataForm.addLabeledPair("Logotipo:", this.logoField, this.printLogo);
    dataForm.addLabeledPair("Membrete:", this.letterheadField, this.printLetterhead);
    dataForm.addLabeledPair("Imagen fondo:", this.backgroundImage, this.backgroundImageText);
    dataForm.addGap(6);
    // A 6-pixel gap goes above and below the address choice to set it apart from the image rows
    // and the document caption rows.
    dataForm.addLabeledRow("Dirección:", this.taxOptions);
    dataForm.addGap(6);
    dataForm.addLabeledRow("Documento:", this.documentNumber);
    dataForm.addLabeledRow("Fecha:", this.date);
    dataForm.addLabeledPair("DNI o CIF:", this.idNumber, this.idFlag);
    dataForm.addLabeledPair("Teléfono:", this.phone, this.phoneFlag);
    dataForm.addLabeledRow("Página:", this.page);
    // The header holds three tabs: data, the margins and localisation settings, and the e-mail
    // text area.
    TabbedPane headerTabs = new TabbedPane();
    headerTabs.addTab("Datos", dataForm);
    headerTabs.addTab("Márgenes y localización", createSettingsPanel());
    headerTabs.addTab("Texto e-mail", this.mailText);
    // Body lines tab. Its rows after bodyOption follow the order of columns on a printed line,
    // from article code to VAT percent, and end with the carry-over caption.
    FormPanel2 linesForm = new FormPanel2();
    linesForm.setBorder(new FormBorder());
    // The empty label and blank note keep bodyField aligned with the labelled rows below it.
    linesForm.addLabeledWithNote("", this.bodyField, "  ");
    linesForm.append(this.bodyOption);
    linesForm.addLabeledPair("Artículo:", this.article, this.articleFlag);
    linesForm.addLabeledRow("Concepto:", this.concept);
    linesForm.addLabeledPair("Cajas:", this.boxes, this.boxesFlag);
    linesForm.addLabeledPair("Unidades/Caja:", this.unitsPerBox, this.unitsPerBoxFlag);
    linesForm.addLabeledPair("Unidades:", this.units, this.unitsFlag);
    linesForm.addLabeledPair("Medida:", this.measure, this.measureFlag);
    linesForm.addLabeledPair("Precio:", this.price, this.priceFlag);
    linesForm.addLabeledPair("Descuento:", this.discount, this.discountFlag);
    linesForm.addLabeledPair("Neto:", this.net, this.netFlag);
    linesForm.addLabeledPair("Importe:", this.amount, this.amountFlag);
    linesForm.addLabeledPair("% IVA:", this.vatPercent, this.vatFlag);
    linesForm.addLabeledRow("Suma y sigue:", this.carryOver);
    // "Other data" tab. Gaps split it into groups: barcode, labour and gross totals, due date, the
    // three discounts, then shipping and packaging.
    FormPanel2 otherForm = new FormPanel2();
    otherForm.setBorder(new FormBorder());
    otherForm.addLabeledPair("Código de barras:", this.barcode, this.barcodeFlag);
    otherForm.addGap(6);
    otherForm.addLabeledRow("Mano de obra:", this.labourTotal);
    otherForm.addLabeledRow("Total bruto:", this.grossTotal);
    otherForm.addGap(6);
    otherForm.addLabeledPair("Vencimiento:", this.dueDate, this.dueDateFlag);
    otherForm.addGap(6);
    otherForm.addLabeledRow("Descuento comercial:", this.commercialDiscount);
    // The two '' marks stand for "Descuento" repeated from the row above, so these rows read as
    // the special and early-payment discounts.
    otherForm.addLabeledRow("''  Especial:", this.specialDiscount);
    otherForm.addLabeledRow("''  pronto pago:", this.earlyPaymentDiscount);
    otherForm.addGap(6);
    otherForm.addLabeledRow("Portes:", this.shipping);
    otherForm.addLabeledRow("Embalajes:", this.packaging);
    // Foot totals tab. It lists tax base, VAT and surcharge, total, then the withholding block and
    // total payable, then payment method, reference and sales rep, each of the last three with a
    // flag.
    FormPanel2 totalsForm = new FormPanel2();
    totalsForm.setBorder(new FormBorder());
    totalsForm.addLabeledRow("Base imponible:", this.taxBase);
    totalsForm.addLabeledRow("Importe de IVA:", this.vatAmount);
    totalsForm.addLabeledRow("% Recargo:", this.surchargePercent);
    totalsForm.addLabeledRow("Importe de recargo:", this.surchargeAmount);
    totalsForm.addLabeledRow("Total:", this.total);
    totalsForm.addGap(6);
    totalsForm.addLabeledRow("Base retención:", this.withholdingBase);
    totalsForm.addLabeledRow("Porcentaje retención:", this.withholdingPercent);
    totalsForm.addLabeledRow("Importe retención:", this.withholdingAmount);
    totalsForm.addLabeledRow("Total a pagar:", this.totalPayable);
    totalsForm.addGap(6);
    totalsForm.addLabeledPair("Forma de pago:", this.paymentMethod, this.paymentFlag);
    totalsForm.addLabeledPair("Referencia:", this.reference, this.referenceFlag);
    totalsForm.addLabeledPair("Representante:", this.salesRep, this.salesRepFlag);
    // acceptance and signature rows only for the quote format table
    if (getTableName().equals("FORPRESUP"))
    {
      totalsForm.addGap(6);
      totalsForm.addLabeledRow("Aceptado:", this.accepted);
      totalsForm.addLabeledPair("Firma y/o sello:", this.signature, this.signatureFlag);
    }
    // The body tabs hold the lines and the other data. The foot tabs hold the totals and the
    // footer-texts panel from the base class.
    TabbedPane bodyTabs = new TabbedPane();
    bodyTabs.addTab("Líneas", linesForm);
    bodyTabs.addTab("Otros datos", otherForm);
    TabbedPane footTabs = new TabbedPane();
    footTabs.addTab("Datos", totalsForm);
    footTabs.addTab("Textos", createFooterTextsPanel());
    // Top-level tabs: header, body, foot and notes. The spaces around "Pie" only pad that tab's
    // title.
    TabbedPane mainTabs = new TabbedPane();
    mainTabs.addTab("Cabecera", headerTabs);
    mainTabs.addTab("Cuerpo", bodyTabs);
    mainTabs.addTab(" Pie ", footTabs);
    mainTabs.addTab("Observaciones", createNotesPanel());
    // The base top panel goes in the north slot and the tab set fills the centre.
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(createTopPanel(), "North");
    panel.add(mainTabs, "Center");
    return panel;
  }
}
