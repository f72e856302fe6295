/*
 * Window for maintaining purchase order series in COMPEDSER. The constructor creates four text
 * fields and maps the code, name and IVA series to columns on a BaseForm with a key and search
 * fields. It then lays them out in one panel.
 */
package app.sales;

import javax.swing.JComponent;

public class OrderSeriesForm extends BaseWindow {

  private TextField code;
  private TextField name;
  private TextField ivaSeries;
  private TextField ivaName;

  public OrderSeriesForm(AppContext appContext) {
    super(appContext);
    this.code = new TextField(2);
    this.name = new TextField(30);
    this.ivaSeries = new TextField(2);
    this.ivaName = new TextField(30);

    configureColumns();
    buildLayout();
  }

  public static FormDescriptor createSeriesTable(AppContext appContext) {
    return new FormDescriptor(appContext, "Compras - Series de pedidos", "COMPEDSER", -2, 30);
  }

  private void configureColumns() {
    BaseForm form = new BaseForm(this, "COMPEDSER", "Compras - Series de pedidos");
    FieldMap fields = form.getFields();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("IVASERIE", ivaSeries);
    form.setPrimaryKey("CODIGO");
    form.setSearchFields("CODIGO,NOMBRE");
    // ivaName only shows the name looked up in IVASSOP for the chosen series and is not a stored
    // column.
    form.addNameLookup(ivaSeries, ivaName, "IVASSOP", "Serie de IVA");
    form.setLabel(name, "Nombre");
  }

  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.addLabeledField("Código:", code);
    panel.addLabeledField("Nombre:", name);
    panel.addLabeledPair("Serie de IVA:", ivaSeries, ivaName);
    panel.setIcon(AppIcons.FORM);
    setFocusOrder(new JComponent[] {ivaSeries});
    getContentPane().add(panel);
  }

}
