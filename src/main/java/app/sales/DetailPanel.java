/*
 * Generic detail grid under the type record of a catalog, reused for different tables. The caller
 * passes the table, the lookup table alias, the code column and a display name. Rows are keyed by
 * TIPO plus that code column, and the name beside the code comes from the lookup.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class DetailPanel extends BaseAccessPanel {
  final CatalogTypesPanel app;
  private TextField typeTf = new TextField(15);
  private TextField namefTf = new TextField(40);

  DetailPanel(CatalogTypesPanel catalog, String table, String alias, String code,
      String typeName) {
    // The title is the display name plus "s"; for example, "Categoría" gives "Categorías".
    super(catalog, table, typeName + "s");
    app = catalog;
    configure(alias, code, typeName);
    configureGrid(code, typeName);
  }


  private void configure(String alias, String code, String typeName) {
    FieldMap fm = fields();
    fm.add("TIPO");
    fm.put(code, typeTf);
    // For example, code "ARTICULO" gives the key "TIPO,ARTICULO".
    setKey("TIPO," + code);
    setConfirmDelete(false);
    setMaster(app.typesPanel);
    addLookup(typeTf, namefTf, alias, typeName);
  }

  private void configureGrid(String code, String typeName) {
    ColumnSet columns = createGrid(9);
    // TIPO is kept out of view, so only the code and name columns show.
    columns.hideColumn("TIPO");
    columns.addCodeColumn(code, typeName, 15, "TIPO," + code);
    columns.addLookupColumn(lookupName(namefTf), "Nombre", 40);
  }

  JComponent buildPanel(String typeName) {
    FormPanel typeFp = new FormPanel();
    typeFp.setBorder(new FormBorder());
    typeFp.addRow(typeName + ":", typeTf);
    typeFp.addRowWithLabel("Nombre:", namefTf, new JLabel(AppIcons.mandatory));
    app.markRequired(new JComponent[] {typeTf});
    JPanel ownPanel = new JPanel(new BorderLayout());
    ownPanel.add(grid(), BorderLayout.CENTER);
    ownPanel.add(typeFp, BorderLayout.SOUTH);
    return ownPanel;
  }
}
