/*
 * Builds the invoice e-mail panel, where the user keys year, serie, number and a format code and
 * chained lookups fill in the rest. Holders shared between FieldMaps carry each lookup's output
 * into the next lookup's key. VENFACTURAS gives the client, CLIENTES gives its type and mail flag,
 * and CONTACTOS gives the e-mail. IVASREP and CLIENTES also feed the format through chained
 * holders, and the FORVENFAC search lookup fills the format name, invoice text and mail text.
 * buildRecipientPanel turns these values into the owner's recipient fields and the subject.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;

class InvoiceMailPanel
  extends SignDialog
{
  private TextField formatField = new NumberField(2);
  private TextField nameField = new TextField(40);
  private MutableValueHolder emailField = new MutableValueHolder();
  private MutableValueHolder mailCheckField = new MutableValueHolder();
  private MutableValueHolder invoiceField;
  final InvoiceEmail owner;
  
  InvoiceMailPanel(InvoiceEmail owner)
  {
    super(owner);
    this.owner = owner;
    // Created here and not at the declaration, because it needs this panel to call back into.
    invoiceField = new InvoiceMailValueField(this);
    SignatureSettings settings = getContext().getSignatureSettings();
    // The sign check box is enabled only when the context has signature settings.
    setFieldEnabled(signCheck, Boolean.valueOf(settings != null));
    
    MutableValueHolder yearHolder = new MutableValueHolder();
    MutableValueHolder serieHolder = new MutableValueHolder();
    MutableValueHolder numeroHolder = new MutableValueHolder();
    MutableValueHolder clienteHolder = new MutableValueHolder();
    MutableValueHolder tipoHolder = new MutableValueHolder();
    
    // Only these four holders are the panel's own fields; the client, type, e-mail and mail-flag
    // holders are linked only through the lookup maps.
    FieldMap fields = getFields();
    fields.add("ANYO", yearHolder);
    fields.add("SERIE", serieHolder);
    fields.add("NUMERO", numeroHolder);
    fields.add("FORMATO", formatField);
    
    FieldMap invoiceParams = new FieldMap();
    invoiceParams.add("ANYO", yearHolder);
    invoiceParams.add("SERIE", serieHolder);
    invoiceParams.add("NUMERO", numeroHolder);
    invoiceParams.add("CLIENTE", clienteHolder);
    addLookup("ANYO,SERIE,NUMERO", invoiceParams, "VENFACTURAS");
    
    FieldMap ivasrepParams = new FieldMap();
    ivasrepParams.add("CODIGO", serieHolder);
    ivasrepParams.add("FORMATO", new DefaultChainedValueHolder(formatField));
    addLookup("CODIGO", ivasrepParams, "IVASREP");
    
    FieldMap clientParams = new FieldMap();
    clientParams.add("CODIGO", clienteHolder);
    clientParams.add("TIPO", tipoHolder);
    clientParams.add("FACMAIL", mailCheckField);
    clientParams.add("FORVENFAC", new DefaultChainedValueHolder(formatField));
    addLookup("CODIGO", clientParams, "CLIENTES");
    
    FieldMap contactParams = new FieldMap();
    contactParams.add("TIPO", tipoHolder);
    contactParams.add("CODIGO", clienteHolder);
    contactParams.add("EMAIL", emailField);
    addLookup("TIPO,CODIGO", contactParams, "CONTACTOS");
    
    FieldMap formatParams = new FieldMap();
    formatParams.add("CODIGO", formatField);
    formatParams.add("NOMBRE", nameField);
    formatParams.add("FACTURA", new DefaultChainedValueHolder(invoiceField));
    
    formatParams.add("MAILTEXT", new DefaultChainedValueHolder(formatText));
    addSearchLookup("CODIGO", formatParams, "FORVENFAC", "Formato");
    
    setDefaultValue(formatField, Integer.valueOf(1));
    setInitialFocus(formatField);
  }
  
  @Override
  protected void addExtraFields(FormPanel2 panel)
  {
    panel.addLabeledPair("Formato:", formatField, nameField);
  }
  
  @Override
  public void onSave()
  {
    // Rebuilding first puts the current e-mail, mail flag and subject in place before the base
    // save runs.
    buildRecipientPanel();
    super.onSave();
  }
  
  /**
   * Copies email and mail flag into owner slots 0 and 1; the subject is cleared unless invoice
   * text, year, serie and number are all set, e.g. "Factura: 2023-A.15". Only a change of the
   * values they are made from fills them again, so what the user typed is what is sent.
   */
  final void buildRecipientPanel()
  {
    FieldMap key = getFields();
    if (!changed(emailField.getObject(), mailCheckField.getObject(), invoiceField.getObject(), key.get("ANYO"),
      key.get("SERIE"), key.get("NUMERO")))
      return;
    owner.setFieldValue(0, (String)emailField.getObject());
    owner.setFieldValue(1, (String)mailCheckField.getObject());
    String invoice = (String)invoiceField.getObject();
    
    FieldMap params = getFields();
    Integer year = params.getInteger("ANYO");
    String serie = params.getString("SERIE");
    Integer numero = params.getInteger("NUMERO");
    if ((invoice == null) || (year == null) || (serie == null) || (numero == null))
    {
      subjectField.setObject(null);
    }
    else
    {
      subjectField.setObject(invoice + ": " + year + "-" + serie + "." + numero);
    }
  }
}
