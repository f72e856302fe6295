package app.sales;

import java.io.Closeable;
import java.io.IOException;

/** An abstract "sink" for data.
 */
public interface OutputSink extends Closeable {
  /** Writes obj to this sink. */
  public void write(Object obj) throws IOException;

  /** Delivers pending or buffered output of this sink. */
  public void flush() throws IOException;

  /** Finishes writing to this sink. */
  public void finish() throws IOException;

} // interface OutputSink
