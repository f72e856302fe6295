/*
 * Edits the articles assigned to the category shown in the master category panel, stored as
 * WARTICULOS rows keyed by category and article code. The constructor sets up the field bindings
 * first, then the grid columns, then the form layout. The article name is not stored in these
 * rows; it is fetched from ARTICULOS through the lookup on the code field. Saving a line also
 * opens the web article form for the saved code.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ArticlePanel extends BaseAccessPanel {
  final WebCategoryForm app;
  private TextField lineTf = new NumberField(4);
  private TextField codeTf = new TextField(15);
  private TextField nameTf = new TextField(45);
  private CheckBox hiddenCb = new CheckBox("Oculto");

  ArticlePanel(WebCategoryForm form) {
    super(form, "WARTICULOS", "Artículos");
    // Must be set before configure runs, because configure reads app.categoryPanel, which the
    // owning form creates before this panel.
    app = form;
    setLineOrdered(true);
    configure();
    configureGrid();
    buildPanel();
  }

  private void configure() {
    FieldMap fm = fields();
    // CATEGORIA is bound to no widget here, so this panel does not edit it.
    fm.add("CATEGORIA");
    fm.put("ARTICULO", codeTf);
    fm.put("LINEA", lineTf);
    fm.put("OCULTO", hiddenCb);
    setKey("CATEGORIA,ARTICULO");
    setOrder("CATEGORIA,LINEA");
    setMaster(app.categoryPanel);
    addLookup(codeTf, nameTf, "ARTICULOS", "Artículo");
  }

  private void configureGrid() {
    ColumnSet columns = createGrid(5);
    columns.addNumberColumn("LINEA", " Línea ", 4, "CATEGORIA,LINEA");
    columns.addCodeColumn("ARTICULO", "Artículo", 15, "CATEGORIA,ARTICULO");
    // The name column shows the value fetched by the lookup on codeTf, not a WARTICULOS column.
    columns.addLookupColumn(lookupName(nameTf), "Nombre", 45);
    columns.addCheckColumn("OCULTO", " Oculto ");
  }

  final JComponent buildPanel() {
    FormPanel articleFp = new FormPanel();
    articleFp.setBorder(new FormBorder());
    articleFp.addRow("Línea:", lineTf);
    articleFp.addRow("Artículo:", codeTf);
    articleFp.addRowWithLabel("Nombre:", nameTf, new JLabel(AppIcons.mandatory));
    articleFp.newLine();
    articleFp.addCheckBoxRow("", hiddenCb);
    app.markRequired(new JComponent[] {codeTf});
    JPanel ownPanel = new JPanel(new BorderLayout());
    ownPanel.add(grid(), BorderLayout.CENTER);
    ownPanel.add(articleFp, BorderLayout.SOUTH);
    return ownPanel;
  }
  
  @Override
  public void save() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException, ValidationException {
    // The tool bar's Guardar comes here: the line is written first.
    super.save();
    // Empty records and deletions stop here. Otherwise the ArticulosWeb form opens with a CODIGO
    // key map; for example, code "A100" gives {CODIGO=A100}.
    if (this.isEmptyRecord() || this.isDeleting()) return;
    FieldMap pk = new FieldMap("CODIGO");
    pk.put("CODIGO", codeTf.getObject());
    mainWindow().openForm("ArticulosWeb", pk);
  }
}
