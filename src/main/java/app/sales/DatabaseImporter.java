package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lib.util.XArray;

/**
 * IMPORTAR_BD (sequence file, company, database): imports a database of the server (of the
 * program's version) into the company's database of its last year (base_year_company): each table
 * that both have, in the order of the sequence file's lines (when the file exists) or by name, each
 * after the tables it refers to, takes the rows of the imported one in the columns that both have,
 * a row of the same key replacing the company's; the documents (FILES and the DOC tables' rows)
 * come with their files and keep the company's own. Without the file, the tables that describe a
 * database itself (its year's parameters, companies, years, users, accesses, menus and version)
 * stay as they are. Runs on the base database, whose BDDATOS holds the company's years. Gives a
 * line for each table.
 */
public class DatabaseImporter extends TypedConnection {

  /** The tables of a database about itself, not the company's data. */
  private static final List<String> OWN_TABLES = List.of("PARCONT", "BDDATOS", "EMPRESAS", "USUARIOS",
      "ACCESOS", "MENUS", "MENPERMISOS", "MENLINEAS", "VERSIONBD");

  private Iterator<SQLRow> rows;

  public DatabaseImporter() {
    defineColumns("TEXTO CHAR");
  }

  @Override
  public void run(XArray args) throws SQLException {
    String url = getConnection().getMetaData().getURL();
    String server = url.substring(0, url.lastIndexOf('/') + 1);
    String base = url.substring(url.lastIndexOf('/') + 1).split("_")[0];
    Object year;
    try (PreparedStatement st = prepareStatement2("SELECT MAX(ANYO) FROM BDDATOS WHERE EMPRESA=?")) {
      st.setObject(1, args.get(1));
      ResultSet rs = st.executeQuery();
      if (!rs.next() || (year = rs.getObject(1)) == null)
        throw new SQLException("La empresa " + args.get(1) + " no tiene ejercicios.");
    }
    List<SQLRow> lines = new ArrayList<>();
    // The imported database is opened by a login, which refuses one that doesn't exist (the
    // creator's open would make it).
    try (Connection from = openConnection(server + args.get(2), "DBA", "");
        Connection to = openConnection(server + base + "_" + year + "_" + args.get(1), "DBA")) {
      List<String> tables = new ArrayList<>();
      Path sequence = Path.of((String) args.get(0));
      if (Files.exists(sequence))
        for (String line : Files.readAllLines(sequence))
          if (!line.isBlank())
            tables.add(line.trim().toUpperCase());
      if (tables.isEmpty()) {
        tables = names(from, "SELECT NAME FROM SYS.TABLES ORDER BY NAME", null);
        tables.removeAll(OWN_TABLES);
        // Each table goes after the tables that its foreign keys refer to (a key to itself aside):
        // a table that comes before one of them moves behind it, until none does.
        String keys = "FROM SYS.FOREIGNKEYS ORDER BY TBNAME,TREESEQ";
        List<String> children = names(to, "SELECT TBNAME " + keys, null);
        List<String> parents = names(to, "SELECT REFTBNAME " + keys, null);
        for (int i = 0; i < children.size(); i++)
          if (tables.contains(children.get(i)) && tables.indexOf(parents.get(i)) > tables.indexOf(children.get(i))) {
            tables.remove(children.get(i));
            tables.add(tables.indexOf(parents.get(i)) + 1, children.get(i));
            i = -1;
          }
      }
      // The imported documents keep their FILES codes but those the company's FILES already has,
      // which are given new ones after the highest of both, as FileStore.store gives them.
      Map<Object, Object> codes = new HashMap<>();
      String fromName = DbNameUtils.pathFromUrl(from.getMetaData().getURL());
      String toName = DbNameUtils.pathFromUrl(to.getMetaData().getURL());
      if (tables.contains("FILES")) {
        List<String> own = names(to, "SELECT CODE FROM FILES", null);
        List<String> imported = names(from, "SELECT CODE FROM FILES", null);
        int next = 1 + Stream.concat(own.stream(), imported.stream()).mapToInt(Integer::parseInt).max().orElse(0);
        for (String code : imported)
          codes.put(Integer.valueOf(code), own.contains(code) ? next++ : Integer.valueOf(code));
      }
      for (String table : tables) {
        List<String> columns = names(from, "SELECT NAME FROM SYS.COLUMNS WHERE TBNAME=?", table);
        columns.retainAll(names(to, "SELECT NAME FROM SYS.COLUMNS WHERE TBNAME=?", table));
        if (columns.isEmpty())
          continue;
        String list = String.join(",", columns);
        int n = 0;
        boolean keyed;
        try (ResultSet keys = to.getMetaData().getPrimaryKeys(null, null, table)) {
          keyed = keys.next();
        }
        // A row whose key the company already has (its start rows) is replaced; a document (FILES
        // CODE, the DOC tables' FILE) takes the code it is given.
        int file = columns.indexOf(table.equals("FILES") ? "CODE" : "FILE");
        try (PreparedStatement select = from.prepareStatement("SELECT " + list + " FROM " + table);
            PreparedStatement insert = to.prepareStatement((keyed ? "MERGE" : "INSERT") + " INTO " + table + " ("
                + list + ") VALUES (?" + ",?".repeat(columns.size() - 1) + ")")) {
          ResultSet rs = select.executeQuery();
          for (; rs.next(); n++) {
            for (int i = 1; i <= columns.size(); i++)
              insert.setObject(i, i == file + 1 ? codes.getOrDefault(rs.getObject(i), rs.getObject(i)) : rs.getObject(i));
            insert.executeUpdate();
            if (table.equals("FILES")) {
              // The document's file goes to the company's folder under that code.
              String name = rs.getString(columns.indexOf("NAME") + 1);
              Path source = Path.of(FileStore.folder(fromName).getPath(), rs.getString(file + 1), name);
              Path target = Path.of(FileStore.folder(toName).getPath(), codes.get(rs.getObject(file + 1)).toString(), name);
              if (Files.exists(source)) {
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
              }
            }
          }
        }
        SQLRow line = newRow();
        line.set("TEXTO", table + ": " + n + " registros importados.");
        lines.add(line);
      }
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), e);
    }
    rows = lines.iterator();
  }

  private static List<String> names(Connection con, String sql, String table) throws SQLException {
    List<String> names = new ArrayList<>();
    try (PreparedStatement st = con.prepareStatement(sql)) {
      if (table != null)
        st.setString(1, table);
      ResultSet rs = st.executeQuery();
      while (rs.next())
        names.add(rs.getString(1).trim());
    }
    return names;
  }

  @Override
  public SQLRow nextRow() {
    return rows != null && rows.hasNext() ? rows.next() : null;
  }
}
