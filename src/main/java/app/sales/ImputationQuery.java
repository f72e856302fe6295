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

/**
 * INF_IMPUTACIONES ((imputation, from account, to account, level, start date, end date)): for each
 * imputation (IMPUTACIONES) with journal lines, a row with its code and name and no DEBE, then the
 * accounts of the level with the debit and credit sums of its lines between the dates.
 */
public class ImputationQuery extends TypedConnection {

  private Iterator<SQLRow> rows;

  public ImputationQuery() {
    defineColumns("CODIGO CHAR, NOMBRE CHAR, DEBE DECIMAL, HABER DECIMAL");
  }

  @Override
  public void run(XArray args) throws SQLException {
    XArray p = (XArray) args.get(0);
    List<SQLRow> list = new ArrayList<>();
    try (PreparedStatement st = prepareStatement2("SELECT CODIGO,NOMBRE FROM IMPUTACIONES ORDER BY CODIGO");
        ResultSet rs = st.executeQuery();
        TrialBalanceQuery balance = new TrialBalanceQuery()) {
      balance.copyFrom(this);
      while (rs.next()) {
        balance.imputation = rs.getString(1).trim();
        if (p.get(0) != null && !balance.imputation.equals(p.get(0).toString().trim()))
          continue;
        balance.sum(p.get(1), p.get(2), p.get(3), XDate.get(p.get(4)), XDate.get(p.get(5)));
        SQLRow header = newRow();
        header.set("CODIGO", balance.imputation);
        header.set("NOMBRE", rs.getString(2));
        for (SQLRow account; (account = balance.nextRow()) != null;) {
          if (header != null)
            list.add(header);
          header = null;
          SQLRow row = newRow();
          for (String column : new String[] { "CODIGO", "NOMBRE", "DEBE", "HABER" })
            row.set(column, account.get(column));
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
