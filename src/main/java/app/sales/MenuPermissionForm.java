package app.sales;

import java.sql.SQLException;

/**
 * FRM_MENPERMISOS: the procedure of the menu permissions' form, over MENPERMISOS by CODIGO.
 */
public class MenuPermissionForm extends RecordForm {

  @Override
  public void openTable() throws SQLException {
    setTable("MENPERMISOS", "CODIGO");
  }
}
