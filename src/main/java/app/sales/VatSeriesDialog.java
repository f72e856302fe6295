/*
 * Edits the sales invoice series table IVASREP through a BaseForm. Each control is put into the
 * form's field map under its column name, CODIGO is the key, and searches run on code and name.
 * The account and format codes show their names looked up in CUENTAS and FORVENFAC. The controls
 * are bound to the form before the panel lays them out.
 */
package app.sales;

/**
 * Ventana de series de facturas de venta (IVASREP): cada serie numera sus facturas y dice cómo
 * tributan.
 */
public class VatSeriesDialog extends BaseWindow {

  private final TextField code = new TextField(2, true);
  private final TextField name = new TextField(30);
  private final CheckBox exempt = new CheckBox("Exenta de IVA");
  private final CheckBox reverseCharge = new CheckBox("Inversión del sujeto pasivo");
  private final CheckBox services = new CheckBox("Prestación de servicios");
  private final TextField account;
  private final TextField accountName = new TextField(40);
  private final TextField format = new NumberField(2);
  private final TextField formatName = new TextField(40);

  public VatSeriesDialog(AppContext context, ManagementParams params) {
    super(context);
    setResizable(true);
    // The account field is built from the general parameters, so it is assigned here and not where
    // the other fields are declared.
    account = new AccountField(params.getGeneralParams());
    BaseForm form = new BaseForm(this, "IVASREP", "Ventas - Series de facturas");
    FieldMap fields = form.getFields();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("EXENTO", exempt);
    fields.put("ISP", reverseCharge);
    fields.put("SERVICIOS", services);
    fields.put("CONTRAP", account);
    fields.put("FORMATO", format);
    form.setPrimaryKey("CODIGO");
    form.setSearchFields("CODIGO,NOMBRE");
    // Only the name is marked required here, with Nombre as its caption.
    form.setRequired(name, "Nombre");
    form.addNameLookup(account, accountName, "CUENTAS", "Cuenta");
    form.addNameLookup(format, formatName, "FORVENFAC", "Formato");
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Serie:", code);
    panel.addRow("Nombre:", name);
    panel.addRow("Contrapartida:", account, accountName);
    panel.addRow("Formato:", format, formatName);
    panel.addComponentRow(exempt);
    panel.addComponentRow(reverseCharge);
    panel.addComponentRow(services);
    getContentPane().add(panel);
  }
}
