package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_BALANCE_COMPROBACION (from account, to account, level, start date, end date): one row for
 * each account of the level (the first NIVEL digits of the journal lines' accounts) between the two
 * accounts, with its name, the debit and credit sums of its lines between the dates (DEBE, HABER)
 * and those of the year up to the end date (DEBETOT, HABERTOT), in account order.
 */
public class TrialBalanceQuery extends TypedConnection {

  private Iterator<SQLRow> rows;
  /** When set, only the lines of this imputation are summed. */
  String imputation;
  /** The databases whose lines are summed with this one's. */
  final List<Connection> others = new ArrayList<>();

  public TrialBalanceQuery() {
    defineColumns("CODIGO CHAR, NOMBRE CHAR, DEBE DECIMAL, HABER DECIMAL, DEBETOT DECIMAL, HABERTOT DECIMAL");
  }

  @Override
  public void run(XArray args) throws SQLException {
    sum(args.get(0), args.get(1), args.get(2), XDate.get(args.get(3)), XDate.get(args.get(4)));
  }

  /** Sums the lines up to the end date (all when null); those from the start date on also in DEBE and HABER. */
  final void sum(Object from, Object to, Object level, XDate start, XDate end) throws SQLException {
    TreeMap<String, SQLRow> accounts = new TreeMap<>();
    List<Connection> databases = new ArrayList<>(others);
    databases.add(0, getConnection());
    for (Connection con : databases)
      try (PreparedStatement st = con.prepareStatement(
          "SELECT CUENTA,FECHA,ESDEBE,VALOR,IMPUTACION FROM APUNTES ORDER BY CUENTA"); ResultSet rs = st.executeQuery()) {
        while (rs.next()) {
          String account = rs.getString(1).trim();
          XDate date = XDate.get(rs.getObject(2));
          if (level != null && account.length() > ((Number) level).intValue())
            account = account.substring(0, ((Number) level).intValue());
          if (!inRange(account, from, to) || (end != null && date.compareTo(end) > 0)
              || (imputation != null && !imputation.equals(String.valueOf(rs.getString(5)).trim())))
            continue;
          SQLRow row = accounts.get(account);
          if (row == null) {
            accounts.put(account, row = newRow());
            row.set("CODIGO", account);
            for (String column : new String[] { "DEBE", "HABER", "DEBETOT", "HABERTOT" })
              row.set(column, Numbers.ZERO);
          }
          String side = rs.getBoolean(3) ? "DEBE" : "HABER";
          BigDecimal value = rs.getBigDecimal(4) == null ? Numbers.ZERO : rs.getBigDecimal(4);
          row.add(side + "TOT", value);
          if (start == null || date.compareTo(start) >= 0)
            row.add(side, value);
        }
      }
    try (PreparedStatement st = prepareStatement2("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?")) {
      for (SQLRow row : accounts.values()) {
        st.setObject(1, row.get("CODIGO"));
        try (ResultSet rs = st.executeQuery()) {
          if (rs.next())
            row.set("NOMBRE", rs.getString(1));
        }
      }
    }
    rows = accounts.values().iterator();
  }

  private static boolean inRange(String account, Object from, Object to) {
    return (from == null || compare(account, from.toString()) >= 0) && (to == null || compare(account, to.toString()) <= 0);
  }

  /** Compares two accounts on the digits both have, so 570 is neither before 5700000 nor after 57. */
  private static int compare(String account, String other) {
    int n = Math.min(account.length(), other.length());
    return account.substring(0, n).compareTo(other.substring(0, n));
  }

  @Override
  public SQLRow nextRow() {
    return rows != null && rows.hasNext() ? rows.next() : null;
  }
}
