/*
 * Maintains the rows of VENPEDSER through a BaseForm. CODIGO, NOMBRE and IVASERIE are bound to
 * fields, CODIGO is the primary key, and the VAT series code shows its name from IVASREP beside
 * it.
 */
package app.sales;

import javax.swing.JComponent;

/**
 * Window for maintaining sales order series in VENPEDSER.
 */
public class SalesSeriesForm extends BaseWindow {

  private final TextField code = new TextField(2);
  private final TextField name = new TextField(30);
  private final TextField ivaSeries = new TextField(2);
  /**
   * Not put in the field map, so it is never saved. The lookup on ivaSeries fills it.
   */
  private final TextField ivaName = new TextField(30);

  public SalesSeriesForm(AppContext appContext) {
    super(appContext);
    BaseForm form = new BaseForm(this, "VENPEDSER", "Ventas - Series de pedidos");
    FieldMap fields = form.getFields();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("IVASERIE", ivaSeries);
    form.setPrimaryKey("CODIGO");
    form.setSearchFields("CODIGO,NOMBRE");
    form.addNameLookup(ivaSeries, ivaName, "IVASREP", "Serie de IVA");
    form.setLabel(name, "Nombre");
    FormPanel2 panel = new FormPanel2();
    panel.addLabeledField("Código:", code);
    panel.addLabeledField("Nombre:", name);
    panel.addLabeledPair("Serie de IVA:", ivaSeries, ivaName);
    setFocusOrder(new JComponent[] {ivaSeries});
    getContentPane().add(panel);
  }

  public static FormDescriptor listing(AppContext appContext) {
    return new FormDescriptor(appContext, "Ventas - Series de pedidos", "VENPEDSER", -2, 30);
  }
}
