/*
 * Builds the window for keeping departments in the same way. A BaseForm over DEPARTAMENTOS binds
 * the code, the name, the warehouse, the VAT series and the sales and cash flags; it is keyed by
 * CODIGO and can be searched by code and name. Lookups show the warehouse and VAT series names
 * beside their codes, and listing builds the FormDescriptor for the same table.
 */
package app.sales;

/**
 * Mantenimiento de departamentos (DEPARTAMENTOS): el almacén y la serie de IVA de sus trabajos y
 * si venden y cobran al contado.
 */
public class DepartmentWindow extends BaseWindow {

  private final TextField code = new TextField(2, true);
  private final TextField name = new TextField(30);
  private final TextField warehouse = new NumberField(3);
  /**
   * warehouseName and ivaName are not in the field map, so no DEPARTAMENTOS column is bound to
   * them; only the lookups below fill them.
   */
  private final TextField warehouseName = new TextField(30);
  private final TextField ivaSeries = new TextField(2);
  private final TextField ivaName = new TextField(30);
  private final CheckBox sales = new CheckBox("Ventas");
  private final CheckBox cash = new CheckBox("Contado");

  public DepartmentWindow(AppContext context, Session session) {
    super(context);
    BaseForm form = new BaseForm(this, "DEPARTAMENTOS", "Departamentos");
    FieldMap fields = form.getFields();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("ALMACEN", warehouse);
    fields.put("IVASERIE", ivaSeries);
    fields.put("VENTAS", sales);
    fields.put("CONTADO", cash);
    form.setPrimaryKey("CODIGO");
    form.setSearchFields("CODIGO,NOMBRE");
    form.setRequired(name, "Nombre");
    form.addNameLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
    form.addNameLookup(ivaSeries, ivaName, "IVASREP", "Serie de IVA");
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Código:", code);
    panel.addRow("Nombre:", name);
    // addRow with two fields puts a code and its looked-up name on the same row.
    panel.addRow("Almacén:", warehouse, warehouseName);
    panel.addRow("Serie de IVA:", ivaSeries, ivaName);
    panel.addComponentRow(sales);
    panel.addComponentRow(cash);
    getContentPane().add(panel);
  }

  public static FormDescriptor listing(AppContext context) {
    return new FormDescriptor(context, "Departamentos", "DEPARTAMENTOS", -2, 30);
  }
}
