/*
 * Thread that carries its own output and error streams. LockedPrintStream.currentTarget sends
 * writes made on such a thread to these streams, and falls back to its usual target when a stream
 * is null or is the LockedPrintStream itself.
 */
package lib.util;

import java.io.PrintStream;

public final class StreamThread extends Thread {
  private final PrintStream outStream;
  private final PrintStream errStream;
  
  public StreamThread(PrintStream outStream, PrintStream errStream, Runnable task) {
    super(task);
    this.outStream = outStream;
    this.errStream = errStream;
  }
  
  public static void startWith(PrintStream outStream, PrintStream errStream, Runnable task) {
    new StreamThread(outStream, errStream, task).start();
  }
  
  public PrintStream getOutStream() {
    return outStream;
  }

  public PrintStream getErrStream() {
    return errStream;
  }
}
