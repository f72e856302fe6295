/*
 * Reads a file line by line, either as characters through a Reader or as single bytes passed
 * through ByteDecoder.decode. The constructor opens exactly one of the two streams, and readLine
 * branches on which one exists. Carriage returns are dropped, blank lines come back as null, and
 * the end of the file is marked by one further null and then EOFException.
 */
package app.sales;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class LineReader implements AutoCloseable {
  private Reader charReader;
  private InputStream byteStream;
  private StringBuilder lineBuffer;
  private boolean atEnd = false;

  public LineReader(String pathNm, boolean useByteStream)
      throws FileNotFoundException {
    if (useByteStream) {
      byteStream = new BufferedInputStream(new FileInputStream(pathNm));
    } else {
      charReader = new BufferedReader(new FileReader(pathNm));
    }
    lineBuffer = new StringBuilder();
  } // constructor

  /**
   * For "a\nb", successive calls return "a", "b" and null, then throw. For "a\n" they return "a"
   * and null, then throw. A null on its own therefore cannot tell a blank line from the end of the
   * file.
   */
  public String readLine() throws IOException {
    if (atEnd) {
      if (lineBuffer.length() > 0) {
        lineBuffer.setLength(0);
        return null;
      }
      throw new EOFException();
    }

    int val;
    lineBuffer.setLength(0);
    for (;;) {
      val = (byteStream == null) ? charReader.read() : byteStream.read();
      if (val == -1) {
        atEnd = true;
        break;
      } else if (val == '\n') {
        break;
      } else if (val == '\r') {
        // Skip without appending.
      } else {
        char ch = (char) ((byteStream == null) ? val : ByteDecoder.decode(val));
        lineBuffer.append(ch);
      }
    } // for
    return (lineBuffer.length() == 0) ? null : lineBuffer.toString();
  } // readLine

  @Override
  public void close() throws IOException {
    if (charReader != null) { charReader.close(); charReader = null; }
    if (byteStream != null) { byteStream.close(); byteStream = null; }
    lineBuffer = null;
  } // close

} // class LineReader
