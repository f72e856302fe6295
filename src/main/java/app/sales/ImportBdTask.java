/*
 * Runs the IMPORTAR_BD stored procedure in the background with the owner's path, a store id and a
 * file name. It logs the first column of each returned row until the rows end or the task stops
 * running.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ImportBdTask extends BackgroundTask {

  private Integer storeId;
  private String fileName;
  final ImportDatabaseForm company;

  ImportBdTask(final ImportDatabaseForm company, Object n1, Object n2) {
    super(company.owner);
    this.company = company;
    // n1 must be an Integer and n2 a String, or these casts throw ClassCastException.
    storeId = (Integer) n1;
    fileName = (String) n2;
  }

  @Override
  public void execute() throws SQLException {
    try (PreparedStatement st = getConnection().prepareStatement(
        "CALL IMPORTAR_BD (?,?,?)")) {
      int i = 1;
      st.setObject(i++, company.owner.path);
      st.setObject(i++, storeId);
      st.setObject(i++, fileName);
      ResultSet rs = st.executeQuery();
      while (isRunning() && rs.next()) {
        log(rs.getString(1));
      }
    }
  }

}
