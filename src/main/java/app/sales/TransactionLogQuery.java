package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * INF_WALQUERY (start date, end date, user, table, inserts, updates, deletes, column filters): the
 * changes of the engine's transaction log (SYS.WALLOG, one row per changed column) of the
 * selection, each as a row (FECHA, HORA, TABLA, TIPO, USUARIO, HOST, ACCESO) followed by a row
 * without date for each column changed (COLUMNA, VALOR, NUEVO). A change passes the column filters
 * when, for each column named, its old or new value is the one given.
 */
public class TransactionLogQuery extends TypedConnection {

  private Iterator<SQLRow> rows;

  public TransactionLogQuery() {
    defineColumns("FECHA DATE, HORA TIME, TABLA CHAR, TIPO CHAR, USUARIO CHAR, HOST CHAR, ACCESO INTEGER,"
        + " COLUMNA CHAR, VALOR CHAR, NUEVO CHAR");
  }

  @Override
  public void run(XArray args) throws SQLException {
    List<SQLRow> list = new ArrayList<>();
    XDate start = XDate.get(args.get(0)), end = XDate.get(args.get(1));
    XMap filters = (XMap) args.get(7);
    try (PreparedStatement st = prepareStatement2("SELECT ACCESO,FECHA,HORA,TABLA,TIPO,USUARIO,HOST,COLUMNA,VALOR,NUEVO"
        + " FROM SYS.WALLOG ORDER BY ACCESO"); ResultSet rs = st.executeQuery()) {
      List<SQLRow> entry = new ArrayList<>();
      boolean more = rs.next();
      while (more) {
        Object access = rs.getObject("ACCESO");
        XDate date = XDate.get(rs.getObject("FECHA"));
        String type = rs.getString("TIPO");
        boolean wanted = (start == null || date.compareTo(start) >= 0) && (end == null || date.compareTo(end) <= 0)
            && (args.get(2) == null || args.get(2).toString().trim().equalsIgnoreCase(rs.getString("USUARIO")))
            && (args.get(3) == null || args.get(3).toString().trim().equalsIgnoreCase(rs.getString("TABLA")))
            && Boolean.TRUE.equals(args.get(type.equals("INSERT") ? 4 : type.equals("UPDATE") ? 5 : 6));
        SQLRow head = newRow();
        for (String column : new String[] { "ACCESO", "FECHA", "HORA", "TABLA", "TIPO", "USUARIO", "HOST" })
          head.set(column, rs.getObject(column));
        entry.clear();
        entry.add(head);
        XMap unmatched = filters == null ? new XMap() : new XMap(filters);
        // The filter table's empty rows come as a null column.
        unmatched.remove(null);
        for (; more && access.equals(rs.getObject("ACCESO")); more = rs.next()) {
          SQLRow change = newRow();
          for (String column : new String[] { "COLUMNA", "VALOR", "NUEVO" })
            change.set(column, rs.getString(column));
          entry.add(change);
          String column = rs.getString("COLUMNA");
          Object value = unmatched.get(column);
          if (unmatched.containsKey(column) && (value == null ? rs.getString("VALOR") == null || rs.getString("NUEVO") == null
              : value.equals(upper(rs.getString("VALOR"))) || value.equals(upper(rs.getString("NUEVO")))))
            unmatched.remove(column);
        }
        if (wanted && unmatched.isEmpty())
          list.addAll(entry);
      }
    }
    rows = list.iterator();
  }

  private static String upper(String value) {
    return value == null ? null : value.toUpperCase();
  }

  @Override
  public SQLRow nextRow() {
    return rows.hasNext() ? rows.next() : null;
  }
}
