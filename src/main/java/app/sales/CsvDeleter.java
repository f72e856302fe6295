/*
 * Command-line tool that deletes table rows whose key values are listed in a CSV file. The
 * arguments are URL, login, password and CSV path, plus an optional delimiter, quote, decimal mark
 * and date format. CsvSupport opens the reader and the connection, derives the table name from the
 * path, and splits the headers into template and key columns. A single DELETE with one placeholder
 * per key column is prepared once and rebound for every filled row, inside one transaction that is
 * committed at the end.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.SystemUtil;

/** A single function: delete rows listed in a CSV from a table. */
public class CsvDeleter {
  public static void deleteFromCsv(String[] args) {
    if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help"))
      System.out.println("\nBorrar en tabla desde csv\n\nPARAMETROS:  URL login password TABLA.csv\n"
          + "             [separador separadorTexto comaDecimal formatoFecha]\n"
          + "\nPor defecto:  ; \" , dd/MM/yyyy\n");
    // Help is printed and the process ends before any file or connection is opened.
    if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) System.exit(0);
    for (int i = 0; i < args.length; i++) System.out.println("PARAMETRO " + i + ":  " + args[i]);
    try (CsvReader reader = CsvSupport.openReader(args);
        Connection con = CsvSupport.connect(args)) {
      // Gets connection and template.
      con.setAutoCommit(false);
      CsvSupport.configureConnection(con);
      String tableName = CsvSupport.tableName(args[3]);
      ArrayList templateHeaders = new ArrayList();
      ArrayList keyHeaders = new ArrayList();
      CsvSupport.readHeaders(reader, templateHeaders, keyHeaders, null);
      // Deletes all rows from file.
      try (PreparedStatement ps = prepareDelete(con, tableName, keyHeaders)) {
        int n = 1;
        Object[] keyValues = new Object[keyHeaders.size()];
        while (reader.hasLine()) {
          // Blank lines are skipped without advancing the counter, so n counts only the rows
          // actually attempted.
          if (reader.isFilled()) {
            System.out.print("Borrando fila: " + (n++));
            // Gets this row and binds columns of key.
            CsvSupport.readRow(reader, templateHeaders, keyValues);
            bindValues(ps, keyValues);
            // Executes deletion of this row.
            try {
              if (ps.executeUpdate() == 0) System.out.print("  >>  no se ha borrado");
            } catch (SQLException ex) {
              System.out.print("  >>  no se ha borrado:\n" + ex);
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

  private static PreparedStatement prepareDelete(Connection con, String tableName,
      ArrayList keyHeaders) throws SQLException {
    // Prepares deletion of each row.
    StringBuilder sql = new StringBuilder();
    sql.append("DELETE FROM " + tableName + " WHERE ");
    // For example, key headers CATEGORIA and ARTICULO on table T give "DELETE FROM T WHERE
    // CATEGORIA=? AND ARTICULO=?". An empty key list fails at get(0).
    sql.append((String) keyHeaders.get(0) + "=?");
    for (int i = 1; i < keyHeaders.size(); i++) sql.append(" AND " + (String) keyHeaders.get(i) + "=?");
    return con.prepareStatement(sql.toString());
  }

  private static void bindValues(PreparedStatement ps, Object[] values) throws SQLException {
    // JDBC parameters are 1-based, so values[0] binds to the first key placeholder.
    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
  }
}
