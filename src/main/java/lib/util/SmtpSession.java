package lib.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One open connection to the SMTP server of an SmtpMailer, signed in, over which several messages
 * can be sent; close says goodbye and closes the socket. Security "S" opens the connection over
 * SSL, "T" upgrades it with STARTTLS; the mailer's secure flag checks the server's certificate,
 * and without it certificates that no authority signed are accepted.
 */
public class SmtpSession implements AutoCloseable {
    private static final int TIMEOUT = 60000;

    private final SmtpMailer mailer;
    private Socket socket;
    private BufferedReader in;
    private Writer out;

    SmtpSession(SmtpMailer mailer) throws SocketException {
        this.mailer = mailer;
        try {
            Socket plain = new Socket();
            socket = plain;
            plain.connect(new InetSocketAddress(mailer.host, mailer.port), TIMEOUT);
            plain.setSoTimeout(TIMEOUT);
            open("S".equals(mailer.security) ? upgrade(plain) : plain);
            expect(220);
            hello();
            if ("T".equals(mailer.security)) {
                command("STARTTLS", 220);
                open(upgrade(socket));
                hello();
            }
            command("AUTH LOGIN", 334);
            command(base64(mailer.user.getBytes(StandardCharsets.UTF_8)), 334);
            command(base64(mailer.password), 235);
        } catch (IOException e) {
            closeSocket();
            throw toSocketException(e);
        } catch (RuntimeException e) {
            closeSocket();
            throw e;
        }
    }

    /**
     * Sends one message; "to" may hold several addresses separated by commas or semicolons. The
     * mailer's blind-copy address gets a copy without being named in the headers; a body that
     * starts with "<html>" goes as HTML. Gives the message as it was sent (an EML file), which the
     * program keeps in its mail log.
     */
    public byte[] send(String to, String subject, String body, FileAttachment... attachments) throws InterruptedIOException, SocketException {
        try {
            command("MAIL FROM:<" + mailer.sender + ">", 250);
            String[] recipients = to.split("[,;]");
            StringBuilder toHeader = new StringBuilder();
            for (String recipient : recipients) {
                recipient = recipient.trim();
                if (recipient.isEmpty())
                    continue;
                command("RCPT TO:<" + recipient + ">", 250, 251);
                if (toHeader.length() > 0)
                    toHeader.append(", ");
                toHeader.append(recipient);
            }
            if (mailer.bcc != null && !mailer.bcc.trim().isEmpty())
                command("RCPT TO:<" + mailer.bcc.trim() + ">", 250, 251);
            command("DATA", 354);
            // The message is written out whole once built, and kept.
            Writer socketOut = out;
            StringWriter message = new StringWriter();
            out = message;
            try {
                String boundary = "=_" + Long.toHexString(System.nanoTime());
                out.write("Date: " + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date()) + "\r\n");
                out.write("From: " + mailer.sender + "\r\n");
                out.write("To: " + toHeader + "\r\n");
                out.write("Subject: " + encodeWord(subject) + "\r\n");
                out.write("MIME-Version: 1.0\r\n");
                boolean multipart = attachments.length > 0;
                if (multipart) {
                    out.write("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n");
                    out.write("--" + boundary + "\r\n");
                }
                // A body that starts with <html> is HTML, as the program's senders build it.
                boolean html = body != null && body.startsWith("<html>");
                out.write("Content-Type: text/" + (html ? "html" : "plain") + "; charset=UTF-8\r\n");
                out.write("Content-Transfer-Encoding: base64\r\n");
                writeBase64(body == null ? "" : body);
                for (FileAttachment attachment : attachments) {
                    out.write("\r\n--" + boundary + "\r\n");
                    String name = encodeWord(attachment.getFileName());
                    out.write("Content-Type: application/octet-stream; name=\"" + name + "\"\r\n");
                    out.write("Content-Transfer-Encoding: base64\r\n");
                    out.write("Content-Disposition: attachment; filename=\"" + name + "\"\r\n");
                    attachment.writeBase64(out);
                }
                if (multipart)
                    out.write("\r\n--" + boundary + "--");
            } finally {
                out = socketOut;
            }
            out.write(message.toString());
            command("\r\n.", 250);
            return (message + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        } catch (InterruptedIOException | SocketException e) {
            throw e;
        } catch (IOException e) {
            throw toSocketException(e);
        }
    }

    /**
     * Sends a message already written out (an EML file, headers and body) as it stands to the
     * given addresses; lines that start with a dot are doubled, as SMTP requires.
     */
    public void sendMessage(String to, byte[] message) throws InterruptedIOException, SocketException {
        try {
            command("MAIL FROM:<" + mailer.sender + ">", 250);
            for (String recipient : to.split("[,;]"))
                if (!recipient.trim().isEmpty())
                    command("RCPT TO:<" + recipient.trim() + ">", 250, 251);
            command("DATA", 354);
            String text = new String(message, StandardCharsets.ISO_8859_1).replaceFirst("\r?\n$", "");
            for (String line : text.split("\r?\n", -1))
                out.write((line.startsWith(".") ? "." : "") + line + "\r\n");
            command(".", 250);
        } catch (InterruptedIOException | SocketException e) {
            throw e;
        } catch (IOException e) {
            throw toSocketException(e);
        }
    }

    @Override
    public void close() {
        if (socket == null)
            return;
        try {
            command("QUIT", 221);
        } catch (IOException e) {
            // The message is already delivered; a failed goodbye changes nothing.
        } finally {
            closeSocket();
        }
    }

    private void open(Socket s) throws IOException {
        socket = s;
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1));
    }

    private SSLSocket upgrade(Socket plain) throws IOException {
        SSLSocketFactory factory;
        if (!mailer.secure) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        } else {
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        SSLSocket ssl = (SSLSocket) factory.createSocket(plain, mailer.host, mailer.port, true);
        ssl.startHandshake();
        return ssl;
    }

    private void hello() throws IOException {
        command("EHLO " + java.net.InetAddress.getLocalHost().getHostName(), 250);
    }

    private void command(String line, int... codes) throws IOException {
        out.write(line + "\r\n");
        out.flush();
        expect(codes);
    }

    /** Reads a reply, with its continuation lines, and checks its code. */
    private void expect(int... codes) throws IOException {
        String line;
        StringBuilder reply = new StringBuilder();
        do {
            line = in.readLine();
            if (line == null)
                throw new SocketException("El servidor de correo ha cerrado la conexión.");
            reply.append(line).append('\n');
        } while (line.length() > 3 && line.charAt(3) == '-');
        int code = line.length() >= 3 ? Integer.parseInt(line.substring(0, 3)) : -1;
        for (int c : codes)
            if (c == code)
                return;
        throw new SocketException("Error del servidor de correo: " + reply.toString().trim());
    }

    private void writeBase64(String text) throws IOException {
        String encoded = base64(text.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < encoded.length(); i += 76)
            out.write("\r\n" + encoded.substring(i, Math.min(encoded.length(), i + 76)));
    }

    private static String encodeWord(String text) {
        if (text == null)
            return "";
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) < 32 || text.charAt(i) > 126)
                return "=?UTF-8?B?" + base64(text.getBytes(StandardCharsets.UTF_8)) + "?=";
        return text;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static SocketException toSocketException(IOException e) {
        if (e instanceof SocketException)
            return (SocketException) e;
        SocketException se = new SocketException(e.getMessage());
        se.initCause(e);
        return se;
    }

    private void closeSocket() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // Nothing more can be done with a socket that fails to close.
        }
        socket = null;
    }
}
