/*
 * Computes MD5 digests of byte arrays and strings, and compares a string against a stored digest
 * with MessageDigest.isEqual.
 */
package lib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static byte[] digestString(String password) {
        if (password == null) {
            return null;
        }
        // Each char becomes one byte holding only its low 8 bits, so characters above U+00FF
        // collide. For example, 'é' (U+00E9) becomes 0xE9. The euro sign is mapped to 0x80 first.
        byte[] bytes = new byte[password.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = password.charAt(i);
            if (c == '\u20ac') {
                c = '\u0080';
            }
            bytes[i] = (byte)c;
        }
        return digest(bytes);
    }

    public static byte[] digest(byte[] data) {
        return newDigest().digest(data);
    }

    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked, since MD5 is required on every Java platform.
            throw new RuntimeException(e.toString());
        }
    }

    public static boolean matches(byte[] hashedPassword, String plainPassword) {
        // A null plain password digests to null.
        return MessageDigest.isEqual(hashedPassword, digestString(plainPassword));
    }
}
