/*
 * Task whose run may throw exactly the checked exceptions that SystemUtil.runSafely declares, so
 * those propagate out of runSafely to its caller.
 */
package lib.util;

import app.sales.ValidationException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

public interface ThrowingRunnable {
  void run() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException;
}
