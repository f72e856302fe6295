/*
 * Reads every matching item in run, adds to each a per-item sum over AMORLIN, and keeps the
 * finished rows in memory. nextRow then hands them out one at a time, and gives null before run or
 * once they are used up. Defaults replace missing amounts, so later arithmetic never sees a null
 * base, cost or accumulated value.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;

/**
 * INF_AMORTIZ (type, method, first and last acquisition date, situation): the amortization items
 * (AMORTIZ) of the selection by type and code, with the amortization accumulated in their lines
 * (AMORLIN) and the part of the base still pending. The situation is the condition that the
 * options give ("FECHAFIN=NULL AND FECHABAJ=NULL", ...).
 */
public class AmortizationListQuery extends TypedConnection {

  private Iterator<SQLRow> rows;

  public AmortizationListQuery() {
    defineColumns("TIPO INTEGER, CODIGO INTEGER, NOMBRE CHAR, COSTEINI DECIMAL, BASE DECIMAL, ACUMULADA DECIMAL,"
        + " PENDIENTE DECIMAL, COEF DECIMAL, VIDAUTIL DECIMAL, FECHAADQ DATE, FECHAFIN DATE, FIN CHAR,"
        + " FECHABAJ DATE, MOTIVOBAJ CHAR, METODO CHAR");
  }

  @Override
  public void run(XArray args) throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT A.TIPO,A.CODIGO,A.NOMBRE,COSTEINI,BASE,COEF,VIDAUTIL,FECHAADQ,FECHAFIN,"
        + "FECHABAJ,MOTIVOBAJ,M.NOMBRE FROM AMORTIZ A LEFT JOIN AMORMET M ON M.CODIGO=A.METODO WHERE 1=1");
    // The first four arguments map to these conditions in order, and each non-null one adds its
    // condition and a value bound in the same order. The fifth is appended as a condition of its
    // own, with nothing bound.
    String[] conditions = { " AND A.TIPO=?", " AND A.METODO=?", " AND FECHAADQ>=?", " AND FECHAADQ<=?" };
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < conditions.length; i++)
      if (args.get(i) != null) {
        sql.append(conditions[i]);
        values.add(args.get(i));
      }
    if (args.get(4) != null)
      sql.append(" AND ").append(args.get(4));
    sql.append(" ORDER BY A.TIPO,A.CODIGO");
    List<SQLRow> list = new ArrayList<>();
    try (PreparedStatement st = prepareStatement2(sql.toString());
        PreparedStatement lines = prepareStatement2("SELECT SUM(IMPORTE) FROM AMORLIN WHERE TIPO=? AND CODIGO=?")) {
      for (int i = 0; i < values.size(); i++)
        st.setObject(i + 1, values.get(i));
      try (ResultSet rs = st.executeQuery()) {
        while (rs.next()) {
          SQLRow row = newRow();
          // A.NOMBRE and M.NOMBRE share the label NOMBRE, and JDBC reads the first matching column
          // by name. So NOMBRE here is the item's name, and the method's name is taken by index
          // 12, null when the left join finds no method.
          for (String column : new String[] { "TIPO", "CODIGO", "NOMBRE", "COSTEINI", "BASE", "COEF", "VIDAUTIL", "FECHAADQ",
              "FECHAFIN", "FECHABAJ", "MOTIVOBAJ" })
            row.set(column, rs.getObject(column));
          row.set("METODO", rs.getString(12));
          row.set("FIN", rs.getObject("FECHAFIN") == null ? "" : "S");
          lines.setObject(1, rs.getObject("TIPO"));
          lines.setObject(2, rs.getObject("CODIGO"));
          BigDecimal accumulated = null;
          try (ResultSet sum = lines.executeQuery()) {
            if (sum.next())
              accumulated = sum.getBigDecimal(1);
          }
          // An item with no lines sums to SQL NULL, which is taken as zero.
          accumulated = accumulated == null ? Numbers.ZERO : accumulated;
          BigDecimal base = rs.getBigDecimal("BASE") == null ? Numbers.ZERO : rs.getBigDecimal("BASE");
          row.set("BASE", base);
          row.set("COSTEINI", rs.getBigDecimal("COSTEINI") == null ? Numbers.ZERO : rs.getBigDecimal("COSTEINI"));
          row.set("ACUMULADA", accumulated);
          // Example: a base of 1000 with lines of 200 and 150 gives ACUMULADA 350 and PENDIENTE
          // 650.
          row.set("PENDIENTE", base.subtract(accumulated));
          list.add(row);
        }
      }
    }
    rows = list.iterator();
  }

  @Override
  public SQLRow nextRow() {
    return rows != null && rows.hasNext() ? rows.next() : null;
  }
}
