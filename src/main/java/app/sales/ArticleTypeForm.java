/*
 * Edits the ARTTIPOS rows that classify the article shown in the editor's main page. The
 * constructor binds the fields, the key, the lookup and the table columns, and createContent lays
 * out the table with an inline entry row below it.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ArticleTypeForm extends BaseAccessPanel
{
  private TextField type = new TextField(10);
  private TextField typeName = new TextField(39);
  final ArticleEditor owner;

  ArticleTypeForm( ArticleEditor owner )
  {
    super(owner, "ARTTIPOS", "Clasificación");
    this.owner = owner;
    setCopyEnabled(false);
    FieldMap fields = getFields();
    fields.add("ARTICULO");
    fields.put("TIPO", type);
    // ARTICULO has no widget of its own and is only keyed here, with the editor's main page as
    // master form.
    setKeyColumns("ARTICULO,TIPO");
    setMasterForm(owner.mainPage);
    addLookup(type, typeName, "TIPOSART", "Tipo");

    ColumnSet columns = getTable();
    columns.setVisibleRows(7);
    columns.addSortableTextColumn("TIPO", "Tipo", 10, "ARTICULO,TIPO");
    // The name column reuses the TIPOSART lookup bound to typeName.
    columns.addNameColumn(lookupColumn(typeName), "Nombre", 40);
  }

  public JComponent createContent()
  {
    FormPanel form = new FormPanel();
    form.setBorder(new FormBorder());
    form.addInlineRow("Tipo:", type);
    form.appendButton(AppIcons.ACTION);
    owner.setLastFields(new JComponent[]{type});
    form.addInlineRow(" Nombre:", typeName);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTable(), BorderLayout.CENTER);
    panel.add(form, BorderLayout.SOUTH);
    return panel;
  }
}
