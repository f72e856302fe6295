/*
 * Grid plus a small form that link the current category to customer classification types. The
 * links are stored as WCATCLITIPOS rows keyed by category and type. Type names are looked up from
 * TIPOSCLI, and buildTypePanel builds the panel for a tab in the category layout.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CustomerTypeTab extends BaseAccessPanel {
  final WebCategoryForm app;
  private TextField typeTf = new TextField(10);
  private TextField nameTf = new TextField(39);

  CustomerTypeTab(WebCategoryForm form) {
    super(form, "WCATCLITIPOS", "Clasificación de clientes");
    app = form;
    // Delete confirmation is turned off for these link rows.
    setConfirmDelete(false);
    FieldMap fm = fields();
    fm.add("CATEGORIA");
    fm.put("TIPO", typeTf);
    setKey("CATEGORIA,TIPO");
    setMaster(app.categoryPanel);
    addLookup(typeTf, nameTf, "TIPOSCLI", "Tipo");
    ColumnSet columns = grid();
    // The grid is sized to show seven rows.
    columns.setVisibleRows(7);
    columns.addCodeColumn("TIPO", "Tipo", 10, "CATEGORIA,TIPO");
    columns.addLookupColumn(lookupName(nameTf), "Nombre", 40);
  }

  public JComponent buildTypePanel() {
    FormPanel2 formPanel = new FormPanel2();
    formPanel.setBorder(new FormBorder());
    formPanel.addField("Tipo:", typeTf);
    formPanel.addIcon(AppIcons.mandatory);
    app.markRequired(new JComponent[] {typeTf});
    formPanel.addField(" Nombre:", nameTf);
    JPanel typePanel = new JPanel(new BorderLayout());
    typePanel.add(grid(), BorderLayout.CENTER);
    typePanel.add(formPanel, BorderLayout.SOUTH);
    return typePanel;
  }
}
