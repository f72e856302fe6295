/*
 * Edits the child categories of the category shown in the main category panel, stored as
 * WCATEGORIAS rows whose PADRE is the current category's code. A reference on the entered code
 * ties it to that category's existing name and parent. A validator then refuses a code that
 * already belongs to a different parent. Saving a line stops grid editing, then refreshes the
 * master panel and reloads its record.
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

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;

class SubcategoryPanel extends BaseAccessPanel {
  final WebCategoryForm app;
  private TextField lineTf = new NumberField(4);
  private TextField codeTf = new TextField(15);
  private TextField nameTf = new TextField(40);
  private CheckBox hiddenCb = new CheckBox("Oculta");

  SubcategoryPanel(WebCategoryForm form) {
    super(form, "WCATEGORIAS", "Hijas");
    app = form;
    setLineOrdered(true);
    FieldMap fm = new FieldMap();
    fm.put("CODIGO", new TextField(15));
    addTable("WCATEGORIAS", fm);
    configure();
    configureGrid();
  }

  private void configure() {
    FieldMap fm = fields();
    // PADRE reads the master's code field through a method reference each time it is used, so rows
    // take whichever category is currently shown.
    fm.put("PADRE", app.categoryPanel.codeField::getObject);
    fm.put("CODIGO", codeTf);
    fm.put("LINEA", lineTf);
    fm.put("NOMBRE", nameTf);
    fm.put("OCULTA", hiddenCb);
    setConfirmDelete(false);
    setKey("PADRE,CODIGO");
    setOrder("PADRE,LINEA");
    setMaster(app.categoryPanel);
    // addReference maps the NOMBRE and PADRE of the WCATEGORIAS row matching codeTf into these two
    // holders, which the validator reads.
    MutableValueHolder parentCode = new MutableValueHolder();
    MutableValueHolder currentName = new MutableValueHolder();
    FieldMap pfm = new FieldMap();
    pfm.put("CODIGO", codeTf);
    pfm.put("NOMBRE", currentName);
    pfm.put("PADRE", parentCode);
    addReference("CODIGO", pfm, "WCATEGORIAS");
    // Block code change if not equals to parent category.
    addValidator(codeTf, () -> {
      try {
        Object parentId = app.categoryPanel.codeField.getObject();
        // A null name lets any code through. Otherwise the referenced category's PADRE must equal
        // the current category code. For example, with current category "A", code "B" whose parent
        // is "C" is refused, while a "B" whose parent is "A" passes.
        Object subcategoryId = currentName.getObject();
        Object subcategoryParent = parentCode.getObject();
        if (subcategoryId != null && !ObjectEquality.isEqual(parentId, subcategoryParent))
          throw new SQLException("No se puede usar esta categoría.");
      } catch (Throwable ex) {
        // The validator callback cannot declare SQLException, so it and any other failure are
        // rethrown unchecked with their original type.
        throw sneakyThrow(ex);
      }
    });
    setRequired(nameTf, "Nombre");
  }

  private void configureGrid() {
    ColumnSet columns = createGrid(7);
    columns.addNumberColumn("LINEA", " Línea ", 4, "PADRE,LINEA");
    columns.addCodeColumn("CODIGO", "Categoría", 15, "PADRE,CODIGO");
    columns.addTextColumn("NOMBRE", "Nombre", 40, "PADRE,NOMBRE,CODIGO");
    columns.addCheckColumn("OCULTA", " Oculta ");
  }

  final JComponent buildPanel() {
    FormPanel formPanel = new FormPanel();
    formPanel.setBorder(new FormBorder());
    formPanel.addRow("Línea:", lineTf);
    formPanel.addRow("Categoría:", codeTf);
    formPanel.addRowWithLabel("Nombre:", nameTf, new JLabel(AppIcons.mandatory));
    formPanel.newLine();
    formPanel.addCheckBoxRow("", hiddenCb);
    app.markRequired(new JComponent[] {nameTf});
    // Panel creation.
    JPanel ownPanel = new JPanel(new BorderLayout());
    ownPanel.add(grid(), BorderLayout.CENTER);
    ownPanel.add(formPanel, BorderLayout.SOUTH);
    return ownPanel;
  }
  
  @Override
  public void save() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException, ValidationException {
    // The tool bar's Guardar comes here: the line is written first.
    super.save();
    if (this.isEmptyRecord() || this.isDeleting()) return;
    // The grid leaves edit mode before the master panel is refreshed and its record reloaded.
    grid().stopEditing();
    app.categoryPanel.refresh();
    app.categoryPanel.reloadRecord();
  }

  // Lets a checked exception pass through a callback that does not declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
