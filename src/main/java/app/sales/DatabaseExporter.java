/*
 * Exports the current database and then one company data database per BDDATOS row into .bd4 files
 * under a base directory, as a background task. The main name is the last segment of the open
 * connection's URL, and each company database is reached by swapping that segment for a name built
 * from the row. Only one BackupEngine is held at a time, and close shuts the last one.
 */
package app.sales;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.SystemUtil;

class DatabaseExporter extends BackgroundTask {

  private File baseDir;
  private BackupEngine exporter;
  private volatile String dbName;
  final BackupWindow owner;

  DatabaseExporter(BackupWindow owner, File baseDir) {
    super(owner);
    this.owner = owner;
    this.baseDir = baseDir;
  }

  @Override
  public void exportAll() throws SQLException {
    try (Statement st = getConnection().createStatement()) {
      readDbName();
      File bddFile = new File(baseDir, dbName + ".bd4");
      exporter = new BackupEngine(getConnection(), bddFile);
      exporter.export();
      ResultSet rs =
          st.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA");
      // The loop stops between databases once the task is no longer running; with name ventas,
      // ANYO 7 and EMPRESA 3 the file becomes ventas_7_3.bd4.
      while (isRunning() && rs.next()) {
        String fullName =
            dbName + "_" + rs.getInt("ANYO") + "_" + rs.getInt("EMPRESA");
        File dataFile = new File(baseDir, fullName + ".bd4");
        try (Connection dst2 = openConnection(fullName)) {
          // The previous engine is closed before the next one opens, and each company connection
          // closes at the end of its block.
          exporter.close();
          exporter = null;
          exporter = new BackupEngine(dst2, dataFile);
          exporter.export();
        }
      }
    } catch (IOException ex) {
      throw SystemUtil.toSQLException(ex);
    }
  }

  private void readDbName() throws SQLException {
    String url = getConnection().getMetaData().getURL();
    dbName = url.substring(url.lastIndexOf('/') + 1);
  }

  private Connection openConnection(String dbName) throws SQLException {
    String url = getConnection().getMetaData().getURL();
    String fullUrl = url.substring(0, url.lastIndexOf('/') + 1) + dbName;
    SessionInfo session = owner.getApplication().getSession();
    Connection con =
        data.jdbc.ConnectionBase.openConnection(fullUrl, session.getUser(), session.getPassword());
    con.setAutoCommit(false);
    return con;
  }

  @Override
  public void close() {
    super.close();
    if (exporter != null) {
      exporter.close();
    }
  }
}
