package app.sales;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import data.jdbc.Bd4Connection;
import lib.util.SystemUtil;
import lib.util.XTime;

/**
 * Lo común de las herramientas csvq, csvu y csvd: la conexión (URL login password), las opciones
 * del archivo y su cabecera, que es la que escribe csvq: una línea de tipos y una de nombres de
 * columna. Un nombre que empieza por '*' es columna clave; sin ninguna marcada, la clave es la
 * primera columna.
 */
public class CsvSupport {

  /** A column of the CSV header. */
  static final class Column {
    final String name;
    final String type;
    final boolean key;

    Column(String name, String type, boolean key) {
      this.name = name;
      this.type = type;
      this.key = key;
    }
  }

  /**
   * Opens the database of args[0] for the user args[1] with the password args[2], with the stored
   * procedures bound, so that a query may CALL them or read them as tables.
   */
  public static Connection connect(String[] args) throws SQLException {
    Bootstrap.ensureInitialized();
    ProcedureRegistry.registerProcedures();
    String url = args[0].startsWith("jdbc:bd4://") ? args[0] : "jdbc:bd4://" + args[0];
    return new Bd4Connection(null, url, args[1], args[2]);
  }

  public static String argOrDefault(String[] args, int index, String value) {
    return index < args.length ? args[index] : value;
  }

  public static char charArgOrDefault(String[] args, int index, char value) {
    return index < args.length ? args[index].charAt(0) : value;
  }

  /** The reader of the file args[3], with the options that follow it. */
  public static CsvReader openReader(String[] args) throws IOException {
    return new CsvReader(args[3], false, charArgOrDefault(args, 4, ';'), charArgOrDefault(args, 5, '"'),
        charArgOrDefault(args, 6, ','), argOrDefault(args, 7, "dd/MM/yyyy"));
  }

  /** The whole file is one transaction that no other session changes meanwhile. */
  public static void configureConnection(Connection con) throws SQLException {
    con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
  }

  /** The table is the name of the file without folder and extension: dir/CLIENTES.csv gives CLIENTES. */
  public static String tableName(String path) {
    String name = new File(path).getName();
    int dot = name.lastIndexOf('.');
    return (dot < 0 ? name : name.substring(0, dot)).toUpperCase();
  }

  /**
   * Reads the two header lines and leaves the reader on the first data line: {@code columns} gets
   * every column, {@code keys} the names of the key columns and {@code names}, when given, every
   * column name.
   */
  public static void readHeaders(CsvReader reader, List columns, List keys, List names) throws IOException {
    List<String> types = new ArrayList<>();
    if (!reader.nextLine()) throw new IOException("El archivo está vacío.");
    while (reader.hasValue()) types.add(reader.readText());
    if (!reader.nextLine()) throw new IOException("Falta la línea de nombres de columna.");
    for (String type : types) {
      String name = reader.readText();
      if (name == null) throw new IOException("Falta el nombre de una columna.");
      boolean key = name.startsWith("*");
      columns.add(new Column(key ? name.substring(1) : name, type.toUpperCase(), key));
    }
    for (Object c : columns) if (((Column) c).key) keys.add(((Column) c).name);
    if (keys.isEmpty()) {
      Column first = (Column) columns.get(0);
      columns.set(0, new Column(first.name, first.type, true));
      keys.add(first.name);
    }
    if (names != null) for (Object c : columns) names.add(((Column) c).name);
    reader.nextLine();
  }

  /** Reads one data line and puts the values of its key columns in {@code keyValues}, in order. */
  public static void readRow(CsvReader reader, List columns, Object[] keyValues) {
    Object[] all = readValues(reader, columns);
    int k = 0;
    for (int i = 0; i < all.length; i++)
      if (((Column) columns.get(i)).key) keyValues[k++] = all[i];
  }

  /** Reads one data line as the values of every column, each in the type of its header. */
  static Object[] readValues(CsvReader reader, List columns) {
    Object[] values = new Object[columns.size()];
    for (int i = 0; i < values.length; i++) {
      String type = ((Column) columns.get(i)).type;
      if (type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT")) values[i] = reader.readText();
      else if (type.contains("BIGINT")) {
        String s = reader.readText();
        values[i] = s == null ? null : Long.valueOf(s);
      } else if (type.contains("INT")) values[i] = reader.readInteger();
      else if (type.contains("DEC") || type.contains("NUM")) values[i] = reader.readDecimal();
      else if (type.contains("DATE") || type.contains("TIMESTAMP")) values[i] = reader.readDate();
      else if (type.contains("TIME")) {
        String s = reader.readText();
        values[i] = s == null ? null : new XTime(java.sql.Time.valueOf(s));
      } else if (type.contains("BIT") || type.contains("BOOL")) values[i] = reader.hasValue() ? reader.readFlag() : readNull(reader);
      else values[i] = reader.readText();
    }
    reader.endLine();
    return values;
  }

  private static Object readNull(CsvReader reader) {
    reader.readText();
    return null;
  }

  /**
   * csvu: each filled line updates the row of its key in the table named by the file, or inserts it
   * when there is none.
   */
  public static void updateFromCsv(String[] args) {
    if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help"))
      System.out.println("\nActualizar tabla desde csv\n\nPARAMETROS:  URL login password TABLA.csv\n"
          + "             [separador separadorTexto comaDecimal formatoFecha]\n"
          + "\nPor defecto:  ; \" , dd/MM/yyyy\n");
    if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) System.exit(0);
    for (int i = 0; i < args.length; i++) System.out.println("PARAMETRO " + i + ":  " + args[i]);
    try (CsvReader reader = openReader(args);
        Connection con = connect(args)) {
      con.setAutoCommit(false);
      configureConnection(con);
      String table = tableName(args[3]);
      List<Column> columns = new ArrayList<>();
      readHeaders(reader, columns, new ArrayList(), null);
      StringBuilder set = new StringBuilder();
      StringBuilder where = new StringBuilder();
      StringBuilder names = new StringBuilder();
      for (Column c : columns) {
        StringBuilder part = c.key ? where : set;
        part.append(part.length() == 0 ? "" : c.key ? " AND " : ",").append(c.name).append("=?");
        names.append(names.length() == 0 ? "" : ",").append(c.name);
      }
      try (PreparedStatement update = set.length() == 0 ? null
              : con.prepareStatement("UPDATE " + table + " SET " + set + " WHERE " + where);
          PreparedStatement insert = con.prepareStatement("INSERT INTO " + table + " (" + names
              + ") VALUES (?" + ",?".repeat(columns.size() - 1) + ")")) {
        int n = 1;
        while (reader.hasLine()) {
          if (reader.isFilled()) {
            System.out.print("Actualizando fila: " + (n++));
            Object[] values = readValues(reader, columns);
            try {
              if (!update(update, columns, values)) {
                for (int i = 0; i < values.length; i++) insert.setObject(i + 1, values[i]);
                insert.executeUpdate();
                System.out.print("  >>  insertada");
              }
            } catch (SQLException ex) {
              System.out.print("  >>  no se ha actualizado:\n" + ex);
            }
            System.out.println();
          }
          reader.nextLine();
        }
      }
      con.commit();
    } catch (Throwable ex) {
      SystemUtil.printError(ex);
      System.exit(1);
    } finally {
      System.exit(0);
    }
  }

  /** Binds the non-key values, then the key values; false when no row has the key. */
  private static boolean update(PreparedStatement update, List<Column> columns, Object[] values)
      throws SQLException {
    if (update == null) return false;
    int p = 1;
    for (int pass = 0; pass < 2; pass++)
      for (int i = 0; i < values.length; i++)
        if (columns.get(i).key == (pass == 1)) update.setObject(p++, values[i]);
    return update.executeUpdate() > 0;
  }
}
