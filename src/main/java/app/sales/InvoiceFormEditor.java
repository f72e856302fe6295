/*
 * Builds the Swing editor for the FORCOMFAC purchase invoice print format. It holds text fields
 * for the printed parts of an invoice (header, lines, totals, VAT and withholding), Sí, Columna or
 * Total checkboxes beside them, and page settings: printer, margins, colour and e-mail text. Each
 * BaseFormPanel hook it overrides calls the superclass version first. registerFields binds widgets
 * to string keys, initLookups pairs two code fields with description fields, setDefaults fills
 * captions and settings, and createFormComponent nests the panels into tabs. The constructor
 * prepares the two date-format fields before calling buildForm.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor de formatos de factura de compras/proveedores (FORCOMFAC).
 */
class InvoiceFormEditor extends BaseFormPanel {

  // Header fields
  private TextField invoiceNumber = new TextField(30);
  private TextField invoiceDate = new TextField(30);
  private TextField salesperson = new TextField(30);
  private TextField sellerTaxId = new TextField(30);
  private TextField pageNumber = new TextField(30);
  /**
   * Shown with xRectifiedFlag and rectificationReason in a second bordered panel that headerPanel
   * places below the main header rows.
   */
  private TextField rectifiedInvoices = new TextField(30);
  private TextField rectificationReason = new TextField(30);

  // Line fields
  private TextField articleCode = new TextField(30);
  private TextField serialNumber = new TextField(30);
  private TextField concept = new TextField(30);
  private TextField boxes = new TextField(30);
  private TextField unitsPerBox = new TextField(30);
  private TextField units = new TextField(30);
  private TextField measure = new TextField(30);
  private TextField price = new TextField(30);
  private TextField discount = new TextField(30);
  private TextField netAmount = new TextField(30);
  private TextField lineAmount = new TextField(30);
  private TextField dueDate = new TextField(30);
  /**
   * Declared with the line fields, but totalsPanel places it, after dueDate, on the Totales tab.
   */
  private TextField carryOverSum = new TextField(30);

  // Totals
  private TextField subtotal = new TextField(30);
  private TextField commercialDiscount = new TextField(30);
  private TextField specialDiscount = new TextField(30);
  private TextField promptDiscount = new TextField(30);
  private TextField financialCharges = new TextField(30);
  private TextField carriage = new TextField(30);
  private TextField packaging = new TextField(30);
  /**
   * Declared with the totals, but otherDataPanel shows it with xPaymentMethodFlag on the Otros
   * datos tab.
   */
  private TextField paymentMethod = new TextField(30);

  // VAT
  private TextField taxBase = new TextField(30);
  /**
   * linesPanel shows this beside xVatPercentFlag on the Líneas tab; vatPanel does not include it.
   */
  private TextField vatPercent = new TextField(30);
  private TextField vatAmount = new TextField(30);
  private TextField surchargePercent = new TextField(30);
  private TextField surchargeAmount = new TextField(30);
  private TextField invoiceTotal = new TextField(30);
  /**
   * The three withholding fields and totalDue appear on the Otros datos tab, not in vatPanel.
   */
  private TextField withholdingBase = new TextField(30);
  private TextField withholdingPercent = new TextField(30);
  private TextField withholdingAmount = new TextField(30);
  private TextField totalDue = new TextField(30);

  // Visibility flags
  private CheckBox xSellerTaxIdFlag = new CheckBox("Sí");
  private CheckBox xRectifiedFlag = new CheckBox("Sí");
  private CheckBox xArticleFlag = new CheckBox("Sí");
  private CheckBox xSerialFlag = new CheckBox("Sí");
  /**
   * Registered under YARTSERIE and added on its own right after the serial row in linesPanel;
   * setDefaults does not set it.
   */
  private CheckBox articleSerialColumn = new CheckBox("Columna");
  private CheckBox xBoxesFlag = new CheckBox("Sí");
  private CheckBox totalBoxesColumn = new CheckBox("Total");
  private CheckBox xUnitsPerBoxFlag = new CheckBox("Sí");
  private CheckBox xUnitsFlag = new CheckBox("Sí");
  private CheckBox totalUnitsColumn = new CheckBox("Total");
  private CheckBox xMeasureFlag = new CheckBox("Sí");
  private CheckBox xPriceFlag = new CheckBox("Sí");
  private CheckBox xDiscountFlag = new CheckBox("Sí");
  private CheckBox xNetFlag = new CheckBox("Sí");
  private CheckBox xVatPercentFlag = new CheckBox("Sí");
  private CheckBox xDueDateFlag = new CheckBox("Sí");
  private CheckBox xPaymentMethodFlag = new CheckBox("Sí");

  /**
   * Code half of the LOGOTIPOS lookup from initLookups, paired with logoImage. Only this half is
   * registered, under IMAGENFONDO; logoImage gets no key.
   */
  private TextField backgroundImage = new NumberField(2);
  private TextField logoImage = new TextField(40);
  private TextField invoiceDateFormat = new TextField(30);
  private TextField dueDateFormat = new TextField(30);
  /**
   * Code half of the IDIOMAS lookup. It is registered as ARTIDIOMA, while its partner
   * itemLanguageOptions is never added to the field map.
   */
  private TextField itemLanguage = new TextField(5);

  private TextField itemLanguageOptions = new TextField(30);
  /**
   * Registered as MAILTEXT and used directly as the Texto e-mail tab, not wrapped in a FormPanel2.
   */
  private TextAreaPanel mailText = new TextAreaPanel();
  private TextField printer = new TextField(30);
  /**
   * The four margins are in millimetres, as the marginsPanel border says. setDefaults fills them
   * from Fonts.marginInsets through Fonts.toMm.
   */
  private TextField marginTop = new NumberField(3, false);
  private TextField marginLeft = new NumberField(3, false);
  private TextField marginBottom = new NumberField(3, false);
  private TextField marginRight = new NumberField(3, false);
  private CheckBox duplex = new CheckBox("Dúplex");
  private CheckBox colorOriginals = new CheckBox("Originales en color");
  private CheckBox colorCopies = new CheckBox("Copias en color");

  /**
   * Passes the FORCOMFAC key to BaseFormPanel. The uppercase setting on both date-format fields is
   * switched off before buildForm is called, so it is already in place when the form is built.
   */
  protected InvoiceFormEditor(PurchaseInvoiceForms owner) {
    super(owner, "FORCOMFAC");
    // Date patterns are SimpleDateFormat's, where case counts (dd day, DD day of the year).
    invoiceDateFormat.setUppercase(false);
    dueDateFormat.setUppercase(false);
    buildForm();
  }

  /**
   * Adds this form's widgets after the superclass's entries, one string key per widget; every key
   * added here is distinct. Of the two lookup pairs, only the code fields get keys, so logoImage
   * and itemLanguageOptions are absent from the map.
   */
  @Override
  protected void registerFields(FieldMap map) {
    super.registerFields(map);
    map.add("FACTURA", invoiceNumber);
    map.add("FECHA", invoiceDate);
    map.add("VENDEDOR", salesperson);
    map.add("DNICIF", sellerTaxId);
    map.add("PAGINA", pageNumber);
    map.add("RECTIFD", rectifiedInvoices);
    map.add("RECTIFM", rectificationReason);

    map.add("ARTICULO", articleCode);
    map.add("ARTSERIE", serialNumber);
    map.add("CONCEPTO", concept);
    map.add("CAJAS", boxes);
    map.add("UNICAJA", unitsPerBox);
    map.add("UNIDADES", units);
    map.add("MEDIDA", measure);
    map.add("PRECIO", price);
    map.add("DESCUENTO", discount);
    map.add("NETO", netAmount);
    map.add("IMPORTE", lineAmount);
    map.add("VENCIMIENTO", dueDate);
    map.add("SUMAYSIGUE", carryOverSum);

    map.add("SUMA", subtotal);
    map.add("DTOCOM", commercialDiscount);
    map.add("DTOESP", specialDiscount);
    map.add("DTOPPAG", promptDiscount);
    map.add("GASTOSF", financialCharges);
    map.add("PORTES", carriage);
    map.add("EMBALAJES", packaging);
    map.add("FORMAPAGO", paymentMethod);

    map.add("BASE", taxBase);
    map.add("IVAPOR", vatPercent);
    map.add("IVAIMP", vatAmount);
    map.add("RECPOR", surchargePercent);
    map.add("RECIMP", surchargeAmount);
    map.add("TOTALF", invoiceTotal);
    map.add("RETBASE", withholdingBase);
    map.add("RETPOR", withholdingPercent);
    map.add("RETIMP", withholdingAmount);
    map.add("TOTPAG", totalDue);

    map.add("XDNICIF", xSellerTaxIdFlag);
    map.add("XRECTIF", xRectifiedFlag);
    map.add("XARTICULO", xArticleFlag);
    map.add("XARTSERIE", xSerialFlag);
    map.add("YARTSERIE", articleSerialColumn);
    map.add("XCAJAS", xBoxesFlag);
    map.add("XTOTCAJAS", totalBoxesColumn);
    map.add("XUNICAJA", xUnitsPerBoxFlag);
    map.add("XUNIDADES", xUnitsFlag);
    map.add("XTOTUNIDADES", totalUnitsColumn);
    map.add("XMEDIDA", xMeasureFlag);
    map.add("XPRECIO", xPriceFlag);
    map.add("XDESCUENTO", xDiscountFlag);
    map.add("XNETO", xNetFlag);
    map.add("XIVAPOR", xVatPercentFlag);
    map.add("XVENCIMIENTO", xDueDateFlag);
    map.add("XFORMAPAGO", xPaymentMethodFlag);

    map.add("IMAGENFONDO", backgroundImage);
    // The default patterns for these two keys are set in setDefaults.
    map.add("FFECHA", invoiceDateFormat);
    map.add("FFECHAVTO", dueDateFormat);

    map.add("ARTIDIOMA", itemLanguage);
    map.add("MAILTEXT", mailText);
    map.add("IMPRESORA", printer);
    map.add("DUPLEX", duplex);
    map.add("PAGMARSUP", marginTop);
    map.add("PAGMARIZQ", marginLeft);
    map.add("PAGMARINF", marginBottom);
    map.add("PAGMARDER", marginRight);
    map.add("COLORORG", colorOriginals);
    map.add("COLORCOP", colorCopies);
  }

  /**
   * Each addLookup call names a code field, the field shown beside it, a list name and a title.
   * The same pairs sit side by side in createOptionsPanel (language) and headerPanel (background
   * image).
   */
  @Override
  protected void initLookups() {
    super.initLookups();
    addLookup(itemLanguage, itemLanguageOptions,
        "IDIOMAS", "Idioma de artículos");
    addLookup(backgroundImage, logoImage,
        "LOGOTIPOS", "Logotipo");
  }

  /**
   * Runs the superclass defaults first. It then gives every text field in the header, line, totals
   * and VAT groups a Spanish caption, checks ten flags, and sets the date patterns, margins and
   * colour options.
   */
  @Override
  protected void setDefaults() {
    super.setDefaults();
    // Coming after super.setDefaults(), this replaces any caption the superclass set on the
    // inherited titleField with FACTURA.
    setLabel((lib.util.ObjectHolder) titleField, (Object) "FACTURA");
    setLabel((lib.util.ObjectHolder) invoiceNumber, (Object) "Nº factura");
    setLabel((lib.util.ObjectHolder) invoiceDate, (Object) "Fecha factura");
    setLabel((lib.util.ObjectHolder) salesperson, (Object) "Vendedor");
    setLabel((lib.util.ObjectHolder) sellerTaxId, (Object) "DNI o CIF");
    setLabel((lib.util.ObjectHolder) pageNumber, (Object) "Página");
    setLabel((lib.util.ObjectHolder) rectifiedInvoices, (Object) "Facturas rectificadas");
    setLabel((lib.util.ObjectHolder) rectificationReason, (Object) "Motivo de la rectificación");
    setLabel((lib.util.ObjectHolder) articleCode, (Object) "Código");
    setLabel((lib.util.ObjectHolder) serialNumber, (Object) "Nº serie");
    setLabel((lib.util.ObjectHolder) concept, (Object) "Concepto");
    setLabel((lib.util.ObjectHolder) boxes, (Object) "Cajas");
    setLabel((lib.util.ObjectHolder) unitsPerBox, (Object) "Uds/Caj");
    setLabel((lib.util.ObjectHolder) units, (Object) "Unidades");
    setLabel((lib.util.ObjectHolder) measure, (Object) "Medida");
    setLabel((lib.util.ObjectHolder) price, (Object) "Precio");
    setLabel((lib.util.ObjectHolder) discount, (Object) "% Dto");
    setLabel((lib.util.ObjectHolder) netAmount, (Object) "Neto");
    setLabel((lib.util.ObjectHolder) lineAmount, (Object) "Importe");
    setLabel((lib.util.ObjectHolder) vatPercent, (Object) "% IVA");
    setLabel((lib.util.ObjectHolder) dueDate, (Object) "Vencimiento");
    setLabel((lib.util.ObjectHolder) carryOverSum, (Object) "Suma y sigue");
    setLabel((lib.util.ObjectHolder) subtotal, (Object) "Suma");
    setLabel((lib.util.ObjectHolder) commercialDiscount, (Object) "Descuento comercial");
    setLabel((lib.util.ObjectHolder) specialDiscount, (Object) "Descuento especial");
    setLabel((lib.util.ObjectHolder) promptDiscount, (Object) "Descuento por pronto pago");
    setLabel((lib.util.ObjectHolder) financialCharges, (Object) "Gastos financieros");
    setLabel((lib.util.ObjectHolder) carriage, (Object) "Portes");
    setLabel((lib.util.ObjectHolder) packaging, (Object) "Embalajes");
    setLabel((lib.util.ObjectHolder) paymentMethod, (Object) "Forma de pago");
    setLabel((lib.util.ObjectHolder) taxBase, (Object) "Base imponible");
    setLabel((lib.util.ObjectHolder) vatAmount, (Object) "Importe IVA");
    setLabel((lib.util.ObjectHolder) surchargePercent, (Object) "% Rec");
    setLabel((lib.util.ObjectHolder) surchargeAmount, (Object) "Importe Rec");
    setLabel((lib.util.ObjectHolder) invoiceTotal, (Object) "Total factura");
    setLabel((lib.util.ObjectHolder) withholdingBase, (Object) "Base retención");
    setLabel((lib.util.ObjectHolder) withholdingPercent, (Object) "% Ret");
    setLabel((lib.util.ObjectHolder) withholdingAmount, (Object) "Importe Ret");
    setLabel((lib.util.ObjectHolder) totalDue, (Object) "Total a pagar");

    // Only these ten flags start checked. xBoxesFlag, xUnitsPerBoxFlag, xMeasureFlag, xNetFlag and
    // the Columna and Total checkboxes get no default here.
    setValue(xSellerTaxIdFlag, Boolean.valueOf(true));
    setValue(xRectifiedFlag, Boolean.valueOf(true));
    setValue(xArticleFlag, Boolean.valueOf(true));
    setValue(xSerialFlag, Boolean.valueOf(true));
    setValue(xUnitsFlag, Boolean.valueOf(true));
    setValue(xPriceFlag, Boolean.valueOf(true));
    setValue(xDiscountFlag, Boolean.valueOf(true));
    setValue(xVatPercentFlag, Boolean.valueOf(true));
    setValue(xDueDateFlag, Boolean.valueOf(true));
    setValue(xPaymentMethodFlag, Boolean.valueOf(true));

    // In SimpleDateFormat, quoted 'de' is literal text, d is the unpadded day and a run of four or
    // more M prints the full month name. The due-date pattern pads day and month to two digits, so
    // day 5 prints as 5 here and as 05 in dd-MM-yyyy.
    setLabel((lib.util.ObjectHolder) invoiceDateFormat, (Object) "d 'de' MMMMMMMMMM 'de' yyyy");
    setLabel((lib.util.ObjectHolder) dueDateFormat, (Object) "dd-MM-yyyy");

    // The default margins come from Fonts.marginInsets and are converted with Fonts.toMm, so the
    // fields hold millimetres like the rest of marginsPanel.
    Insets m = Fonts.marginInsets();
    setValue(marginTop, Integer.valueOf(Fonts.toMm(m.top)));
    setValue(marginLeft, Integer.valueOf(Fonts.toMm(m.left)));
    setValue(marginBottom, Integer.valueOf(Fonts.toMm(m.bottom)));
    setValue(marginRight, Integer.valueOf(Fonts.toMm(m.right)));
    // Both colour options default to on, set through setFlag rather than setValue.
    setFlag(colorOriginals, Boolean.valueOf(true));
    setFlag(colorCopies, Boolean.valueOf(true));
  }

  /**
   * Bordered panel with the default-printer row followed by the duplex checkbox; used as the first
   * section of marginsAndLayoutPanel.
   */
  private FormPanel2 printerPanel() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.addLabeledRow("Impresora por defecto:", printer);
    p.add(duplex);
    return p;
  }

  /**
   * The margins are added in the order top, bottom, left, right, which differs from the
   * declaration order of the fields. The captions after the first begin with a space.
   */
  private FormPanel2 marginsPanel() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder("Márgenes (milímetros)"));
    p.addLabeled("Superior:", marginTop);
    p.addLabeled(" Inferior:", marginBottom);
    p.addLabeled(" Izquierdo:", marginLeft);
    p.addLabeled(" Derecho:", marginRight);
    return p;
  }

  /**
   * Extends the superclass's options panel with the two date-format rows and the item-language
   * code and description pair. Within this class it is called only from marginsAndLayoutPanel.
   */
  @Override
  protected FormPanel2 createOptionsPanel() {
    FormPanel2 p = super.createOptionsPanel();
    p.addLabeledRow("Formato de fecha de factura:", invoiceDateFormat);
    p.addLabeledRow("F. de fecha de vencimiento:", dueDateFormat);
    p.add("Idioma de artículos:", itemLanguage, itemLanguageOptions);
    return p;
  }

  /**
   * The first checkbox goes through addCheckBox and the second through plain add, with a two-space
   * string between them.
   */
  private JPanel colorPanel() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.addCheckBox(colorOriginals);
    p.add("  ");
    p.add(colorCopies);
    return p;
  }

  /**
   * Content of the Márgenes y localización tab: the printer, margins and options panels, then the
   * colour panel, added with the extra argument 1.
   */
  private JPanel marginsAndLayoutPanel() {
    SplitPanel p = new SplitPanel(true);
    p.add(printerPanel());
    p.add(marginsPanel());
    p.add(createOptionsPanel());
    p.add(colorPanel(), 1);
    return p;
  }

  /**
   * Uses the inherited title, logo and letterhead fields with their print checkboxes, then the
   * background-image lookup pair. After a gap of 6 come the invoice header rows.
   */
  private JPanel headerPanel() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.add("Título:", titleField, printTitle);
    p.add("Logotipo:", logoField, printLogo);
    p.add("Membrete:", letterheadField, printLetterhead);
    p.add("Imagen fondo:", backgroundImage, logoImage);
    p.addGap(6);
    p.addLabeledRow("Factura:", invoiceNumber);
    p.addLabeledRow("Fecha:", invoiceDate);
    p.addLabeledRow("Vendedor:", salesperson);
    p.add("DNI o CIF:", sellerTaxId, xSellerTaxIdFlag);
    p.addLabeledRow("Página:", pageNumber);

    FormPanel2 p1 = new FormPanel2();
    p1.setBorder(new FormBorder());
    p1.add("Facturas rectificadas:", rectifiedInvoices, xRectifiedFlag);
    p1.addLabeledRow("Motivo de la rectificación:", rectificationReason);

    // In BorderLayout, the NORTH panel keeps its preferred height and the CENTER panel, holding
    // the rectification fields, takes the remaining space.
    JPanel q = new JPanel(new BorderLayout());
    q.add(p, BorderLayout.NORTH);
    q.add(p1, BorderLayout.CENTER);

    return q;
  }

  /**
   * Starts with the inherited bodyField and bodyOption. Each line field is followed by its Sí
   * flag, and the Columna and Total checkboxes are added alone after the serial, boxes and units
   * rows. Unlike the other panel builders, this method is protected.
   */
  protected FormPanel2 linesPanel() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.add("", bodyField, "  ");
    p.add(bodyOption);
    p.add("Artículo:", articleCode, xArticleFlag);
    p.add("Serie:", serialNumber, xSerialFlag);
    p.add(articleSerialColumn);
    p.addLabeledRow("Concepto:", concept);
    p.add("Cajas:", boxes, xBoxesFlag);
    p.add(totalBoxesColumn);
    p.add("Unidades/caja:", unitsPerBox, xUnitsPerBoxFlag);
    p.add("Unidades:", units, xUnitsFlag);
    p.add(totalUnitsColumn);
    p.add("Medida:", measure, xMeasureFlag);
    p.add("Precio:", price, xPriceFlag);
    p.add("Descuento:", discount, xDiscountFlag);
    p.add("Neto:", netAmount, xNetFlag);
    p.addLabeledRow("Importe:", lineAmount);
    p.add("% IVA:", vatPercent, xVatPercentFlag);
    return p;
  }

  /**
   * Gaps of 4 split the panel into due date, carry-over sum, sums and charges, and finally the
   * three discounts. The later discount captions use '' as a ditto mark for Descuento.
   */
  private FormPanel2 totalsPanel() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.add("Vencimiento:", dueDate, xDueDateFlag);
    p.addGap(4);
    p.addLabeledRow("Suma y sigue:", carryOverSum);
    p.addGap(4);
    p.addLabeledRow("Suma:", subtotal);
    p.addLabeledRow("Gastos financieros:", financialCharges);
    p.addLabeledRow("Portes:", carriage);
    p.addLabeledRow("Embalajes:", packaging);
    p.addGap(4);
    p.addLabeledRow("Descuento comercial:", commercialDiscount);
    p.addLabeledRow("''  Especial:", specialDiscount);
    p.addLabeledRow("''  Pronto pago:", promptDiscount);
    return p;
  }

  /**
   * Withholding base, percent and amount, then the total due, then, after a gap of 6, the payment
   * method with its flag.
   */
  private FormPanel2 otherDataPanel() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.addLabeledRow("Base retención:", withholdingBase);
    p.addLabeledRow("Porcentaje retención:", withholdingPercent);
    p.addLabeledRow("Importe retención:", withholdingAmount);
    p.addLabeledRow("Total a pagar:", totalDue);
    p.addGap(6);
    p.add("Forma pago:", paymentMethod, xPaymentMethodFlag);
    return p;
  }

  /**
   * Holds the tax base, VAT amount, surcharge and invoice total. The VAT percent is on the Líneas
   * tab instead.
   */
  private FormPanel2 vatPanel() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.addLabeledRow("Base imponible:", taxBase);
    p.addLabeledRow("Importe de IVA:", vatAmount);
    p.addLabeledRow("% recargo:", surchargePercent);
    p.addLabeledRow("Importe de recargo:", surchargeAmount);
    p.addLabeledRow("Total factura:", invoiceTotal);
    return p;
  }

  /**
   * Builds three inner tab sets (header, body, footer) and puts them with the inherited notes
   * panel into an outer tab set. The whole is placed under the inherited top panel.
   */
  @Override
  protected JComponent createFormComponent() {
    TabbedPane p = new TabbedPane();
    p.addTab("Datos", headerPanel());
    p.addTab("Márgenes y localización", marginsAndLayoutPanel());
    p.addTab("Texto e-mail", mailText);

    TabbedPane q = new TabbedPane();
    q.addTab("Líneas", linesPanel());
    q.addTab("Totales", totalsPanel());

    TabbedPane r = new TabbedPane();
    r.addTab("IVA y recargo", vatPanel());
    r.addTab("Otros datos", otherDataPanel());
    r.addTab("Textos", createFooterTextsPanel());

    TabbedPane s = new TabbedPane();
    s.addTab("Cabecera", p);
    s.addTab("Cuerpo", q);
    s.addTab(" Pie ", r);
    s.addTab("Observaciones", createNotesPanel());

    // The top panel sits NORTH at its preferred height, and the outer tabs fill the CENTER.
    JPanel t = new JPanel(new BorderLayout());
    t.add(createTopPanel(), BorderLayout.NORTH);
    t.add(s, BorderLayout.CENTER);

    return t;
  }
}
