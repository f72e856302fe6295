/*
 * Process-wide helpers. Platform and Java-version flags are computed once at class load. A
 * one-time caller class and label are stamped into error reports, and printing an Error other than
 * AssertionError ends the process. Exceptions can be converted to RuntimeException, IOException or
 * SQLException. runSafely runs a task through a TaskRunner when the stream, or a
 * LockedPrintStream's target for this thread, is one. Reports put a #StackTrace# marker after the
 * message, and messageOf cuts a message at that marker.
 */
package lib.util;

import app.sales.ValidationException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class SystemUtil {
  /**
   * Recorded at most once by initCaller; while it is null, printError leaves it out.
   */
  private static String callerClass;
  private static String label;
  
  public static final boolean windows;
  public static final boolean linux;
  public static final boolean mac;
  public static final boolean java9OrLater;
  public static final boolean java20OrLater;
  public static final boolean java21OrLater;
  public static final boolean mac10_10OrLater;
  public static final boolean mac10_16OrLater;
  
  static {
    String osName = System.getProperty("os.name").toLowerCase();
    String osVersion = System.getProperty("os.version");
    String jvmVersion = System.getProperty("java.version");
    
    windows = osName.startsWith("windows");
    linux = osName.startsWith("linux");
    mac = osName.startsWith("mac os x");
    // Version ignores text after the leading digits and dots, so e.g. "17.0.2" becomes [17, 0, 2]
    // and ranks above "9".
    java9OrLater = Version.compareVersions(jvmVersion, "9") >= 0;
    java20OrLater = Version.compareVersions(jvmVersion, "20") >= 0;
    java21OrLater = Version.compareVersions(jvmVersion, "21") >= 0;
    
    // A result of zero or less means the OS version is at least 10.10. E.g. "10.15.7" qualifies,
    // while "10.9.5" does not, because part "10" beats "9" on length.
    mac10_10OrLater = mac && compareVersions("10.10", osVersion) <= 0;
    mac10_16OrLater = mac && compareVersions("10.16", osVersion) <= 0;

    // Set during class initialisation, that is, on first use of any SystemUtil member.
    System.setProperty("sun.java2d.d3d", "false");
  }
  
  /**
   * Compares dot-separated parts without parsing them. A longer part counts as larger, and parts
   * of equal length compare as text, which gives numeric order for digit strings without leading
   * zeros. After an equal common prefix, more parts rank higher, so 10.10 < 10.10.1.
   */
  private static int compareVersions(String v1, String v2) {
    String[] parts1 = splitVersion(v1);
    String[] parts2 = splitVersion(v2);
    
    int len = Math.min(parts1.length, parts2.length);
    for (int i=0; i < len; ++i) {
      int cmp = parts1[i].length() - parts2[i].length();
      if (cmp != 0)
        return cmp;
      
      cmp = parts1[i].compareTo(parts2[i]);
      if (cmp != 0)
        return cmp;
    }
    
    return parts1.length - parts2.length;
  }
  
  private static String[] splitVersion(String value) {
    // Empty parts are skipped, so "10..4" yields two parts.
    StringTokenizer st = new StringTokenizer(value, ".");
    String[] parts = new String[st.countTokens()];
    
    int i = 0;
    while (st.hasMoreTokens()) {
      parts[i++] = st.nextToken();
    }
    
    assert parts.length == i;
    return parts;
  }
  
  public static void initCaller() {
    initCaller(2);
  }
  
  /**
   * pos indexes the current stack, where frame 0 is this method. initCaller() passes 2 to skip
   * itself and reach its own caller, while a direct call needs 1. Only the first call records
   * anything.
   */
  public static void initCaller(int pos) {
    if (callerClass == null) {
      StackTraceElement stack[] = new Exception().getStackTrace();
      callerClass = stack[pos].getClassName();
    }
  }

  public static String getCaller() {
    return callerClass;
  }

  public static void setLabel(String value) {
    // The first non-null value wins; later calls are ignored.
    if (label == null)
      label = value;
  }
  
  public static void printError(Throwable e) {
    printError(System.err, e);
  }
  
  public static void printError(PrintStream pw, Throwable e) {
    try {
      // messageOf drops any earlier report text, and the extra newline leaves a blank line before
      // the marker.
      pw.println(messageOf(e) + "\n");
      pw.println("#StackTrace#");
      
      if (callerClass != null) pw.print(callerClass + "  ");
      if (label != null) pw.print(label + "  ");
      
      pw.print(System.getProperty("os.name") + " ");
      pw.print(System.getProperty("os.version") + "  ");
      pw.print(System.getProperty("java.vendor") + " ");
      pw.println(System.getProperty("java.version") + "\n");
      
      e.printStackTrace(pw);
      pw.println();
      pw.flush();
    }
    finally {
      // Runs even if printing fails, so any Error other than AssertionError ends the process with
      // status 1 instead of returning.
      if (e instanceof Error && !(e instanceof AssertionError))
        System.exit(1);
    }
  }
  
  public static String errorMessage(Throwable e) {
    return messageOf(e);
  }
  
  public static void printLine(String value) {
    printLine(System.err, value);
  }
  
  public static void printLine(PrintStream pw, String value) {
    pw.println(value);
    pw.flush();
  }
  
  public static void exit() {
    exit(0);
  }
  
  public static void exit(int code) {
    // Flushes both streams so text still buffered in them is written before the process ends.
    System.err.flush();
    System.out.flush();
    
    System.exit(code);
  }
  
  public static void runSafely(ThrowingRunnable k)
    throws ValidationException, EOFException, FileNotFoundException,
           InterruptedIOException, UnsupportedEncodingException,
           SocketException, SQLException
  {
    runSafely(System.out, k);
  }
  
  /**
   * Chooses how to run k from the stream. A TaskRunner runs it directly, and a LockedPrintStream
   * is first resolved to its target for the current thread. Any other stream runs k here on the
   * calling thread.
   */
  public static void runSafely(PrintStream out, ThrowingRunnable k)
    throws ValidationException, EOFException, FileNotFoundException,
           InterruptedIOException, UnsupportedEncodingException,
           SocketException, SQLException
  {
    if (out instanceof TaskRunner) {
      runSafely((TaskRunner)out, k);
    }
    else if (out instanceof LockedPrintStream) {
      out = ((LockedPrintStream)out).currentTarget();
      if (out instanceof TaskRunner)
        runSafely((TaskRunner)out, k);
      else
        k.run();
    }
    else {
      k.run();
    }
  }
  
  private static void runSafely(final TaskRunner tr, final ThrowingRunnable k) {
    try {
      // The lambda may not throw checked exceptions, so it stores AssertionError or any Exception
      // in this one-element array; other Errors are not caught here.
      final Throwable[] e = {null};
      tr.execute(() -> {
        try {
          k.run();
        }
        catch (AssertionError|Exception x) {
          e[0] = x;
        }
      });

      if (e[0] != null) {
        // Adds this thread's stack, so the trace shows both where the task failed and how
        // runSafely was reached.
        appendCallerTrace(e[0]);
        if (e[0] instanceof AssertionError)
          throw (AssertionError)e[0];
        else
          throw (Exception)e[0];
      }
    }
    catch (Throwable cause) {
      // Rethrows the throwable unchanged; the public overloads declare the checked types a
      // ThrowingRunnable may throw.
      throw sneakyThrow(cause);
    }
  }
  
  /**
   * Joins the throwable's frames with the current stack minus its top frame, which is this method
   * itself; e.g. 5 and 4 frames give 8.
   */
  private static void appendCallerTrace(Throwable x) {
    StackTraceElement[] a1 = x.getStackTrace();
    StackTraceElement[] a2 = new Exception().getStackTrace();
    StackTraceElement[] a3 = new StackTraceElement[a1.length + a2.length - 1];
    System.arraycopy(a1, 0, a3, 0, a1.length);
    System.arraycopy(a2, 1, a3, a1.length, a2.length - 1);
    x.setStackTrace(a3);
  }
  
  public static boolean isStdoutLocked() {
    return isLocked(System.out);
  }
  
  /**
   * True only when the stream, or a LockedPrintStream's target for this thread, is a TaskRunner
   * that reports it is running.
   */
  public static boolean isLocked(PrintStream out) {
    if (out instanceof TaskRunner) {
      return ((TaskRunner)out).isRunning();
    }

    if (out instanceof LockedPrintStream) {
      out = ((LockedPrintStream)out).currentTarget();
      if (out instanceof TaskRunner)
        return ((TaskRunner)out).isRunning();
    }

    return false;
  }
  
  /**
   * A null or empty message falls back to toString. A message holding the marker is cut there,
   * along with the newlines just before it, so "Boom\n\n#StackTrace#..." becomes "Boom".
   */
  public static String messageOf(Throwable x) {
    String msg = x.getMessage();
    if (msg == null || msg.length() == 0)
      msg = x.toString();
    else {
      int pos = msg.indexOf("#StackTrace#");
      if (pos >= 0) {
        while (pos > 0 && msg.charAt(pos - 1) == '\n')
          --pos;
        msg = msg.substring(0, pos);
      }
    }
    return msg;
  }
  
  public static int unixTime() {
    // Whole seconds since the epoch, cast to int.
    return (int)(System.currentTimeMillis() / 1000L);
  }
  
  /**
   * Tries each declared constructor with as many parameters as args, in the order
   * getDeclaredConstructors gives, and returns the first instance made. A type mismatch raises
   * IllegalArgumentException and moves on to the next constructor, while access and construction
   * failures propagate. If none fits, NoSuchMethodException is thrown.
   */
  public static Object newInstance(Class<?> cls, Object... args)
    throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
  {
    for (Constructor<?> c : cls.getDeclaredConstructors()) {
      if (c.getParameterCount() != args.length)
        continue;
      try {
        return c.newInstance(args);
      }
      catch (IllegalArgumentException e) {
        // Argument types do not fit this constructor; try the next one.
      }
    }
    throw new NoSuchMethodException(cls.getName() + ".<init>");
  }
  
  public static Process exec(String value) throws IOException {
    // Splits on whitespace only, with quote characters kept as plain text; e.g. "ls -l /tmp"
    // becomes [ls, -l, /tmp].
    StringTokenizer st = new StringTokenizer(value);
    String[] cmd = new String[st.countTokens()];

    int i = 0;
    while (st.hasMoreTokens()) {
      cmd[i] = st.nextToken();
      ++i;
    }

    return Runtime.getRuntime().exec(cmd);
  }
  
  /**
   * Errors are thrown rather than returned, and runtime exceptions are returned as they are.
   * Anything else is wrapped with its message and a copy of its stack trace, not as the cause. An
   * InterruptedException also re-sets the interrupt flag that throwing it cleared.
   */
  public static RuntimeException toRuntimeException(Throwable x) {
    if (x instanceof Error)
      throw (Error)x;
    
    if (x instanceof RuntimeException)
      return (RuntimeException)x;
    
    if (x instanceof InterruptedException)
      Thread.currentThread().interrupt();
    
    RuntimeException e = new RuntimeException(messageOf(x));
    e.setStackTrace(x.getStackTrace());
    return e;
  }
  
  /**
   * Same rules as toRuntimeException, except that an InterruptedException becomes an
   * InterruptedIOException.
   */
  public static IOException toIOException(Throwable x) {
    IOException e;
    
    if (x instanceof Error)
      throw (Error)x;
    else if (x instanceof IOException)
      e = (IOException)x;
    else if (x instanceof InterruptedException)
      e = toInterruptedIO((InterruptedException)x);
    else {
      e = new IOException(messageOf(x));
      e.setStackTrace(x.getStackTrace());
    }
    
    return e;
  }
  
  public static InterruptedIOException toInterruptedIO(InterruptedException x) {
    Thread.currentThread().interrupt();
    InterruptedIOException e2 = new InterruptedIOException(messageOf(x));
    e2.setStackTrace(x.getStackTrace());
    return e2;
  }
  
  public static SQLException toSQLException(Throwable x) {
    if (x instanceof Error)
      throw (Error)x;
    
    if (x instanceof SQLException)
      return (SQLException)x;
    
    if (x instanceof InterruptedException)
      Thread.currentThread().interrupt();
    
    // Unlike the other converters, this keeps x as the cause.
    SQLException e = new SQLException(x);
    e.setStackTrace(x.getStackTrace());
    return e;
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
    throw (T)cause;
  }
}
