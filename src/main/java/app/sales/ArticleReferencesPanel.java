package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Reference table filtered by the current client in clientList. That panel must exist before this
 * constructor runs.
 */
class ArticleReferencesPanel extends BaseAccessPanel {
  // campos
  private TextField
    articleCode = new TextField(15),
    articleName = new TextField(45),
    reference = new TextField(15),
    barcode = new TextField(15);
  // ventana principal
  final ClientWindow window;

  ArticleReferencesPanel(ClientWindow mw) {
    // tabla de referencias de articulos por cliente
    super(mw, "CLIREFART", null);
    window = mw;
    setReferenced(true); // referenciado
    // definir campos
    FieldMap g = getFieldMap();
    // CLIENTE has no visible field. Its value comes from the master-form filter.
    g.add("CLIENTE"); // Código de cliente
    g.put("ARTICULO", articleCode);
    g.put("REFERENCIA", reference);
    g.put("CBARRAS", barcode);
    // establecer ordenación
    setOrder("CLIENTE,ARTICULO");
    // establecer filtro
    setMasterForm(window.clientList);
    // referenciar campos de otras tablas
    bindLookup(articleCode, articleName, "ARTICULOS", "Artículo");
    // campos requeridos
    setRequired(reference, "Referencia");
    // construir descriptor de tabla
    ColumnSet s = createColumns(9);
    // The key CLIENTE,ARTICULO is also the sort order for the article column.
    s.addColumn("ARTICULO", "Artículo", 15, "CLIENTE,ARTICULO");
    s.addJoinedColumn(columnFor(articleName), "Nombre", 15);
    s.addColumn("REFERENCIA", "Referencia", 15);
  }

  final JComponent buildPanel() {
    FormPanel2 formPanel = new FormPanel2();
    formPanel.setBorder(new FormBorder());
    formPanel.addLookupRow("Artículo:", articleCode, articleName);
    formPanel.addRow("Referencia:", reference);
    formPanel.append("  Código de barras:");
    formPanel.append(barcode);
    formPanel.append(new JLabel(AppIcons.barcode));
    // aplicar filtro de código de barras
    window.addBarcodeFields(new JComponent[] {barcode});
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTablePanel(), BorderLayout.CENTER);
    panel.add(formPanel, BorderLayout.SOUTH);
    return panel;
  }

  @Override
  public void extraAction() {
    // Delegates so the copy action behaves the same from either panel.
    window.clientList.extraAction();
  }
} // ArticleReferencesPanel
