/*
 * Search form for customer classification types in TIPOSCLI, keyed by code, with the name
 * required. buildLayout places the code and name fields above tabs whose content comes from panels
 * held by the owning catalog. Those panels must therefore exist before buildLayout is called.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

class CustomerTypeForm extends BaseForm {
  final CatalogTypesPanel app;
  private TextField typeCodeTf = new TextField(10);
  private TextField typeNameTf = new TextField(40);

  CustomerTypeForm(CatalogTypesPanel catalog) {
    super(catalog, "TIPOSCLI", "Tipos de clasificación de clientes");
    app = catalog;
    setSearchable(true);
    configure();
  }


  private void configure() {
    FieldMap fm = fields();
    fm.put("CODIGO", typeCodeTf);
    fm.put("NOMBRE", typeNameTf);
    setKey("CODIGO");
    setSearchColumns("CODIGO,NOMBRE");
    setRequired(typeNameTf, "Nombre");
  }

  final void buildLayout() {
    FormPanel catalogFp = new FormPanel();
    catalogFp.setBorder(new FormBorder());
    catalogFp.addRow("Código:", typeCodeTf);
    catalogFp.addRowWithLabel("Nombre:", typeNameTf, new JLabel(AppIcons.mandatory));
    app.markRequired(new JComponent[] {typeNameTf});
    TabbedPane tabbedPane = new TabbedPane();
    // The customer, category and article tabs each come from a different panel field of the
    // catalog.
    tabbedPane.addTab("Clientes", app.clientTypesPanel.buildEditor());
    tabbedPane.addTab("Categorías", app.categoriesPanel.buildPanel("Categoría"));
    tabbedPane.addTab("Artículos", app.articlesPanel.buildPanel("Artículo"));
    body().add(catalogFp, BorderLayout.NORTH);
    body().add(tabbedPane, BorderLayout.CENTER);
  }
}
