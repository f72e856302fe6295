package app.sales;

import java.io.IOException;

import lib.util.CloseableHolder;
import lib.util.SystemUtil;

/**
 * A CloseableHolder whose close() method converts any exception
 * thrown while closing
 */
public class CloseableWrapper
                    extends CloseableHolder {
   public CloseableWrapper() {}
   public CloseableWrapper
              (AutoCloseable value) {
      super(value); }

   /**
    * Anything thrown while closing, errors included, reaches the caller as an IOException.
    */
   @Override public void close()
                         throws IOException {
      try { super.close(); }
      catch(final Throwable e) {
         throw SystemUtil.toIOException(e); }
   }
}
