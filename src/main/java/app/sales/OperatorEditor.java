/*
 * Edits the rows of OPERARIOS, keyed by CODIGO, while the operator's name is kept in a CONTACTOS
 * row linked by type and code. The constructor first binds each field to its column. It then links
 * the contact detail and adds name lookups for department and category before laying out the
 * window. The same code and type holders are bound in both maps, so the two rows always carry
 * matching keys.
 */
package app.sales;

import lib.util.ConstantValueHolder;

/**
 * Mantenimiento de operarios (OPERARIOS, con su nombre en CONTACTOS de tipo O): su departamento,
 * su categoría, su coste por hora (laborable y festivo) y sus horas y coste por día.
 */
public class OperatorEditor extends BaseWindow {

  /**
   * Created in the constructor because its width is the session's code length.
   */
  private final TextField code;
  private final TextField name = new TextField(40);
  private final TextField department = new TextField(2, true);
  private final TextField departmentName = new TextField(30);
  private final TextField category = new NumberField(3);
  private final TextField categoryName = new TextField(30);
  private final DecimalField hourCost = new DecimalField(7, 2, false);
  private final DecimalField holidayHourCost = new DecimalField(7, 2, false);
  private final DecimalField dayHours = new DecimalField(5, 2, false);
  private final DecimalField dayCost = new DecimalField(7, 2, false);
  private final CheckBox active = new CheckBox("Activo");

  public OperatorEditor(AppContext context, Session session) {
    super(context);
    code = new NumberField(session.getCodeLength());
    // Fixed "O", bound to TIPO in both maps, so each contact row written here is of type O.
    ConstantValueHolder type = new ConstantValueHolder("O");
    BaseForm form = new BaseForm(this, "OPERARIOS", "Operarios");
    FieldMap fields = form.getFields();
    fields.put("CODIGO", code);
    fields.put("TIPO", type);
    fields.put("DEPARTAMENTO", department);
    fields.put("CATEGORIA", category);
    fields.put("COSTEHORA", hourCost);
    fields.put("COSTEHORAF", holidayHourCost);
    fields.put("HORASDIA", dayHours);
    fields.put("COSTEDIA", dayCost);
    fields.put("ACTIVO", active);
    form.setPrimaryKey("CODIGO");
    FieldMap contact = new FieldMap();
    contact.bind("TIPO", type);
    contact.bind("CODIGO", code);
    contact.bind("NOMBREF", name);
    // The detail row is matched on TIPO and CODIGO and takes its values from the same holders as
    // the operator row.
    form.addDetailTable("TIPO,CODIGO", contact, "CONTACTOS");
    form.setRequired(name, "Nombre");
    // Each lookup shows the name from its table beside the code typed.
    form.addNameLookup(department, departmentName, "DEPARTAMENTOS", "Departamento");
    form.addNameLookup(category, categoryName, "CATEGORIAS", "Categoría");
    // New operators start active.
    form.setDefault(active, Boolean.TRUE);
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Código:", code);
    panel.addRow("Nombre:", name);
    panel.addRow("Departamento:", department, departmentName);
    panel.addRow("Categoría:", category, categoryName);
    panel.addRow("Coste por hora:", hourCost);
    panel.addRow("Coste por hora festivo:", holidayHourCost);
    panel.addRow("Horas por día:", dayHours);
    panel.addRow("Coste por día:", dayCost);
    panel.addComponentRow(active);
    getContentPane().add(panel);
  }

  /**
   * Builds the operators' list keyed by CODIGO; the name is not in OPERARIOS, so it is read from
   * CONTACTOS, joined as X on TIPO and CODIGO.
   */
  public static FormDescriptor listing(AppContext context, Session session) {
    String key = "CODIGO";
    FormDescriptor d = new FormDescriptor(context, "Operarios", "OPERARIOS", key);
    d.addNumberColumn("CODIGO", "Código", session.getCodeLength(), key);
    d.addJoin("TIPO,CODIGO", "TIPO,CODIGO", "CONTACTOS X");
    d.addColumn("X.NOMBREF", "Nombre", 40);
    d.addTextColumn("DEPARTAMENTO", "D", 2);
    return d;
  }
}
