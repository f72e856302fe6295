/*
 * Builds the window for keeping delivery note series. A BaseForm over VENSERIES binds each column
 * to a field, is keyed by CODIGO and can be searched by code and name. Three name lookups show the
 * names of the warehouse, VAT series and format beside their codes. The fields are laid out in a
 * FormPanel2, and listing builds a FormDescriptor with the same title and table.
 */
package app.sales;

import javax.swing.JComponent;

/**
 * Window for maintaining sales delivery note series in VENSERIES: the warehouse and VAT series of
 * the notes, their print format, and whether they are cash notes or never invoiced.
 */
public class DeliverySeriesForm extends BaseWindow {

  private final TextField code = new TextField(2);
  private final TextField name = new TextField(30);
  private final TextField warehouse = new NumberField(3);
  /**
   * The three name fields (this one, ivaName and formatName) are never put in the field map, so no
   * VENSERIES column is bound to them; only the lookups set them.
   */
  private final TextField warehouseName = new TextField(30);
  private final TextField ivaSeries = new TextField(2);
  private final TextField ivaName = new TextField(30);
  private final TextField format = new NumberField(2);
  private final TextField formatName = new TextField(30);
  private final CheckBox cash = new CheckBox("Albaranes de contado");
  private final CheckBox notInvoiced = new CheckBox("No facturar");

  public DeliverySeriesForm(AppContext appContext) {
    super(appContext);
    BaseForm form = new BaseForm(this, "VENSERIES", "Ventas - Series de albaranes");
    FieldMap fields = form.getFields();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("ALMACEN", warehouse);
    fields.put("IVASERIE", ivaSeries);
    fields.put("FORMATO", format);
    fields.put("CONTADO", cash);
    fields.put("NOFACTURAR", notInvoiced);
    form.setPrimaryKey("CODIGO");
    form.setSearchFields("CODIGO,NOMBRE");
    // Each lookup pairs a code field with the name field beside it and the table where the code is
    // looked up: ALMACENES for warehouses, IVASREP for VAT series and FORVENALB for formats.
    form.addNameLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
    form.addNameLookup(ivaSeries, ivaName, "IVASREP", "Serie de IVA");
    form.addNameLookup(format, formatName, "FORVENALB", "Formato");
    form.setLabel(name, "Nombre");
    FormPanel2 panel = new FormPanel2();
    panel.addLabeledField("Código:", code);
    panel.addLabeledField("Nombre:", name);
    panel.addLabeledPair("Almacén:", warehouse, warehouseName);
    panel.addLabeledPair("Serie de IVA:", ivaSeries, ivaName);
    panel.addLabeledPair("Formato:", format, formatName);
    panel.addComponentRow(cash);
    panel.addComponentRow(notInvoiced);
    setFocusOrder(new JComponent[] {notInvoiced});
    getContentPane().add(panel);
  }

  public static FormDescriptor listing(AppContext appContext) {
    return new FormDescriptor(appContext, "Ventas - Series de albaranes", "VENSERIES", -2, 30);
  }
}
