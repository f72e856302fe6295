/*
 * Sends a notification email on a background thread, using SMTP settings held in static byte
 * arrays guarded by a shared lock. The caller reported by SystemUtil.getCaller is added to the
 * subject. The settings are decoded and the password copied while the lock is held, so the mail
 * thread works on its own values. If any setting is null, nothing is sent. The file variant mails
 * up to the first 100 lines of a file.
 */
package lib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class MailNotifier {
    public static void sendNotification(String string, String texto) {
        String caller = SystemUtil.getCaller();
        if (caller != null) {
            // Example: subject "Backup" with caller "X" becomes "Backup / X"; a null subject
            // becomes just the caller.
            if (string == null) {
                string = caller;
            } else {
                string = string + " / " + caller;
            }
        }
        String asunto = string;
        String host, user, to;
        byte[] password;
        try (ConditionLock l = lock.lock()) {
            if (MailNotifier.password == null || MailNotifier.host == null || MailNotifier.user == null || MailNotifier.to == null) {
                return;
            }
            host = XorStringCodec.decode(MailNotifier.host);
            user = XorStringCodec.decode(MailNotifier.user);
            to = XorStringCodec.decode(MailNotifier.to);
            // The copy keeps later changes to the static array from reaching the sending thread.
            password = Arrays.copyOf(MailNotifier.password, MailNotifier.password.length);
        }
        // Sending is asynchronous: failures are only printed to standard output and never reach
        // the caller.
        ThreadSupport.startThread(() -> {
            try {
                // Uses port 587 with "T" security and autoClose false, with the user account as
                // both sender and bcc.
                new SmtpMailer(host, 587, user, password, "T", false, user, user)
                        .send(to, asunto, texto);
            } catch (Exception ex) {
                System.out.println("MailNotification error: " + ex);
            }
        });
    }

    public static void sendFileNotification(String asunto, File f) {
        try (ConditionLock l = lock.lock()) {
            // The settings are checked before reading the file, so no file is read when nothing
            // would be sent. sendNotification checks them again under the lock.
            if (password == null || host == null || user == null || to == null) {
                return;
            }
        }
        sendNotification(asunto, readFileText(f));
    }

    private static String readFileText(File f) {
        try {
            try (BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
                StringBuilder sb = new StringBuilder();
                // Stops after 100 lines. Each line is re-terminated with '\n', and the platform
                // default charset is used.
                for (int n = 0; n < 100; n++) {
                    String linea = bf.readLine();
                    if (linea == null) {
                        break;
                    }
                    sb.append(linea).append('\n');
                }
                return sb.toString();
            }
        } catch (IOException ex) {
            // On a read failure, the exception text is mailed as the body instead.
            return ex.toString();
        }
    }

    private static final LockProvider lock = new LockProvider();
    private static byte[] password;
    private static byte[] host;
    private static byte[] user;
    private static byte[] to;
}
