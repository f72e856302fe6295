/*
 * Tab listing the barcodes of the article on the owner's main page, stored in ARTICBARRAS. The
 * constructor maps ARTICULO, which has no input of its own, and the CBARRAS input, keys rows on
 * both, and binds the page to the main page. createContent puts the seven-row list above a form
 * with the single barcode input.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Códigos de barras.
 */
public class BarcodePage extends BaseAccessPanel {
  private TextField barcodeInput = new TextField(15);
  final ArticleEditor owner;

  /**
   * Gestión de códigos de barras.
   */
  BarcodePage(ArticleEditor owner) {
    super(owner, "ARTICBARRAS", "Códigos de barras");
    this.owner = owner;
    FieldMap fields = fields();
    fields.addField("ARTICULO");
    fields.put("CBARRAS", barcodeInput);
    setKeyFields("ARTICULO,CBARRAS");
    bindTo(owner.mainPage);
    setAutoSearch(false);
    ColumnSet columns = getColumns();
    columns.setVisibleRows(7);
    columns.addFieldColumn("CBARRAS", "Código de barras", 15, "ARTICULO,CBARRAS");
  }

  public JComponent createContent() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addField("Código de barras:", barcodeInput);
    panel.setIcon(AppIcons.ICON);

    owner.registerComponents(new JComponent[] {barcodeInput});
    JPanel pane = new JPanel(new BorderLayout());
    pane.add(getColumns(), BorderLayout.CENTER);
    pane.add(panel, BorderLayout.SOUTH);
    return pane;
  }
}
