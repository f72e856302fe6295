package app.sales;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.util.XDate;

/**
 * The e-mail send log that Personal > Registro de envíos por e-mail shows (MailLogWindow): each
 * message the program sends is an entry of ENVIOMAIL (date, sender, its EML file kept in FILES),
 * and its recipients are rows of ENVIOMAILDIR, one a contact, marked sent.
 */
final class MailLog {

  private MailLog() {
  }

  /**
   * Records a sent message (as SmtpMailer or SmtpSession gave it) sent to the addresses "to". The
   * recipient is the given contact; without one, each address that a contact (CONTACTOS) holds
   * is that contact, and an address of no contact is only in the message.
   */
  static void record(Connection conn, byte[] message, String to, String contactType, Integer contactCode)
      throws SQLException {
    int code;
    try (PreparedStatement max = conn.prepareStatement("SELECT MAX(CODIGO) FROM ENVIOMAIL");
        ResultSet rs = max.executeQuery()) {
      rs.next();
      code = rs.getInt(1) + 1;
    }
    FileStore files = new FileStore();
    files.setConnection(conn);
    int file = files.store("envio" + code + ".eml", message.length, new ByteArrayInputStream(message));
    Matcher from = Pattern.compile("^From: (.*)$", Pattern.MULTILINE)
        .matcher(new String(message, StandardCharsets.ISO_8859_1).replace("\r", ""));
    try (PreparedStatement log = conn.prepareStatement(
        "INSERT INTO ENVIOMAIL (CODIGO,FECHA,EMAIL,EMLFILE) VALUES (?,?,?,?)")) {
      log.setInt(1, code);
      log.setObject(2, new XDate());
      log.setString(3, from.find() ? from.group(1) : null);
      log.setInt(4, file);
      log.executeUpdate();
    }
    try (PreparedStatement recipient = conn.prepareStatement(
            "INSERT INTO ENVIOMAILDIR (CODIGO,CONTIP,CONCOD,EMAIL,ENVIADO) VALUES (?,?,?,?,?)");
        PreparedStatement contact = conn.prepareStatement(
            "SELECT TIPO,CODIGO FROM CONTACTOS WHERE EMAIL=?")) {
      Set<String> contacts = new HashSet<>();
      for (String address : contactType != null ? new String[] { to } : to.split("[,;]")) {
        String type = contactType;
        Integer number = contactCode;
        if (type == null) {
          contact.setString(1, address.trim());
          try (ResultSet rs = contact.executeQuery()) {
            if (!rs.next())
              continue;
            type = rs.getString(1);
            number = rs.getInt(2);
          }
        }
        if (!contacts.add(type + number))
          continue;
        recipient.setInt(1, code);
        recipient.setString(2, type);
        recipient.setInt(3, number);
        recipient.setString(4, address.trim());
        recipient.setBoolean(5, true);
        recipient.executeUpdate();
      }
    }
  }
}
