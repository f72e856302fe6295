/*
 * Parameter dialog for printing one packing list. It registers the document key plus the format
 * and grouping options as report parameters, binds the format code to a lookup that also shows its
 * name, and when run opens a new report view with a FieldMap built from those parameters.
 */
package app.sales;

import lib.util.ObjectHolder;

import lombok.SneakyThrows;

class PackingListPrintDialog extends BaseDialog {

  private TextField
    formatField = new NumberField(2),
    nameField = new TextField(40);
  private CheckBox groupIdentical = new CheckBox("Agrupar bultos iguales y consecutivos");
  final PackingListReport owner;

  PackingListPrintDialog(final PackingListReport owner) {
    super(owner.getFrame(), "Packing List - Imprimir");
    this.owner = owner;

    owner.addSection("Impresora");
    // initialization
    this.initFields();
    this.buildLayout();
  }

  private void initFields() {
    final FieldMap pars = getParams();
    pars.add("ANYO");
    pars.add("SERIE");
    pars.add("NUMERO");
    // FORMATO and AGRUPAR are the fourth and fifth arguments PackingListPage passes to the stored
    // procedure.
    pars.add("FORMATO", this.formatField);
    pars.add("AGRUPAR", this.groupIdentical);

    FieldMap map = new FieldMap();
    map.add("CODIGO", this.formatField);
    map.add("NOMBRE", this.nameField);
    map.add("IMPRESORA", owner.printerName());
    bindLookup("CODIGO", map, "FORVENALBPACK", "Formato");

    // Defaults to format 1 without grouping.
    bindValue(this.formatField, 1);
    bindValue(this.groupIdentical, false);

    addField("ANYO");
    addField("SERIE");
    addField("NUMERO");
    registerField((ObjectHolder) this.formatField);
  }

  private void buildLayout() {
    final FormPanel2 g = new FormPanel2();
    g.setBorder(new FormBorder());
    g.addRow("Formato:", this.formatField, this.nameField);
    g.addSpace(4);
    g.addRow("", this.groupIdentical);
    g.addSpace(4);
    g.addRow("Destino:", owner.destination());
    getContentPane().add(g);
  }

  @SneakyThrows
  void applyParams(final FieldMap pars) {
    getParams().copyFrom(pars);
    // After copying the parameters, the format field is set from FORMATO so the form shows the
    // incoming code before the refresh.
    setValue(this.formatField, pars.getString("FORMATO"));
    super.refresh();
  }

  @Override
  public void run() {
    owner.newView(new FieldMap(getParams())).start();
  }

}
