/*
 * Detail page over QUERYUSR listing which users may use the query selected in the owner's main
 * page. Rows are keyed by CODIGO and USUARIO, with CODIGO supplied through the master page. The
 * login field is bound both to USUARIO and, in a separate map, to LOGIN for a lookup against
 * SYS.USERS. createContentPanel stacks the grid above the login form and registers the login field
 * with the owner window.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class QueryUserPage extends BaseAccessPanel {
  private TextField login = new TextField(15);
  final QueryWindow owner;

  QueryUserPage(QueryWindow o) {
    super(o, "QUERYUSR", "Usuarios");
    owner = o;

    FieldMap fields = getFields();
    fields.addKey("CODIGO");
    fields.bind("USUARIO", login);
    setKeyColumns("CODIGO,USUARIO");
    setMasterPage(o.mainPage);

    FieldMap fields2 = new FieldMap();
    // Same field object as USUARIO, so a lookup pick and the stored user name stay the same value.
    fields2.bind("LOGIN", login);
    setLookup("LOGIN", fields2, "SYS.USERS", "Usuario");
    getGrid().addSortedTextColumn("USUARIO", " Usuarios con permiso ", 15, "CODIGO,USUARIO");
  }

  final JComponent createContentPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new FormBorder());
    panel.addRowWithSuffix("Usuario:", login, new JLabel(AppIcons.HINT));
    owner.registerComponents(new JComponent[] {
        login
    });
    JPanel panel2 = new JPanel(new BorderLayout());
    panel2.add(getGrid(), "Center");
    panel2.add(panel, "South");
    return panel2;
  }
}
