/*
 * Builds the editing panel for a print format bound to the code FORCOMOFER, whose title defaults
 * to 'Oferta de compra'. The constructor creates every component and then calls buildForm().
 * registerFields binds each component to a string key, initLookups ties two code fields to the
 * fields that show their descriptions, and setDefaults supplies captions, check-box states, a date
 * pattern and page margins. Private builders arrange the same components into nested tabs, and
 * createFormComponent puts those tabs under the inherited top panel. Most caption fields share a
 * row with a check box whose key is the caption's key with an X prefix.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

/**
 * Uses inherited members it does not declare, among them titleField, logoField, letterheadField,
 * bodyField, bodyOption and the print toggles; headerTab and addHeaderRow place these in the
 * layout next to this class's own fields.
 */
class OrderOfferForm extends BaseFormPanel
{
    /**
     * Caption fields: each gets a Spanish default in setDefaults and a key in registerFields.
     * Field names and keys are in different languages, so match them through registerFields (price
     * is PRECIO, runningTotal is SUMAYSIGUE).
     */
    private TextField supplier;
    private TextField offerNumber;
    private TextField date;
    private TextField page;
    private TextField lineNumber;
    private TextField supplierReference;
    private TextField concept;
    private TextField article;
    private TextField boxes;
    private TextField units;
    private TextField measure;
    private TextField price;
    private TextField discountPercent;
    private TextField amount;
    private TextField vatPercent;
    private TextField runningTotal;
    private TextField total;
    private TextField offerTotal;
    private TextField contact;
    private TextField reference;
    private TextField shippingType;
    private TextField paymentMethod;
    private TextField commercialDiscount;
    private TextField specialDiscount;
    private TextField promptPaymentDiscount;
    private TextField signature;
    /**
     * Each check box is keyed with an X prefix on the key of the caption it sits beside in the
     * layout. yColumnVisible is the exception: it is keyed YSUREFERENCIA and gets its own option
     * row under the supplier-reference row.
     */
    private CheckBox xLineVisible;
    private CheckBox xSupplierReferenceVisible;
    private CheckBox yColumnVisible;
    private CheckBox xArticleVisible;
    private CheckBox xBoxesVisible;
    private CheckBox xUnitsVisible;
    private CheckBox xMeasureVisible;
    private CheckBox xPriceVisible;
    private CheckBox xDiscountVisible;
    private CheckBox xAmountVisible;
    private CheckBox xVatVisible;
    private CheckBox xContactVisible;
    private CheckBox xReferenceVisible;
    private CheckBox xShippingVisible;
    private CheckBox xPaymentVisible;
    private CheckBox xCommercialDiscountVisible;
    private CheckBox xSpecialDiscountVisible;
    private CheckBox xPromptDiscountVisible;
    private CheckBox xConformityVisible;
    /**
     * logoSignature holds a code from the LOGOTIPOS lookup and logoLabel shows its description;
     * only the code gets a key in registerFields.
     */
    private TextField logoSignature;
    private TextField logoLabel;
    private TextField conformity;
    /**
     * Same code-and-description pair for the IDIOMAS lookup; articleLanguageLabel also gets no
     * key.
     */
    private TextField articleLanguage;
    private TextField articleLanguageLabel;
    private TextField dateFormat;
    private TextField printer;
    /**
     * Page margins in millimetres, keyed PAGMARSUP, PAGMARIZQ, PAGMARINF and PAGMARDER.
     */
    private TextField marginTop;
    private TextField marginLeft;
    private TextField marginBottom;
    private TextField marginRight;
    /**
     * Free text keyed MAILTEXT, added directly as a whole tab rather than inside a form panel.
     */
    private TextAreaPanel emailText;
    private CheckBox duplex;
    private CheckBox colorOriginals;
    private CheckBox colorCopies;
    final PurchaseOfferFormForms parent;
    
    /**
     * The fields have no initializers, so they are all null while super(owner, ...) runs. The body
     * creates every component first and calls buildForm() last, so anything the build reads finds
     * them set. Moving buildForm() above an assignment would leave that field null during the
     * build.
     */
    OrderOfferForm(final PurchaseOfferFormForms owner) {
        super(owner, "FORCOMOFER");
        this.supplier = new TextField(30);
        this.offerNumber = new TextField(30);
        this.date = new TextField(30);
        this.page = new TextField(30);
        this.lineNumber = new TextField(30);
        this.supplierReference = new TextField(30);
        this.concept = new TextField(30);
        this.article = new TextField(30);
        this.boxes = new TextField(30);
        this.units = new TextField(30);
        this.measure = new TextField(30);
        this.price = new TextField(30);
        this.discountPercent = new TextField(30);
        this.amount = new TextField(30);
        this.vatPercent = new TextField(30);
        this.runningTotal = new TextField(30);
        this.total = new TextField(30);
        this.offerTotal = new TextField(30);
        this.contact = new TextField(30);
        this.reference = new TextField(30);
        this.shippingType = new TextField(30);
        this.paymentMethod = new TextField(30);
        this.commercialDiscount = new TextField(30);
        this.specialDiscount = new TextField(30);
        this.promptPaymentDiscount = new TextField(30);
        this.signature = new TextField(30);
        this.xLineVisible = new CheckBox("Sí");
        this.xSupplierReferenceVisible = new CheckBox("Sí");
        this.yColumnVisible = new CheckBox("Columna");
        this.xArticleVisible = new CheckBox("Sí");
        this.xBoxesVisible = new CheckBox("Sí");
        this.xUnitsVisible = new CheckBox("Sí");
        this.xMeasureVisible = new CheckBox("Sí");
        this.xPriceVisible = new CheckBox("Sí");
        this.xDiscountVisible = new CheckBox("Sí");
        this.xAmountVisible = new CheckBox("Sí");
        this.xVatVisible = new CheckBox("Sí");
        this.xContactVisible = new CheckBox("Sí");
        this.xReferenceVisible = new CheckBox("Sí");
        this.xShippingVisible = new CheckBox("Sí");
        this.xPaymentVisible = new CheckBox("Sí");
        this.xCommercialDiscountVisible = new CheckBox("Sí");
        this.xSpecialDiscountVisible = new CheckBox("Sí");
        this.xPromptDiscountVisible = new CheckBox("Sí");
        this.xConformityVisible = new CheckBox("Sí");
        // The logo code and the four margins use number fields instead of text fields; the margin
        // defaults are Integer values.
        this.logoSignature = new NumberField(2);
        this.logoLabel = new TextField(40);
        this.conformity = new TextField(30);
        this.articleLanguage = new TextField(5);
        this.articleLanguageLabel = new TextField(30);
        this.dateFormat = new TextField(30);
        this.printer = new TextField(30);
        this.marginTop = new NumberField(3, false);
        this.marginLeft = new NumberField(3, false);
        this.marginBottom = new NumberField(3, false);
        this.marginRight = new NumberField(3, false);
        this.emailText = new TextAreaPanel();
        this.duplex = new CheckBox("Dúplex");
        this.colorOriginals = new CheckBox("Originales en color");
        this.colorCopies = new CheckBox("Copias en color");
        this.parent = owner;
        this.buildForm();
    }
    
    /**
     * Calls super first so the inherited components are bound before these. Each key is used once
     * here. The two lookup description fields are left out, so only the codes have keys.
     */
    @Override
    protected void registerFields(final FieldMap fields) {
        super.registerFields(fields);
        fields.add("PROVEEDOR", this.supplier);
        fields.add("OFERTA", this.offerNumber);
        fields.add("FECHA", this.date);
        fields.add("PAGINA", this.page);
        fields.add("LINEA", this.lineNumber);
        fields.add("SUREFERENCIA", this.supplierReference);
        fields.add("CONCEPTO", this.concept);
        fields.add("ARTICULO", this.article);
        fields.add("CAJAS", this.boxes);
        fields.add("UNIDADES", this.units);
        fields.add("MEDIDA", this.measure);
        fields.add("PRECIO", this.price);
        fields.add("DESCUENTO", this.discountPercent);
        fields.add("IMPORTE", this.amount);
        fields.add("IVAPOR", this.vatPercent);
        fields.add("SUMAYSIGUE", this.runningTotal);
        fields.add("TOTAL", this.total);
        fields.add("TOTOFERTA", this.offerTotal);
        fields.add("CONTACTO", this.contact);
        fields.add("REFERENCIA", this.reference);
        fields.add("TPORTES", this.shippingType);
        fields.add("FORMAPAGO", this.paymentMethod);
        fields.add("DTOCOM", this.commercialDiscount);
        fields.add("DTOESP", this.specialDiscount);
        fields.add("DTOPPAG", this.promptPaymentDiscount);
        fields.add("FIRMA", this.signature);
        fields.add("ARTIDIOMA", this.articleLanguage);
        fields.add("LOGOFIRMA", this.logoSignature);
        fields.add("CONFORME", this.conformity);
        fields.add("MAILTEXT", this.emailText);
        fields.add("FFECHA", this.dateFormat);
        // Date patterns are SimpleDateFormat's, where case counts (dd day, DD day of the year).
        this.dateFormat.setUppercase(false);
        // Each X key matches the caption key it belongs to, e.g. IMPORTE and XIMPORTE, or DTOPPAG
        // and XDTOPPAG. The one Y key, YSUREFERENCIA, sits among them and goes with
        // yColumnVisible.
        fields.add("XLINEA", this.xLineVisible);
        fields.add("XSUREFERENCIA", this.xSupplierReferenceVisible);
        fields.add("YSUREFERENCIA", this.yColumnVisible);
        fields.add("XARTICULO", this.xArticleVisible);
        fields.add("XCAJAS", this.xBoxesVisible);
        fields.add("XUNIDADES", this.xUnitsVisible);
        fields.add("XMEDIDA", this.xMeasureVisible);
        fields.add("XPRECIO", this.xPriceVisible);
        fields.add("XDESCUENTO", this.xDiscountVisible);
        fields.add("XIMPORTE", this.xAmountVisible);
        fields.add("XIVAPOR", this.xVatVisible);
        fields.add("XCONTACTO", this.xContactVisible);
        fields.add("XREFERENCIA", this.xReferenceVisible);
        fields.add("XTPORTES", this.xShippingVisible);
        fields.add("XFORMAPAGO", this.xPaymentVisible);
        fields.add("XDTOCOM", this.xCommercialDiscountVisible);
        fields.add("XDTOESP", this.xSpecialDiscountVisible);
        fields.add("XDTOPPAG", this.xPromptDiscountVisible);
        fields.add("XCONFORME", this.xConformityVisible);
        // Print settings: the default printer, the four margins and the duplex and colour flags.
        fields.add("IMPRESORA", this.printer);
        fields.add("PAGMARSUP", this.marginTop);
        fields.add("PAGMARIZQ", this.marginLeft);
        fields.add("PAGMARINF", this.marginBottom);
        fields.add("PAGMARDER", this.marginRight);
        fields.add("DUPLEX", this.duplex);
        fields.add("COLORORG", this.colorOriginals);
        fields.add("COLORCOP", this.colorCopies);
    }
    
    /**
     * Calls super first to keep the base lookups. Each call pairs a code field with the field next
     * to it that shows its description, names a source (IDIOMAS for the article language,
     * LOGOTIPOS for the signature logo) and gives a title.
     */
    @Override
    protected void initLookups() {
        super.initLookups();
        this.addLookup(this.articleLanguage, this.articleLanguageLabel, "IDIOMAS", "Idioma de artículos");
        this.addLookup(this.logoSignature, this.logoLabel, "LOGOTIPOS", "Logotipo de firma");
    }
    
    /**
     * Base defaults are applied first. This override then gives titleField and every caption field
     * a Spanish default.
     */
    @Override
    protected void setDefaults() {
        super.setDefaults();
        this.setDefaultValue((ObjectHolder)this.titleField, (Object)"Oferta de compra");
        this.setDefaultValue((ObjectHolder)this.supplier, (Object)"Proveedor");
        this.setDefaultValue((ObjectHolder)this.offerNumber, (Object)"Nº oferta");
        this.setDefaultValue((ObjectHolder)this.date, (Object)"Fecha");
        this.setDefaultValue((ObjectHolder)this.page, (Object)"Página");
        this.setDefaultValue((ObjectHolder)this.lineNumber, (Object)"Línea");
        this.setDefaultValue((ObjectHolder)this.supplierReference, (Object)"Su referencia");
        this.setDefaultValue((ObjectHolder)this.concept, (Object)"Concepto");
        this.setDefaultValue((ObjectHolder)this.article, (Object)"Artículo");
        this.setDefaultValue((ObjectHolder)this.boxes, (Object)"Cajas");
        this.setDefaultValue((ObjectHolder)this.units, (Object)"Unidades");
        this.setDefaultValue((ObjectHolder)this.measure, (Object)"Medida");
        this.setDefaultValue((ObjectHolder)this.price, (Object)"Precio");
        this.setDefaultValue((ObjectHolder)this.discountPercent, (Object)"% Dto");
        this.setDefaultValue((ObjectHolder)this.amount, (Object)"Importe");
        this.setDefaultValue((ObjectHolder)this.vatPercent, (Object)"% IVA");
        this.setDefaultValue((ObjectHolder)this.runningTotal, (Object)"Suma y sigue");
        this.setDefaultValue((ObjectHolder)this.total, (Object)"Total");
        this.setDefaultValue((ObjectHolder)this.offerTotal, (Object)"Total oferta");
        this.setDefaultValue((ObjectHolder)this.contact, (Object)"Contacto");
        this.setDefaultValue((ObjectHolder)this.reference, (Object)"Referencia");
        this.setDefaultValue((ObjectHolder)this.shippingType, (Object)"Tipo de portes");
        this.setDefaultValue((ObjectHolder)this.paymentMethod, (Object)"Forma de pago");
        this.setDefaultValue((ObjectHolder)this.commercialDiscount, (Object)"Descuento comercial");
        this.setDefaultValue((ObjectHolder)this.specialDiscount, (Object)"Descuento especial");
        this.setDefaultValue((ObjectHolder)this.promptPaymentDiscount, (Object)"Descuento por pronto pago");
        this.setDefaultValue((ObjectHolder)this.signature, (Object)"Firma");
        this.setDefaultValue((ObjectHolder)this.conformity, (Object)"Conforme");
        // xLineVisible starts cleared, while yColumnVisible and seven X boxes (supplier reference,
        // article, units, contact, reference, shipping, payment) start selected. The X boxes for
        // boxes, measure, price, discount, amount, VAT, the three footer discounts and conformity,
        // and the duplex box, get no default here.
        this.setDefaultSelected(this.xLineVisible, (Object)false);
        this.setDefaultSelected(this.xSupplierReferenceVisible, (Object)true);
        this.setDefaultSelected(this.yColumnVisible, (Object)true);
        this.setDefaultSelected(this.xArticleVisible, (Object)true);
        this.setDefaultSelected(this.xUnitsVisible, (Object)true);
        this.setDefaultSelected(this.xContactVisible, (Object)true);
        this.setDefaultSelected(this.xReferenceVisible, (Object)true);
        this.setDefaultSelected(this.xShippingVisible, (Object)true);
        this.setDefaultSelected(this.xPaymentVisible, (Object)true);
        // In this SimpleDateFormat pattern, d is the day without padding, quoted text such as 'de'
        // is literal, four or more M letters give the full month name, and yyyy gives a four-digit
        // year. So day 5 prints as 5, then de, the month name, de again and the year.
        this.setDefaultValue((ObjectHolder)this.dateFormat, (Object)"d 'de' MMMMMMMMMM 'de' yyyy");
        // default page margins, converted to millimetres
        final Insets insets = Fonts.pageMargins();
        this.setDefaultValue(this.marginTop, Integer.valueOf(Fonts.toMillimeters(insets.top)));
        this.setDefaultValue(this.marginLeft, Integer.valueOf(Fonts.toMillimeters(insets.left)));
        this.setDefaultValue(this.marginBottom, Integer.valueOf(Fonts.toMillimeters(insets.bottom)));
        this.setDefaultValue(this.marginRight, Integer.valueOf(Fonts.toMillimeters(insets.right)));
        this.setDefaultSelected(this.colorOriginals, (Object)true);
        this.setDefaultSelected(this.colorCopies, (Object)true);
    }
    
    /**
     * Like the other builders, this creates a new container on each call. A Swing component has
     * only one parent, so calling a builder a second time would move its fields out of the panel
     * built first.
     */
    private FormPanel2 printerPanel() {
        final FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addField("Impresora por defecto:", this.printer);
        form.addOption(this.duplex);
        return form;
    }
    
    /**
     * Rows run top, bottom, left, right, which is not the order of the fields. The leading space
     * in each later label pads it from the field before it.
     */
    private FormPanel2 marginsPanel() {
        final FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder("Márgenes (milímetros)"));
        form.addInlineField("Superior:", this.marginTop);
        form.addInlineField(" Inferior:", this.marginBottom);
        form.addInlineField(" Izquierdo:", this.marginLeft);
        form.addInlineField(" Derecho:", this.marginRight);
        return form;
    }
    
    /**
     * Adds to the base options panel instead of replacing it, appending the date pattern and the
     * article language with its description field. Here its only caller is settingsPanel.
     */
    @Override
    protected FormPanel2 createOptionsPanel() {
        final FormPanel2 form = super.createOptionsPanel();
        form.addField("Formato fecha:", this.dateFormat);
        form.addFieldWith("Idioma de artículos:", this.articleLanguage, this.articleLanguageLabel);
        return form;
    }
    
    /**
     * Each colour flag gets a full row to itself, with no caption.
     */
    private JPanel colorPanel() {
        final FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addFullRow(this.colorOriginals);
        form.addFullRow(this.colorCopies);
        return form;
    }
    
    /**
     * Adds the printer, margins and options panels in call order. The colour panel comes last but
     * with the extra argument 1. If SplitPanel keeps Container's add(Component, int), that inserts
     * it at index 1, right after the printer panel.
     */
    private JPanel settingsPanel() {
        final SplitPanel splitPanel;
        (splitPanel = new SplitPanel(true)).add(this.printerPanel());
        splitPanel.add(this.marginsPanel());
        splitPanel.add(this.createOptionsPanel());
        splitPanel.add(this.colorPanel(), 1);
        return splitPanel;
    }
    
    /**
     * The upper block pairs the inherited title, logo and letterhead fields with their print
     * toggles; the lower block holds the supplier, offer number, date and page captions. In
     * BorderLayout the North block keeps its preferred height and the Center block takes the
     * remaining space.
     */
    private JPanel headerTab() {
        final FormPanel2 exterior = new FormPanel2();
        exterior.setBorder(new FormBorder());
        exterior.addFieldWith("Título:", this.titleField, this.printTitle);
        exterior.addFieldWith("Logotipo:", this.logoField, this.printLogo);
        exterior.addFieldWith("Membrete:", this.letterheadField, this.printLetterhead);
        final FormPanel2 fecha;
        (fecha = new FormPanel2()).setBorder(new FormBorder());
        fecha.addField("Proveedor:", this.supplier);
        fecha.addField("Nº oferta:", this.offerNumber);
        fecha.addField("Fecha:", this.date);
        fecha.addField("Página:", this.page);
        final JPanel panel;
        (panel = new JPanel(new BorderLayout())).add(exterior, "North");
        panel.add(fecha, "Center");
        return panel;
    }
    
    /**
     * Line captions go on the 'Líneas' sub-tab. Totals and the three footer discounts go on 'Otros
     * datos', with addGap(6) between the two groups. In the discount labels, '' acts as a ditto
     * mark for the word Descuento in the row above.
     */
    private JComponent bodyTab() {
        final FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        this.addHeaderRow(form);
        this.addBodyFields(form);
        final FormPanel2 form2 = new FormPanel2();
        form2.setBorder(new FormBorder());
        form2.addField("Suma y sigue:", this.runningTotal);
        form2.addField("Total:", this.total);
        form2.addField("Total oferta:", this.offerTotal);
        form2.addGap(6);
        form2.addFieldWith("Descuento comercial:", this.commercialDiscount, this.xCommercialDiscountVisible);
        form2.addFieldWith("''  Especial:", this.specialDiscount, this.xSpecialDiscountVisible);
        form2.addFieldWith("''  Pronto pago:", this.promptPaymentDiscount, this.xPromptDiscountVisible);
        final TabbedPane tabbedPane;
        (tabbedPane = new TabbedPane()).addTab("Líneas", form);
        tabbedPane.addTab("Otros datos", form2);
        return (JComponent)tabbedPane;
    }
    
    /**
     * Places the inherited bodyField with a two-space string as its companion, where other rows
     * have a check box, followed by the inherited bodyOption row.
     */
    private void addHeaderRow(final FormPanel2 form) {
        form.addFieldWith("", this.bodyField, "  ");
        form.addOption(this.bodyOption);
    }
    
    /**
     * Rows appear on screen in this order. Concept is the only row without a companion check box,
     * and yColumnVisible gets its own option row right under the supplier reference.
     */
    private void addBodyFields(final FormPanel2 form) {
        form.addFieldWith("Su referencia:", this.supplierReference, this.xSupplierReferenceVisible);
        form.addOption(this.yColumnVisible);
        form.addField("Concepto:", this.concept);
        form.addFieldWith("Artículo:", this.article, this.xArticleVisible);
        form.addFieldWith("Cajas:", this.boxes, this.xBoxesVisible);
        form.addFieldWith("Unidades:", this.units, this.xUnitsVisible);
        form.addFieldWith("Medida:", this.measure, this.xMeasureVisible);
        form.addFieldWith("Precio:", this.price, this.xPriceVisible);
        form.addFieldWith("Descuento:", this.discountPercent, this.xDiscountVisible);
        form.addFieldWith("Importe:", this.amount, this.xAmountVisible);
        form.addFieldWith("% IVA:", this.vatPercent, this.xVatVisible);
    }
    
    /**
     * Contact and reference rows come first, then the shipping, payment, signature, logo and
     * conformity rows, all in one panel.
     */
    private FormPanel2 footerTab() {
        final FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        this.addContactFields(form);
        this.addFooterFields(form);
        return form;
    }
    
    private void addContactFields(final FormPanel2 form) {
        form.addFieldWith("Contacto:", this.contact, this.xContactVisible);
        form.addFieldWith("Referencia:", this.reference, this.xReferenceVisible);
    }
    
    /**
     * The signature row has no companion. The logo row shows the code next to its looked-up
     * description instead of a check box.
     */
    private void addFooterFields(final FormPanel2 form) {
        form.addFieldWith("Tipo de portes:", this.shippingType, this.xShippingVisible);
        form.addFieldWith("Forma de pago:", this.paymentMethod, this.xPaymentVisible);
        form.addField("Firma:", this.signature);
        form.addFieldWith("Logotipo de firma:", this.logoSignature, this.logoLabel);
        form.addFieldWith("Conforme:", this.conformity, this.xConformityVisible);
    }
    
    /**
     * The layout has three levels. The outer tabs are Cabecera, Cuerpo, ' Pie ' and Observaciones;
     * Cabecera nests Datos, Márgenes y localización and Texto e-mail, and Pie nests Datos and
     * Textos. The tab set goes in the Center of a BorderLayout panel, under the inherited top
     * panel. Each private builder is called once here, so every component ends up in exactly one
     * container.
     */
    @Override
    protected JComponent createFormComponent() {
        final TabbedPane tabbedPane;
        (tabbedPane = new TabbedPane()).addTab("Datos", this.headerTab());
        tabbedPane.addTab("Márgenes y localización", this.settingsPanel());
        tabbedPane.addTab("Texto e-mail", this.emailText);
        final TabbedPane tabbedPane2;
        (tabbedPane2 = new TabbedPane()).addTab("Datos", this.footerTab());
        tabbedPane2.addTab("Textos", this.createFooterTextsPanel());
        final TabbedPane tabbedPane3;
        (tabbedPane3 = new TabbedPane()).addTab("Cabecera", tabbedPane);
        tabbedPane3.addTab("Cuerpo", this.bodyTab());
        tabbedPane3.addTab(" Pie ", tabbedPane2);
        tabbedPane3.addTab("Observaciones", this.createNotesPanel());
        final JPanel panel;
        (panel = new JPanel(new BorderLayout())).add(this.createTopPanel(), "North");
        panel.add(tabbedPane3, "Center");
        return (JComponent)panel;
    }
}
