/*
 * Pairs a file with the name to show for it, and streams the file's contents to a Writer as Base64
 * text. The file is read in 57-byte chunks, and each chunk becomes one 76-character line preceded
 * by CRLF.
 */
package lib.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Base64;

public class FileAttachment {
    public FileAttachment(File f) {
        // The attachment name defaults to the file's own name.
        this(f, f.getName());
    }

    public FileAttachment(File f, String fileName) {
        this.file = f;
        this.fileName = fileName;
    }

    final String getFileName() {
        return fileName;
    }

    /**
     * Loops until buff is full or the stream ends, so the result is below buff.length only at end
     * of stream.
     */
    private int readFully(InputStream is, byte[] buff) throws IOException {
        int r;
        int n = 0;
        while (n < buff.length) {
            if ((r = is.read(buff, n, buff.length - n)) < 0) {
                return n;
            }
            n += r;
        }
        assert n == buff.length;
        return n;
    }

    final void writeBase64(Writer w) throws IOException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            // 57 is a multiple of 3, so each full chunk encodes to exactly 76 characters with no
            // padding. Only the final short chunk can end in '=' padding.
            byte[] b = new byte[57];
            Base64.Encoder e = Base64.getEncoder();
            while (true) {
                int n = readFully(is, b);
                if (n <= 0) {
                    break;
                }
                byte[] b2;
                // A short last read is trimmed so bytes left over from the previous chunk are not
                // encoded.
                if (n < b.length) {
                    b2 = Arrays.copyOf(b, n);
                } else {
                    b2 = b;
                }
                // The line break is written before each line, so the output starts with CRLF and
                // ends without one.
                w.append("\r\n").append(e.encodeToString(b2));
            }
        }
    }

    private final File file;
    private final String fileName;
}
