/*
 * Holds SMTP connection settings and sends each message through an SmtpSession opened for that one
 * call. Construction fills a missing port from the security mode. openSession runs validate before
 * the session is built, and send closes the session afterwards, returning the sent message bytes.
 */
package lib.util;

import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * Envío básico de email por SMTP.
 * Soporta adjuntos en Base64
 * Seguridad: "S" si se usa SSL, "T" si se usa TLS, null sin cifrado.
 */
public class SmtpMailer {
    public SmtpMailer(String host, Integer port, String user, byte[] password, String security, boolean autoClose, String sender) {
        this(host, port, user, password, security, autoClose, sender, null);
    }

    public SmtpMailer(String host, Integer port, String user, byte[] password, String security, boolean autoClose, String sender, String bcc) {
        // With no port given, the port comes from the security mode. For example, "S" gives 465.
        // Any other non-null mode, such as "X", throws. With an explicit port, the security string
        // is not checked here.
        if (port == null) {
            if ("T".equals(security)) {
                port = 587;
            } else if ("S".equals(security)) {
                port = 465;
            } else if (security == null) {
                port = 25;
            } else {
                throw new IllegalArgumentException();
            }
        }
        this.host = host;
        this.port = port; this.user = user; this.password = password; this.security = security;
        // The autoClose argument is kept in the field named secure.
        this.secure = autoClose;
        // The sender is trimmed; a null sender stays null and is rejected by validate.
        this.sender = sender == null ? null : sender.trim();
        this.bcc = bcc;
    }

    /**
     * Checks host, user, password and sender in that order and throws on the first one missing. An
     * empty password counts as missing; bcc and security are not checked.
     */
    public void validate() {
        if (host == null) {
            throw new IllegalArgumentException("No se ha indicado el servidor de correo saliente (SMTP).");
        } else if (user == null) {
            throw new IllegalArgumentException("No se ha indicado el usuario del servidor de correo.");
        } else if (password == null || password.length == 0) {
            throw new IllegalArgumentException("No se ha indicado la contraseña del usuario del correo.");
        } else if (sender == null) {
            throw new IllegalArgumentException("No se ha indicado el remitente del e-mail.");
        }
    }

    public SmtpSession openSession() throws SocketException {
        validate();
        // The session is given this object and reads its package-level fields.
        return new SmtpSession(this);
    }

    /** Gives the message as it was sent (an EML file). */
    public byte[] send(String to, String asunto, String body, FileAttachment... attachments) throws InterruptedIOException, SocketException {
        // try-with-resources closes the session even when send throws.
        try (SmtpSession s = openSession()) {
            return s.send(to, asunto, body, attachments);
        }
    }

    /**
     * Package-level and final, so SmtpSession can read these settings but not change the
     * references.
     */
    final String host;
    final String user;
    final String security;
    final String sender;
    final String bcc;
    final byte[] password;
    final int port;
    final boolean secure;
}
