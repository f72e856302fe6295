/*
 * Edits user access rows of ACCESOS, keyed by EMPRESA, ANYO and USUARIO under the owner's master
 * record. A second field map links the user field to LOGIN in SYS.USERS and maps the group and
 * name holders to USERGROUP and NAME, which the grid shows as columns. Creating and dropping a
 * user both call the USER_ADMIN procedure with a mode, the login, and the master's company and
 * year, and print each returned MESSAGE. checkUser throws an SQLException when the current field
 * map differs from the stored one.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lombok.SneakyThrows;

class UserAdminPanel extends BaseAccessPanel {

  private TextField userField;
  private lib.util.MutableValueHolder userGroupField;
  private lib.util.MutableValueHolder nameField;

  final UserAdminWindow owner;

  UserAdminPanel(UserAdminWindow owner) {
    super(owner, "ACCESOS", "Accesos");
    this.owner = owner;
    userField = new TextField(15);
    userGroupField = new MutableValueHolder();
    nameField = new MutableValueHolder();

    FieldMap fieldMap = getFieldMap();
    // EMPRESA and ANYO are key columns with no input bound to them in this panel; their values
    // come from the master record set by setMaster below.
    fieldMap.addKeyColumn("EMPRESA");
    fieldMap.addKeyColumn("ANYO");
    fieldMap.bind("USUARIO", userField);
    setKeyColumns("EMPRESA,ANYO,USUARIO");
    setMaster(owner.master);

    // Map the user, group and name columns of the system users table.
    FieldMap indexMap = new FieldMap();
    indexMap.bind("LOGIN", userField);
    indexMap.bind("USERGROUP", userGroupField);
    indexMap.bind("NAME", nameField);

    // Link the user field to the system users table
    setTableLookup("LOGIN", indexMap, "SYS.USERS", "Usuario");
    setTableAlias("LOGIN", indexMap, "SYSUSERS");

    ColumnSet col = createColumnSet(7);
    col.addSortableColumn("USUARIO", "Usuario", 15, "EMPRESA,ANYO,USUARIO");
    col.addColumn(columnOf(userGroupField), "Grupo", 10);
    col.addWideColumn(columnOf(nameField), "Nombre", 25);

  }

  final JComponent buildPanel() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addIconRow("Usuario:", userField, AppIcons.USER);
    owner.registerComponents(new JComponent[]{userField});

    JPanel jPanel = new JPanel(new BorderLayout());
    jPanel.add(getGrid(), BorderLayout.CENTER);
    jPanel.add(panel, BorderLayout.SOUTH);
    return jPanel;
  }

  @Override
  public void createUser() {
    runUserAdmin("CREATE");
  }

  @Override
  @SneakyThrows
  public void checkUser() {
    // The whole field maps are compared with equals. Any difference raises an SQLException with no
    // message, which @SneakyThrows lets escape without a throws clause.
    if (!getFieldMap().equals(getStoredFieldMap())) {
      throw new SQLException();
    }
  }

  @Override
  public void dropUser() {
    runUserAdmin("DROP");
  }

  @SneakyThrows
  private void runUserAdmin(String mode) {
    try (PreparedStatement stmt = getConnection().prepareStatement("CALL USER_ADMIN (?,?,?,?)")) {
      // n starts at 1 because JDBC parameters are 1-based. The four setObject calls must stay in
      // the procedure's order: mode, login, company, year.
      int n = 1;
      stmt.setObject(n++, mode);
      stmt.setObject(n++, userField.getObject());
      stmt.setObject(n++, owner.master.companyField.getObject());
      stmt.setObject(n++, owner.master.yearField.getObject());
      // Execute
      ResultSet rs = stmt.executeQuery();
      // Returned rows are only printed to standard output. Nothing is returned to createUser or
      // dropUser.
      while (rs.next())
        System.out.println(rs.getString("MESSAGE"));
    }

  }

}
