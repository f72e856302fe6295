/*
 * CloseableHolder whose close declares no checked exceptions: checked failures come back as
 * RuntimeException, while Errors and runtime exceptions pass through unchanged.
 */
package lib.util;

public class UncheckedCloser extends CloseableHolder {
  public UncheckedCloser() {
    
  }
  
  public UncheckedCloser(AutoCloseable closeable) {
    super(closeable);
  }
  
  @Override
  public void close() {
    try {
      super.close();
    }
    catch (Throwable e) {                            
      throw SystemUtil.toRuntimeException(e);
    }
  }
}
