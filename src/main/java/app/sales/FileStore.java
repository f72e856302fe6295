package app.sales;

import data.jdbc.ConnectionBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The documents attached to records: each is a row of FILES (CODE, NAME) and a file kept on disk
 * under the folder "files" of the data folder (system property bd4.data, by default ~/.bd4), in the
 * folder of its database (whose FILES codes are its own) and a subfolder named by its code.
 */
public class FileStore extends ConnectionBase {

  private File root() throws SQLException {
    return folder(DbNameUtils.pathFromUrl(getConnection().getMetaData().getURL()));
  }

  /**
   * The folder of a database's documents, which a deleted company's years take with them; named in
   * lower case, as the database whatever the case of its name (an imported one's as typed).
   */
  static File folder(String database) {
    return new File(new File(System.getProperty("bd4.data",
        System.getProperty("user.home") + File.separator + ".bd4"), "files"), database.toLowerCase(java.util.Locale.ROOT));
  }

  public File getFile(int code, String name) throws SQLException {
    return new File(new File(root(), String.valueOf(code)), name);
  }

  /** Stores a new file and gives its code. */
  public int store(String name, int length, InputStream data) throws SQLException {
    int code;
    try (PreparedStatement max = prepareStatement2("SELECT MAX(CODE) FROM FILES");
        ResultSet rs = max.executeQuery()) {
      rs.next();
      code = rs.getInt(1) + 1;
    }
    try (PreparedStatement insert = prepareStatement2("INSERT INTO FILES (CODE,NAME) VALUES (?,?)")) {
      insert.setInt(1, code);
      insert.setString(2, name);
      insert.executeUpdate();
    }
    write(code, name, data);
    return code;
  }

  /** Replaces the contents and name of a stored file, keeping its code. */
  public void replace(int code, String name, int length, InputStream data) throws SQLException {
    File old = folder(code);
    try (PreparedStatement update = prepareStatement2("UPDATE FILES SET NAME=? WHERE CODE=?")) {
      update.setString(1, name);
      update.setInt(2, code);
      if (update.executeUpdate() == 0)
        throw new SQLException("No se ha encontrado el documento.");
    }
    deleteFolder(old);
    write(code, name, data);
  }

  public void remove(int code) throws SQLException {
    try (PreparedStatement delete = prepareStatement2("DELETE FROM FILES WHERE CODE=?")) {
      delete.setInt(1, code);
      delete.executeUpdate();
    }
    deleteFolder(folder(code));
  }

  public int getSize(int code, String name) throws SQLException {
    return (int) getFile(code, name).length();
  }

  public InputStream openStream(int code, String name) throws SQLException {
    try {
      return new FileInputStream(getFile(code, name));
    } catch (IOException e) {
      throw new SQLException("No se puede leer el documento " + name + ": " + e.getMessage(), e);
    }
  }

  private File folder(int code) throws SQLException {
    return new File(root(), String.valueOf(code));
  }

  private void write(int code, String name, InputStream data) throws SQLException {
    File file = getFile(code, name);
    try {
      file.getParentFile().mkdirs();
      Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new SQLException("No se puede guardar el documento " + name + ": " + e.getMessage(), e);
    }
  }

  private static void deleteFolder(File folder) {
    File[] files = folder.listFiles();
    if (files != null)
      for (File f : files)
        f.delete();
    folder.delete();
  }
}
