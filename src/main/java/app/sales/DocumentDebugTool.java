package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import lib.util.SystemUtil;

/**
 * Herramienta "fdebug": revisa la gestión de documentos de una base de datos. Lista por cada tabla
 * DOC... sus documentos con el nombre que tienen en FILES, avisa de los que no están en FILES y
 * de los archivos de FILES que ningún documento usa. No modifica nada.
 */
public class DocumentDebugTool {

  /** fdebug: URL login password */
  public static void run(String[] args) {
    if (args.length < 3 || args[0].equals("-?") || args[0].equals("-help")) {
      System.out.println("\nDepurar gestión de documentos\n\nPARAMETROS:  URL login password\n");
      System.exit(0);
    }
    try (Connection con = CsvSupport.connect(args)) {
      int problems = check(con);
      System.out.println(problems == 0 ? "Documentos correctos." : "Avisos: " + problems);
    } catch (Throwable ex) {
      SystemUtil.printError(ex);
      System.exit(1);
    }
  }

  /** Prints the documents and returns how many faults it found. */
  static int check(Connection con) throws SQLException {
    TreeMap<Integer, String> files = new TreeMap<>();
    List<String> tables = new ArrayList<>();
    try (Statement st = con.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT CODE,NAME FROM FILES");
      while (rs.next()) files.put(rs.getInt(1), rs.getString(2));
      rs = st.executeQuery("SELECT NAME FROM SYS.TABLES WHERE CREATOR='DBA'");
      while (rs.next()) if (rs.getString(1).startsWith("DOC")) tables.add(rs.getString(1));
    }
    tables.sort(null);
    TreeMap<Integer, String> unused = new TreeMap<>(files);
    int problems = 0;
    for (String table : tables) {
      System.out.println(table + ":");
      try (PreparedStatement st = con.prepareStatement("SELECT FILE FROM " + table + " ORDER BY FILE")) {
        ResultSet rs = st.executeQuery();
        while (rs.next()) {
          int code = rs.getInt(1);
          unused.remove(code);
          String name = files.get(code);
          if (name == null) problems++;
          System.out.println("  " + code + "  " + (name != null ? name : ">> no está en FILES"));
        }
      }
    }
    for (var e : unused.entrySet())
      System.out.println("FILES " + e.getKey() + "  " + e.getValue() + "  >> sin documento");
    return problems + unused.size();
  }
}
