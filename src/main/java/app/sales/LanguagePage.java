/*
 * Tab for per-language descriptions of the article, stored in ARTIDIOMAS and keyed on article and
 * language. The language code has a search on IDIOMAS paired with a name field that is not in the
 * field map, and the description is edited in a text area. createContent puts the list and the
 * edit form in a split pane.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Datos del artículo en distintos idiomas.
 */
class LanguagePage extends BaseAccessPanel {
    private TextField languageCode = new TextField(5);
  private TextField languageName = new TextField(30);
  private TextAreaPanel descriptionArea = new TextAreaPanel(2, 2);
  final ArticleEditor owner;

  /**
   * Gestiona datos localizados del artículo.
   * @param owner ventana del artículo.
   */
  LanguagePage(ArticleEditor owner) {
    super(owner, "ARTIDIOMAS", "Idiomas");
    this.owner = owner;
    FieldMap fields = fields();
    fields.addField("ARTICULO");
    fields.put("IDIOMA", languageCode);
    fields.put("DESCRIP", descriptionArea);
    setKeyFields("ARTICULO,IDIOMA");
    bindTo(owner.mainPage);
    setSearch(languageCode, languageName, "IDIOMAS", "Idioma");
    ColumnSet columns = getColumns();
    columns.addFieldColumn("IDIOMA", " Idioma ", 5, "ARTICULO,IDIOMA");
    // Loaded hidden so the computed Descripción column can read DESCRIP from each row.
    columns.addHiddenColumn("DESCRIP");
    columns.addComputedColumn("Descripción", 45, (row) -> row.get("DESCRIP"));
  }

  public JComponent createContent() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Idioma:", languageCode, languageName);
    JPanel pane = new JPanel(new BorderLayout());
    pane.add(panel, BorderLayout.NORTH);
    pane.add(descriptionArea, BorderLayout.CENTER);
    SplitPane split = new SplitPane(true, getColumns(), pane);
    split.setResizeWeight(1);
    return split;
  }
}
