/*
 * Main record editor for web categories in WCATEGORIAS, covering code, name, parent, line order,
 * hidden flag and three text areas. Category "1" is the only one allowed without a parent: the
 * parent field is disabled for it, and a validator enforces the rule for every other code. Its
 * layout hosts the articles, children, customer-type and document panels of the owning form, so
 * buildLayout must run after those panels exist. After saving, the parent code is passed to
 * locate. When the form is closed with a changed parent, the user is asked to confirm.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectEquality;

class CategoryPanel extends BaseForm {
  final WebCategoryForm app;
  /**
   * Package-visible because the child-category panel and the owning form read its value as the
   * current category code.
   */
  TextField codeField = new TextField(15);
  private TextField nameField = new TextField(40);
  private TextField parentField = new TextField(15);
  private TextField parentNameField = new TextField(40);
  private TextAreaPanel descriptionTa = new TextAreaPanel();
  private TextAreaPanel keywordsTa = new TextAreaPanel();
  private TextAreaPanel detailsTa = new TextAreaPanel();

  CategoryPanel(WebCategoryForm form) {
    super(form, "WCATEGORIAS", "Categorías");
    app = form;
    setFormName("FRM_WCATEGORIAS");
    setSearchable(true);
    setLineOrdered(true);
    configure();
  }

  private void configure() {
    FieldMap fm = fields();
    fm.put("CODIGO", codeField);
    fm.put("NOMBRE", nameField);
    fm.put("PADRE", parentField);
    // LINEA and OCULTA are stored but have no widget, and OCULTA defaults to false.
    fm.add("LINEA");
    fm.put("DESCRIP", descriptionTa);
    fm.put("KEYWORDS", keywordsTa);
    fm.put("DETALLES", detailsTa);
    fm.add("OCULTA");
    setConfirmDelete(false);
    setKey("CODIGO");
    // Records are ordered by parent and then by line, so siblings sit together in line order.
    setOrder("PADRE,LINEA");
    setDefault("OCULTA", false);
    setSearchColumns("CODIGO,NOMBRE");
    addLookup(parentField, parentNameField, "WCATEGORIAS", "Categoría padre");
    setRequired(nameField, "Nombre");
    // Locks parent when category "1" is entered, or unlocks parent if not.
    onChange(codeField, () ->
        setEnabled(parentField, !ObjectEquality.isEqual("1", codeField.getObject())));
    // Prevents category without parent, except for category "1".
    addValidator(parentField, () -> {
      // For example, code "5" with an empty parent fails with "Categoría padre", while code "1"
      // with an empty parent passes.
      if (parentField.getObject() == null && !ObjectEquality.isEqual("1", codeField.getObject()))
        throw new ValidationException("Categoría padre");
    });
  }

  final void buildLayout() {
    FormPanel2 categoryForm = new FormPanel2();
    categoryForm.setBorder(new FormBorder());
    categoryForm.addPairRow("Código y nombre:", codeField, nameField);
    categoryForm.addIcon(AppIcons.mandatory);
    app.markRequired(new JComponent[] {nameField});
    categoryForm.addPairRow("Categoría padre:", parentField, parentNameField);
    app.markRequired(new JComponent[] {parentField});
    TabbedPane textTabs = new TabbedPane();
    textTabs.add("Descripción", descriptionTa);
    textTabs.add("Detalles", detailsTa);
    textTabs.add("Palabras clave", keywordsTa);
    TabbedPane tabbedPane = new TabbedPane();
    // Each tab's content comes from a panel field of the owning form, and that panel must already
    // be constructed.
    tabbedPane.addTab("Artículos", app.articlesPanel.buildPanel());
    tabbedPane.addTab(" Hijas ", app.childrenPanel.buildPanel());
    tabbedPane.addTab(" Textos ", textTabs);
    tabbedPane.addTab("Clasificación clientes", app.customerTypesPanel.buildTypePanel());
    tabbedPane.addTab("Documentos", app.actionBar.buildPanel());
    JPanel eform = new JPanel(new BorderLayout());
    eform.add(categoryForm, BorderLayout.NORTH);
    eform.add(tabbedPane, BorderLayout.CENTER);
    body().add(eform);
  }

  @Override
  public void save() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException, ValidationException {
    // The tool bar's Guardar comes here: the record is written first.
    super.save();
    if (this.isEmptyRecord() || this.isDeleting()) return;
    // locate is called with a CODIGO key only when a parent code is filled in, so a category
    // without a parent skips it.
    String id = parentField.getStringValue();
    if (id != null) {
      FieldMap parentFm = new FieldMap("CODIGO");
      parentFm.put("CODIGO", id);
      locate(parentFm);
    }
  }

  @Override
  public boolean canClose() throws IOException, SQLException {
    // Closing is allowed at once when no record is shown or nothing changed. If PADRE is
    // unchanged, the base check decides. Otherwise the dialog's answer about changing the parent
    // is returned.
    if (this.isEmptyRecord() || !isModified()) return true;
    if (ObjectEquality.isEqual(fields().get("PADRE"), originalFields().get("PADRE"))) return super.canClose();
    return Dialogs.confirm(mainWindow(), title(),
        "Ha realizado cambios en los datos.\n¿Desea cambiar la categoría padre?",
        "Sí", "No", Dialogs.QUESTION);
  }
}
