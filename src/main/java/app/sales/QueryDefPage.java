/*
 * Edits one query definition in QUERYDEF, keyed by CODIGO: a name, a file name, a description and
 * the SQL sentence. The session's admin flag is read in the constructor to set insert, update,
 * delete and field editability, and read again in layoutForm to choose the layout. Admins get tabs
 * for the description and the SQL sentence, which embed content panels built by the owner window's
 * pages. Other users see only the description panel. The owner window also supplies the button bar
 * placed beside the fields.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class QueryDefPage extends BaseForm {
  NumberField code = new NumberField(4);
  TextField name = new TextField(40);
  TextField file = new TextField(30);
  TextAreaPanel description = new TextAreaPanel(7, 7);
  TextAreaPanel sentence = new TextAreaPanel(3, 3);
  final QueryWindow owner;

  QueryDefPage(QueryWindow o) {
    super(o, "QUERYDEF", "Consultas SQL");
    owner = o;
    // Captured once, so these permissions are fixed for the page's lifetime even though layoutForm
    // asks the session again.
    boolean admin = getSession().isAdmin();

    setInsertAllowed(admin);
    setDeleteAllowed(admin);
    setUpdateAllowed(admin);

    FieldMap fields = getFields();
    fields.bind("CODIGO", code);
    fields.bind("NOMBRE", name);
    fields.bind("FICHERO", file);
    fields.bind("DESCRIP", description);
    fields.bind("SENTENCIA", sentence);
    setKeyColumns("CODIGO");
    // The three required fields are name, file and SQL sentence; code and description may be left
    // empty.
    setRequired(name, "Nombre");
    setRequired(file, "Fichero");
    setRequired(sentence, "Sentencia SQL");
    // Only code and name appear when the records are listed.
    setListColumns("CODIGO,NOMBRE");
    setEditable(name, admin);
    setEditable(file, admin);
    setEditable(description, admin);
  }

  final void layoutForm() {
    FormPanel panel = new FormPanel();
    panel.addRow("C\u00f3d:", code);
    panel.addRow("Nombre:", name);
    // A blank label as suffix keeps the file row aligned with rows that have a trailing component.
    panel.addRowWithSuffix("Fichero:", file, new JLabel(" "));

    JPanel top = new JPanel(new BorderLayout());
    top.setBorder(new FormBorder());
    top.add(panel, "Center");
    top.add(owner.buttonBar, "East");
    getContentArea().add(top, "North");
    // Non-admins get no tabs at all, so they never see the SQL sentence or the parameter panels.
    if (getSession().isAdmin()) {
      TabbedPane panel2 = new TabbedPane();
      panel2.addTab("Descripci\u00f3n", createDescriptionPanel());
      panel2.addTab("Sentencia SQL", createSqlPanel());
      getContentArea().add(panel2, "Center");
    } else {
      getContentArea().add(createDescriptionPanel(), "Center");
    }
  }

  private JComponent createDescriptionPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(description, "Center");
    if (getSession().isAdmin()) {
      // The owner's side page content is attached only for admins.
      panel.add(owner.descriptionSidePage.createContentPanel(), "East");
    }
    return panel;
  }

  private JComponent createSqlPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(owner.sqlWestPage.createContentPanel(), "West");
    panel.add(owner.sqlCenterPage.createContentPanel(), "Center");
    // The sentence editor and the parameter panels share one split pane, so either side can be
    // resized against the other.
    return new SplitPane(true, sentence, panel);
  }
}
