package app.sales;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lib.util.XDate;

/**
 * Lectura de un archivo CSV registro a registro. Cada llamada a nextLine carga el registro
 * siguiente; los read... toman sus campos en orden. Los textos van entre el delimitador de texto,
 * que se dobla dentro de ellos; un campo vacío se lee como null.
 */
public class CsvReader implements AutoCloseable {

  private final BufferedReader in;
  private final char separator;
  private final char quote;
  private final char decimal;
  private final SimpleDateFormat dateFormat;
  private List<String> fields;
  private int next;
  private int lineNumber;

  /** {@code convertDos} reads the file in the DOS code page (850) instead of UTF-8. */
  public CsvReader(String path, boolean convertDos, char separator, char quote, char decimal,
      String dateFormat) throws IOException {
    Charset charset = convertDos ? Charset.forName("IBM850") : StandardCharsets.UTF_8;
    this.in = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
    this.separator = separator;
    this.quote = quote;
    this.decimal = decimal;
    this.dateFormat = new SimpleDateFormat(dateFormat);
    this.dateFormat.setLenient(false);
  }

  /** Loads the next record; false at the end of the file. */
  public boolean nextLine() throws IOException {
    next = 0;
    String line = in.readLine();
    if (line == null) {
      fields = null;
      return false;
    }
    lineNumber++;
    fields = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0;; i++) {
      if (i == line.length()) {
        if (!quoted) break;
        // A quoted field goes on in the next line of the file.
        String more = in.readLine();
        if (more == null) throw new IOException("Línea " + lineNumber + ": texto sin cerrar.");
        field.append('\n');
        line = more;
        i = -1;
        continue;
      }
      char c = line.charAt(i);
      if (quoted) {
        if (c != quote) field.append(c);
        else if (i + 1 < line.length() && line.charAt(i + 1) == quote) field.append(line.charAt(++i));
        else quoted = false;
      } else if (c == quote) quoted = true;
      else if (c == separator) {
        fields.add(field.toString());
        field.setLength(0);
      } else field.append(c);
    }
    fields.add(field.toString());
    return true;
  }

  public boolean readNext() throws IOException {
    return nextLine();
  }

  public boolean nextRecord() throws IOException {
    return nextLine();
  }

  /** True while a record is loaded. */
  public boolean hasLine() {
    return fields != null;
  }

  public boolean hasNext() {
    return hasLine();
  }

  public boolean hasRecord() {
    return hasLine();
  }

  /** True when some field of the record holds text. */
  public boolean isFilled() {
    for (String f : fields) if (!f.isBlank()) return true;
    return false;
  }

  /** True when the next field holds text. */
  public boolean hasValue() {
    return next < fields.size() && !fields.get(next).isBlank();
  }

  /** Ends the reading of the current record; the next read starts at its first field. */
  public void endLine() {
    next = 0;
  }

  public void clearRecord() {
    endLine();
  }

  private String take() {
    String f = next < fields.size() ? fields.get(next).strip() : "";
    next++;
    return f.isEmpty() ? null : f;
  }

  private IllegalArgumentException error(String message) {
    return new IllegalArgumentException("Línea " + lineNumber + ", campo " + next + ": " + message);
  }

  /** The next field, which may not be longer than {@code length}. */
  public String readString(int length) {
    String f = take();
    if (f != null && f.length() > length)
      throw error("el texto tiene más de " + length + " caracteres.");
    return f;
  }

  public String readField(int length) {
    return readString(length);
  }

  public String readText() {
    return take();
  }

  public Integer readInteger() {
    String f = take();
    try {
      return f == null ? null : Integer.valueOf(f);
    } catch (NumberFormatException e) {
      throw error("número incorrecto: " + f);
    }
  }

  public Integer readNumber() {
    return readInteger();
  }

  public BigDecimal readDecimal() {
    String f = take();
    try {
      return f == null ? null : new BigDecimal(f.replace(decimal, '.'));
    } catch (NumberFormatException e) {
      throw error("importe incorrecto: " + f);
    }
  }

  public XDate readDate() {
    String f = take();
    try {
      return f == null ? null : new XDate(dateFormat.parse(f));
    } catch (ParseException e) {
      throw error("fecha incorrecta: " + f);
    }
  }

  /** S, X, 1 or TRUE (any case) read as true, anything else as false. */
  public Boolean readFlag() {
    String f = take();
    return f != null && (f.equalsIgnoreCase("S") || f.equalsIgnoreCase("X") || f.equals("1")
        || f.equalsIgnoreCase("TRUE"));
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
