/*
 * Extends OrderForm for the format keyed FORCOMPED, adding a line number, service date, shipping
 * address, supplier, signature logo, conformity caption and e-mail text. The registering, lookup,
 * default and shipping-layout overrides call super first, so base components are handled before
 * these additions. addLineFields places its rows around the inherited ones. addHeaderFields and
 * addExtraTabs do not call super, so they contribute only the supplier row and the e-mail tab.
 */
package app.sales;

import lib.util.ObjectHolder;

class PurchaseOrderForm2 extends OrderForm
{
    private TextField lineNumber;
    private TextField serviceDate;
    private TextField shippingAddress;
    private TextField logoSignature;
    private TextField logoLabel;
    private TextField conformity;
    private TextAreaPanel emailText;
    private TextField supplier;
    protected CheckBox xLineVisible;
    protected CheckBox xServiceDateVisible;
    protected CheckBox xConformityVisible;
    final PurchaseFormats parent;
    
    /**
     * The fields have no initializers, so initialize() is called only after every component and
     * parent are assigned.
     */
    PurchaseOrderForm2(final PurchaseFormats owner) {
        super(owner, "FORCOMPED");
        this.lineNumber = new TextField(30);
        this.serviceDate = new TextField(30);
        this.shippingAddress = new TextField(30);
        this.logoSignature = new NumberField(2);
        this.logoLabel = new TextField(40);
        this.conformity = new TextField(30);
        this.emailText = new TextAreaPanel();
        this.supplier = new TextField(30);
        this.xLineVisible = new CheckBox("Sí");
        this.xServiceDateVisible = new CheckBox("Sí");
        this.xConformityVisible = new CheckBox("Sí");
        this.parent = owner;
        this.initialize();
    }
    
    @Override
    protected void registerFields(final FieldMap fields) {
        super.registerFields(fields);
        fields.add("LINEA", this.lineNumber);
        fields.add("XLINEA", this.xLineVisible);
        fields.add("FSERVICIO", this.serviceDate);
        fields.add("XFSERVICIO", this.xServiceDateVisible);
        fields.add("DIRENVIO", this.shippingAddress);
        fields.add("LOGOFIRMA", this.logoSignature);
        fields.add("CONFORME", this.conformity);
        fields.add("MAILTEXT", this.emailText);
        fields.add("XCONFORME", this.xConformityVisible);
        fields.add("PROVEEDOR", this.supplier);
    }
    
    /**
     * Keeps the base lookups and adds the LOGOTIPOS pair of logo code and description field.
     */
    @Override
    protected void addLookups() {
        super.addLookups();
        this.addLookup(this.logoSignature, this.logoLabel, "LOGOTIPOS", "Logotipo de firma");
    }
    
    /**
     * The line-number and service-date check boxes start cleared, while the inherited
     * showYourReference starts selected.
     */
    @Override
    protected void applyLabels() {
        super.applyLabels();
        this.setDefaultValue((ObjectHolder)this.lineNumber, (Object)"Línea");
        this.setDefaultSelected(this.xLineVisible, (Object)false);
        this.setDefaultValue((ObjectHolder)this.serviceDate, (Object)"F. servicio");
        this.setDefaultSelected(this.xServiceDateVisible, (Object)false);
        this.setDefaultSelected(this.showYourReference, (Object)true);
        this.setDefaultValue((ObjectHolder)this.shippingAddress, (Object)"Dirección de envío");
        this.setDefaultValue((ObjectHolder)this.conformity, (Object)"Conforme");
        this.setDefaultValue((ObjectHolder)this.supplier, (Object)"Proveedor");
    }
    
    @Override
    protected void addHeaderFields(final FormPanel2 form) {
        form.addField("Proveedor:", this.supplier);
    }
    
    /**
     * The line-number row goes above the inherited line rows; the service date and shipping
     * address follow them.
     */
    @Override
    protected void addLineFields(final FormPanel2 form) {
        form.addFieldWith("Línea:", this.lineNumber, this.xLineVisible);
        super.addLineFields(form);
        form.addFieldWith("Fecha de servicio:", this.serviceDate, this.xServiceDateVisible);
        form.addField("Dirección de envío:", this.shippingAddress);
    }
    
    @Override
    protected void addShippingFields(final FormPanel2 form) {
        super.addShippingFields(form);
        form.addFieldWith("Logotipo de firma:", this.logoSignature, this.logoLabel);
        form.addFieldWith("Conforme:", this.conformity, this.xConformityVisible);
    }
    
    @Override
    protected void addExtraTabs(final TabbedPane tabbedPane) {
        tabbedPane.addTab("Texto e-mail", this.emailText);
    }
}
