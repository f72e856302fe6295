package lib.util;

import java.io.PrintStream;

/**
 * Serialises writes under one lock and redirects them per thread through StreamThread. The
 * writes also hold the stream's monitor, which PrintStream's println holds over its text and its
 * line break, so no other thread's write lands between them.
 */
public final class LockedPrintStream extends PrintStream {
  private final LockProvider lock;
  private final PrintStream target;
  private boolean flushEnabled;
  
  public LockedPrintStream(PrintStream target) {
    // The superclass keeps target but all writes go through currentTarget.
    super(target, false);
    
    lock = new LockProvider();
    this.target = target;
    flushEnabled = true;
  }
  
  /**
   * A StreamThread's own stream is used when set; an unset stream or this stream falls back to
   * target to avoid recursion.
   */
  public PrintStream currentTarget() {
    Thread t = Thread.currentThread();
    PrintStream out = target;
    
    if (t instanceof StreamThread) {
      if (this == System.out)
        out = ((StreamThread)t).getOutStream();
      else if (this == System.err)
        out = ((StreamThread)t).getErrStream();
      else
        throw new AssertionError();

      // Only valid when installed as System.out or System.err; otherwise a StreamThread throws
      // AssertionError.
      if (out == null || out == this)
        out = target;
    }
    
    return out;
  }
  
  @Override
  public synchronized void print(char c) {
    try (ConditionLock dummy = lock.lock()) {
      currentTarget().print(c);
    }
  }
  
  @Override
  public void print(char[] s) {
    print(new String(s));
  }

  @Override
  public synchronized void print(String s) {
    try (ConditionLock dummy = lock.lock()) {
      currentTarget().print(s);
    }
  }

  @Override
  public synchronized void write(int b) {
    try (ConditionLock dummy = lock.lock()) {
      currentTarget().write(b);
    }
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) {
    try (ConditionLock dummy = lock.lock()) {
      currentTarget().write(b, off, len);
    }
  }

  public void setFlushEnabled(boolean value) {
    flushEnabled = value;
  }

  @Override
  public void flush() {
    // While flushing is off, flush does nothing, even under the lock.
    try (ConditionLock dummy = lock.lock()) {
      if (flushEnabled)
        currentTarget().flush();
    }
  }
}
