package app.sales;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SystemUtil;

/**
 * Saving of a logged mail: the message as it was sent, in EML form.
 */
final class SendMailAction {

  private SendMailAction() {
  }

  /** Writes the EML message (column EMLFILE) of the current row of the mail log to a file. */
  static void writeEmlFile(ResultSet row, File file) throws SQLException {
    byte[] message = row.getBytes("EMLFILE");
    if (message == null)
      throw new SQLException("El envío no tiene fichero EML.");
    try {
      Files.write(file.toPath(), message);
    } catch (IOException e) {
      throw SystemUtil.toSQLException(e);
    }
  }
}
