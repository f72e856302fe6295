package app.sales;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SmtpMailer;
import lib.util.SmtpSession;
import lib.util.SystemUtil;

/**
 * Re-sends the pending mails of one entry of the e-mail send log (ENVIOMAIL, opened from the log's
 * menu with its CODIGO): the stored EML message goes again, through the general mail settings of
 * PARWEB, to each recipient of ENVIOMAILDIR not yet marked ENVIADO; each one that goes is marked,
 * and the failures are written in the entry's ERRORES (emptied when none fails).
 */
public class MailResendDialog extends BaseDialog3 {

  public MailResendDialog(AppContext context) {
    super(context, "Personal - Envío de e-mails pendientes");
  }

  /** Sends the pending mails of the log entry whose CODIGO the values hold. */
  @Override
  public void fillFromLine(FieldMap values) {
    Integer code = values.getInteger("CODIGO");
    getContext().execute(() -> {
      int[] result = resend(getContext().getConnection(), code);
      Dialogs.showMessage(getContext().getComponent(), getTitle(),
          result[0] + " mensaje(s) enviado(s), " + result[1] + " con error.", "Aceptar",
          Dialogs.INFORMATION);
    });
  }

  /** Sends the pending mails of a log entry; gives the number sent and the number that failed. */
  static int[] resend(Connection conn, Integer code) throws SQLException {
    byte[] message = readMessage(conn, code);
    SmtpMailer mailer = readSettings(conn);
    StringBuilder errors = new StringBuilder();
    int sent = 0, failed = 0;
    try (PreparedStatement pending = conn.prepareStatement(
            "SELECT CONTIP,CONCOD,EMAIL,ENVIADO FROM ENVIOMAILDIR WHERE CODIGO=?");
        PreparedStatement mark = conn.prepareStatement(
            "UPDATE ENVIOMAILDIR SET ENVIADO=? WHERE CODIGO=? AND CONTIP=? AND CONCOD=?")) {
      pending.setObject(1, code);
      SmtpSession session = null;
      try (ResultSet rs = pending.executeQuery()) {
        while (rs.next()) {
          if (rs.getBoolean("ENVIADO"))
            continue;
          String email = rs.getString("EMAIL");
          try {
            if (email == null || email.trim().isEmpty())
              throw new IOException("No tiene e-mail.");
            if (session == null)
              session = mailer.openSession();
            session.sendMessage(email.trim(), message);
          } catch (IOException | RuntimeException e) {
            failed++;
            errors.append(rs.getString("CONTIP").trim()).append(' ').append(rs.getInt("CONCOD"))
                .append(' ').append(email == null ? "" : email.trim()).append(": ")
                .append(e.getMessage()).append('\n');
            continue;
          }
          sent++;
          mark.setBoolean(1, true);
          mark.setObject(2, code);
          mark.setString(3, rs.getString("CONTIP"));
          mark.setInt(4, rs.getInt("CONCOD"));
          mark.executeUpdate();
        }
      } finally {
        if (session != null)
          session.close();
      }
    }
    try (PreparedStatement log = conn.prepareStatement(
        "UPDATE ENVIOMAIL SET ERRORES=? WHERE CODIGO=?")) {
      log.setString(1, errors.length() == 0 ? null : errors.toString());
      log.setObject(2, code);
      log.executeUpdate();
    }
    return new int[] { sent, failed };
  }

  /** The stored EML message of a log entry, from the document store (FILES). */
  static byte[] readMessage(Connection conn, Integer code) throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement(
        "SELECT F.CODE,F.NAME FROM ENVIOMAIL E,FILES F WHERE E.CODIGO=? AND E.EMLFILE=F.CODE")) {
      stmt.setObject(1, code);
      try (ResultSet rs = stmt.executeQuery()) {
        if (!rs.next())
          throw new SQLException("El envío no tiene fichero EML.");
        FileStore store = new FileStore();
        store.setConnection(conn);
        return Files.readAllBytes(store.getFile(rs.getInt(1), rs.getString(2).trim()).toPath());
      }
    } catch (IOException e) {
      throw SystemUtil.toSQLException(e);
    }
  }

  /** The mailer of the program's general mail settings (PARWEB). */
  private static SmtpMailer readSettings(Connection conn) throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement(
        "SELECT MAILSMTP,MAILPORT,MAILUSER,MAILPASS,MAILSECUR,MAILTRUST,MAILFROM,MAILBCC "
            + "FROM PARWEB WHERE CODIGO=?")) {
      stmt.setInt(1, 1);
      try (ResultSet rs = stmt.executeQuery()) {
        if (!rs.next())
          throw new SQLException("No se ha podido leer la configuración.");
        return new SmtpMailer(rs.getString(1), (Integer) rs.getObject(2), rs.getString(3),
            rs.getBytes(4), rs.getString(5), rs.getBoolean(6), rs.getString(7), rs.getString(8));
      }
    }
  }
}
