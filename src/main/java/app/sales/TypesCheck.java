package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import lib.util.XArray;

/**
 * TIPOS_COMPROBAR (table, key column, code, include, types): whether a record passes a filter by
 * its classification types, kept as rows (key, TIPO) of the table (CLITIPOS, ARTTIPOS, ...). With
 * include true it passes when it has one of the types; with include false, when it has none.
 * Gives one row with one BIT column.
 */
public class TypesCheck extends TypedConnection {

  private SQLRow row;

  public TypesCheck() {
    defineColumns("COMPROBAR BIT");
  }

  @Override
  public void run(XArray args) throws SQLException {
    String table = (String) args.get(0), key = (String) args.get(1);
    Object code = args.get(2);
    boolean include = Boolean.TRUE.equals(args.get(3));
    Set<String> wanted = new HashSet<>();
    for (Object t : (XArray) args.get(4))
      wanted.add(String.valueOf(t).trim());
    boolean found = false;
    try (PreparedStatement st = prepareStatement2("SELECT TIPO FROM " + table + " WHERE " + key + "=?")) {
      st.setObject(1, code);
      try (ResultSet rs = st.executeQuery()) {
        while (!found && rs.next())
          found = wanted.contains(String.valueOf(rs.getObject(1)).trim());
      }
    }
    row = newRow();
    row.set("COMPROBAR", found == include);
  }

  @Override
  public SQLRow nextRow() {
    SQLRow r = row;
    row = null;
    return r;
  }
}
