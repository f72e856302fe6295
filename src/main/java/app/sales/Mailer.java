/*
 * Sends mail through SmtpMailer with SMTP settings taken from the representative whose code is
 * given, or from the PARWEB row with CODIGO 1. It then records the send with MailLog. Both
 * sendMail overloads reach sendMailWithConfig, which picks the representative result set when it
 * is complete and otherwise the general one. It reads eight columns by position, and IOException
 * is wrapped as SQLException. The two queries are prepared once and closed in close, while
 * getSignature reads the general signature on its own.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.SmtpMailer;
import lib.util.SystemUtil;

// Envía correo con la configuración del representante o, si no la tiene
// completa, con la configuración general de PARWEB.
public class Mailer
  extends ConnectionBase
  {

    public void sendMail (String subject, String body, String attachs)
      throws SQLException {
        // Without a code, the general settings are used, and a null subject then throws.
        sendMail (null, subject, body, attachs);
      }

    public void sendMail (
        Integer ccustomer, String subject, String body, String attachs)
      throws SQLException {
        try { sendMailWithConfig (ccustomer, subject, body, attachs); }
        catch (IOException ioe) {
            // Callers see only SQLException, even for network or interrupted I/O failures.
            throw SystemUtil.toSQLException (ioe);
          }
      }

    private void sendMailWithConfig (
        Integer ccustomer, String subject, String body, String attachs)
      throws InterruptedIOException,SocketException,SQLException {
        // null means no representative row, or an incomplete one, so the general row applies.
        ResultSet rs = queryRepresentativeConfig (ccustomer);
        if (rs == null)
            rs = queryConfig();

        // Columns are read by position. Both queries select eight columns in the same order, with
        // C.EMAIL at the MAILFROM position, so a representative's contact email becomes the
        // sender.
        int p = 1;
        String smtpHost = rs.getString (p++);
        Integer smtpPort = (Integer)rs.getObject (p++);
        String smtpUser = rs.getString (p++);
        byte[] smtpPword = rs.getBytes (p++);
        String securConn = rs.getString (p++);
        boolean trustUnsig = rs.getBoolean (p++);
        String mailFrom = rs.getString (p++);
        String mailBcc = rs.getString (p++);

        SmtpMailer smtp = new SmtpMailer (
            smtpHost, smtpPort, smtpUser, smtpPword,
            securConn, trustUnsig,
            mailFrom, mailBcc);
        // A null subject throws when there is no code; otherwise the sender address is used as the
        // subject.
        if (subject == null) {
            if (ccustomer == null)
                throw new SQLException (
                    "El cliente no tiene e-mail.");
            subject = mailFrom;
          }
        // The value returned by send is logged together with the subject, and the last two
        // arguments are null.
        MailLog.record (getConnection(), smtp.send (subject, body, attachs), subject, null, null);
      }

    private ResultSet queryConfig()
      throws SQLException {
        if (configStatement == null)
            configStatement = prepareStatement2 (
                "SELECT MAILSMTP,MAILPORT,MAILUSER,MAILPASS,MAILSECUR," +
                    "MAILTRUST,MAILFROM,MAILBCC " +
                  "FROM PARWEB WHERE CODIGO=1");
        ResultSet rs = configStatement.executeQuery();
        // Without that PARWEB row, no mail can be sent and an SQLException is raised.
        if (!rs.next())
            throw new SQLException (
                "No se ha podido leer la configuración.");
        return rs;
      }

    private ResultSet queryRepresentativeConfig (Integer ccustomer)
      throws SQLException {
        if (ccustomer == null)
            return null;
        if (representativeStatement == null)
            representativeStatement = prepareStatement2 (
                "SELECT MAILSMTP,MAILPORT,MAILUSER,MAILPASS,MAILSECUR," +
                    "MAILTRUST,C.EMAIL,MAILBCC " +
                  "FROM REPRESENTANTES,CONTACTOS C " +
                  "WHERE CODIGO=? AND 'R'=C.TIPO AND CODIGO=C.CODIGO");
        // The code is matched against REPRESENTANTES and its contact of type 'R', and only the
        // first row is used.
        representativeStatement.setObject (1, ccustomer);
        ResultSet rs = representativeStatement.executeQuery();
        // With no matching representative row, the general settings apply.
        if (!rs.next())
            return null;

        // These four fields must all be non-null; e.g. a null MAILPASS switches every field to the
        // general settings, so the two sources are never mixed.
        String[] CAMPOS = new String[] {
            "MAILSMTP", "MAILUSER", "MAILPASS", "C.EMAIL" };
        for (String campo : CAMPOS)
            if (rs.getObject (campo) == null)
                // Configuración incompleta, se usará la general.
                return null;
        return rs;
      }

    public String getSignature()
      throws SQLException {
        // try-with-resources closes the Statement and its result set. A missing PARWEB row makes
        // getString throw.
        try (Statement stmt = createStatement2()) {
            ResultSet rs = stmt.executeQuery (
                "SELECT MAILFIRMA FROM PARWEB WHERE CODIGO=1");
            rs.next();
            return rs.getString(1);
          }
      }

    @Override
    public void close()
      throws SQLException {
        // Statements are nulled so they are prepared again if used after close.
        closeResource (configStatement);
        configStatement = null;
        closeResource (representativeStatement);
        representativeStatement = null;
      }

    private PreparedStatement configStatement;
    private PreparedStatement representativeStatement;
  }
