/*
 * Detail page over QUERYPAR listing the parameters of the query selected in the owner's main page,
 * ordered by CODIGO then INDICE. Each parameter has an index, a name, a type from the owner's type
 * field, a length, a nulls flag and a default value. Non-admins cannot edit or delete rows and
 * most fields are locked. createContentPanel stacks the parameter grid above an edit form and
 * registers the default-value field with the owner window.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class QueryParamPage extends BaseAccessPanel {
  private NumberField index = new NumberField(2);
  private TextField name = new TextField(30);
  private TaxIdTypeField type;
  private NumberField length;
  private CheckBox nullable;
  private TextField defaultValue;
  final QueryWindow owner;

  QueryParamPage(QueryWindow o) {
    super(o, "QUERYPAR", "Par\u00e1metros");
    owner = o;
    // The owner builds the type field; the false argument is passed through unchanged.
    type = o.createTypeField(false);
    length = new NumberField(4);
    nullable = new CheckBox("Permitir nulos");
    defaultValue = new TextField(30);
    defaultValue.setOptional(true);

    FieldMap fields = getFields();
    // CODIGO is a key column with no visible field; setMasterPage links these rows to the record
    // in the main page.
    fields.addKey("CODIGO");
    fields.bind("NOMBRE", name);
    fields.bind("INDICE", index);
    fields.bind("TIPO", type);
    fields.bind("LENGTH", length);
    fields.bind("NULLS", nullable);
    fields.bind("DEFVAL", defaultValue);
    setOrderColumns("CODIGO,INDICE");
    setMasterPage(o.mainPage);

    ColumnSet table = getGrid();
    // The index column sorts by CODIGO,INDICE, matching the page's order columns.
    table.addNumericColumn("INDICE", "", 2, "CODIGO,INDICE");
    table.addTextColumn("NOMBRE", "Par\u00e1metros", 30);

    // The default value is not locked here, so it stays editable for every user.
    if (!getSession().isAdmin()) {
      setEditAllowed(false);
      setDeleteAllowed(false);
      setEditable(name, false);
      setEditable(index, false);
      setEditable(type, false);
      setEditable(length, false);
      setEditable(nullable, false);
    }
  }

  final JComponent createContentPanel() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.setSpacing(2);
    panel.addRowLabel("Nombre del par\u00e1metro:");
    panel.appendRight("N\u00ba:", index);
    panel.addRowComponent(name);
    panel.appendSpanning("Tipo:", type, 2);
    panel.append(" Tama\u00f1o:", length);
    panel.appendComponent(nullable);
    panel.appendSpanning("Por defecto:", defaultValue, 2);
    panel.appendHint(AppIcons.HINT);
    // Only the default-value field is handed to the owner window.
    owner.registerComponents(new JComponent[] {
        defaultValue
    });
    JPanel panel2 = new JPanel(new BorderLayout());
    panel2.add(getGrid(), "Center");
    panel2.add(panel, "South");
    return panel2;
  }
}
