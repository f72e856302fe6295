package app.sales;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.util.XTime;

/**
 * Escritura de un archivo CSV en UTF-8, campo a campo: los textos van entre el delimitador de
 * texto (que se dobla dentro de ellos), los decimales con el separador decimal dado y las fechas
 * con su formato. Los valores lógicos se escriben S o N.
 */
public class CsvFile implements AutoCloseable {

  private final PrintWriter out;
  private final String separator;
  private final char quote;
  private final char decimal;
  private final SimpleDateFormat dateFormat;
  private boolean first = true;

  /** Defaults: ';' between fields, '"' around texts, ',' as decimal separator, dd/MM/yyyy dates. */
  public CsvFile(String path) throws FileNotFoundException {
    this(path, ";", '"', ',', "dd/MM/yyyy");
  }

  public CsvFile(String path, String separator, char quote, char decimal, String dateFormat)
      throws FileNotFoundException {
    this.out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
    this.separator = separator;
    this.quote = quote;
    this.decimal = decimal;
    this.dateFormat = new SimpleDateFormat(dateFormat);
  }

  private void put(String field) {
    if (!first) out.print(separator);
    first = false;
    out.print(field);
  }

  /** Writes a text field, always quoted. */
  public void writeText(String text) {
    String q = String.valueOf(quote);
    put(text == null ? "" : q + text.replace(q, q + q) + q);
  }

  /** Writes a value in the field form of its type; null leaves the field empty. */
  public void writeValue(Object value) {
    if (value == null) put("");
    else if (value instanceof String || value instanceof Character) writeText(value.toString());
    else if (value instanceof BigDecimal) put(((BigDecimal) value).toPlainString().replace('.', decimal));
    else if (value instanceof Double || value instanceof Float) put(value.toString().replace('.', decimal));
    else if (value instanceof Boolean) put((Boolean) value ? "S" : "N");
    else if (value instanceof XTime) put(new SimpleDateFormat("HH:mm:ss").format((Date) value));
    else if (value instanceof Date) put(dateFormat.format((Date) value));
    else put(value.toString());
  }

  public void write(Object value) {
    writeValue(value);
  }

  public void endLine() {
    out.print("\r\n");
    first = true;
  }

  public void newLine() {
    endLine();
  }

  @Override
  public void close() {
    out.close();
  }
}
