/*
 * Command-line tool that runs one SQL query and writes its result set to a CSV file. The file
 * holds a line of column type names, then a line of column names, then one line per result row.
 * The arguments are URL, login, password, output path and query, with optional format settings
 * from index 5 onward. Any error exits with status 1, and success exits with status 0.
 */
package app.sales;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import lib.util.SystemUtil;

/** A single function: query and save results into CSV. */
public class CsvExporter {
  public static void exportCsv(String[] args) {
    if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help"))
      System.out.println("\nConsultar hacia archivo csv\n\nPARAMETROS:  URL login password archivo.csv consulta_sql\n"
          + "             [separador separadorTexto comaDecimal formatoFecha]\n"
          + "\nPor defecto:  ; \" , dd/MM/yyyy\n");
    if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) System.exit(0);
    for (int i = 0; i < args.length; i++) System.out.println("PARAMETRO " + i + ":  " + args[i]);
    try (CsvFile csv = createWriter(args)) {
      try (Connection con = CsvSupport.connect(args)) {
        // Executes query.
        try (Statement st = con.createStatement()) {
          // args[4] is the query text and is executed as given.
          ResultSet rs = st.executeQuery(args[4]);
          // Writes first all data types.
          ResultSetMetaData rsm = rs.getMetaData();
          int cols = rsm.getColumnCount();
          for (int i = 1; i <= cols; i++) {
            String type = rsm.getColumnTypeName(i);
            // Any type name containing CHAR, such as VARCHAR or NCHAR, is written as plain CHAR.
            // Other type names are kept as reported.
            if (type.toUpperCase().contains("CHAR")) type = "CHAR";
            csv.writeText(type);
          }
          csv.endLine();
          // Then header.
          for (int i = 1; i <= cols; i++) csv.writeText(rsm.getColumnName(i));
          csv.endLine();
          // Then all data from query.
          int n = 1;
          while (rs.next()) {
            System.out.println("Guardando fila: " + (n++));
            for (int i = 1; i <= cols; i++) csv.writeValue(rs.getObject(i));
            csv.endLine();
          }
        }
      }
    } catch (Throwable ex) {
      SystemUtil.printError(ex);
      System.exit(1);
    } finally {
      System.exit(0);
    }
  }


  private static CsvFile createWriter(String[] args) {
    try {
      // Loads parameters from args.
      int iarg = 5;
      String path = args[3];
      String fieldDelim = CsvSupport.argOrDefault(args, iarg++, ";");
      char quoting = CsvSupport.charArgOrDefault(args, iarg++, '"');
      char decimal = CsvSupport.charArgOrDefault(args, iarg++, ',');
      String datePut = CsvSupport.argOrDefault(args, iarg++, "dd/MM/yyyy");
      // Handles all file accesses.
      return new CsvFile(path, fieldDelim, quoting, decimal, datePut);
    } catch (Throwable ex) {
      // Any failure, checked or not, leaves this method unchanged through sneakyThrow. The throw
      // keyword tells the compiler that this path ends here.
      throw sneakyThrow(ex);
    }
  }

  // Lets a checked exception pass through without being declared.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and T is inferred as RuntimeException at the call, so the
    // original throwable propagates with no throws clause.
    throw (T) thrown;
  }
}
