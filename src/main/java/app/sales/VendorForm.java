package app.sales;

import lib.util.ObjectHolder;

/**
 * Formato de impresión de los pedidos de venta (FORVENPED): the client's caption, the supplier
 * code that the client gives us, the boxes' units and the net price of the lines, and whether
 * the sales rep prints.
 */
class VendorForm extends OrderForm {

  final SalesOrderFormat parent;
  private final TextField client = new TextField(30), supplier = new TextField(30);
  private final TextField unitsPerBox = new TextField(30), net = new TextField(30);
  private final CheckBox xSupplier = new CheckBox("Sí"), xRepresentative = new CheckBox("Sí");
  private final CheckBox xUnitsPerBox = new CheckBox("Sí"), xNet = new CheckBox("Sí");

  VendorForm(SalesOrderFormat owner) {
    super(owner, "FORVENPED");
    this.parent = owner;
    initialize();
  }

  @Override
  protected void registerFields(FieldMap fields) {
    super.registerFields(fields);
    fields.add("CLIENTE", client);
    fields.add("PROVEEDOR", supplier);
    fields.add("XPROVEEDOR", xSupplier);
    fields.add("XREPRESENTANTE", xRepresentative);
    fields.add("UNICAJA", unitsPerBox);
    fields.add("XUNICAJA", xUnitsPerBox);
    fields.add("NETO", net);
    fields.add("XNETO", xNet);
  }

  /** The captions and boxes start as a sales delivery note's format does. */
  @Override
  protected void applyLabels() {
    super.applyLabels();
    setDefaultValue((ObjectHolder) client, "Cliente");
    setDefaultValue((ObjectHolder) supplier, "Nº proveedor");
    setDefaultValue((ObjectHolder) unitsPerBox, "Uds/Caj");
    setDefaultValue((ObjectHolder) net, "Neto");
    setDefaultSelected(xRepresentative, true);
  }

  @Override
  protected void addHeaderFields(FormPanel2 form) {
    form.addField("Cliente:", client);
    form.addFieldWith("Nº proveedor:", supplier, xSupplier);
  }

  @Override
  protected void addLineFields(FormPanel2 form) {
    super.addLineFields(form);
    form.addFieldWith("Unidades/caja:", unitsPerBox, xUnitsPerBox);
    form.addFieldWith("Neto:", net, xNet);
  }
}
