package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_BALANCE_SUMAS_Y_SALDOS (from account, to account, level, end date, concept, consolidate):
 * the debit and credit sums (DEBE, HABER) of each account of the level up to the end date; to
 * consolidate, with the lines of the same year of the other companies (BDDATOS of the base
 * database). The concept (opening, regularization, closing) has already set the end date in the
 * options.
 */
public class BalanceSumsQuery extends TrialBalanceQuery {

  @Override
  public void run(XArray args) throws SQLException {
    try {
      if (Boolean.TRUE.equals(args.get(5)))
        openGroup();
      sum(args.get(0), args.get(1), args.get(2), null, XDate.get(args.get(3)));
    } finally {
      for (Connection con : others)
        con.close();
      others.clear();
    }
  }

  /** Opens the databases of the other companies of this year: base_year_company beside this one. */
  private void openGroup() throws SQLException {
    String url = getConnection().getMetaData().getURL();
    String server = url.substring(0, url.lastIndexOf('/') + 1);
    String[] name = url.substring(url.lastIndexOf('/') + 1).split("_");
    try (Connection base = openConnection(server + name[0], "DBA");
        PreparedStatement st = base.prepareStatement("SELECT EMPRESA FROM BDDATOS WHERE ANYO=? AND EMPRESA<>? ORDER BY EMPRESA")) {
      st.setObject(1, Integer.valueOf(name[1]));
      st.setObject(2, Integer.valueOf(name[2]));
      ResultSet rs = st.executeQuery();
      while (rs.next())
        others.add(openConnection(server + name[0] + "_" + name[1] + "_" + rs.getObject(1), "DBA"));
    }
  }
}
