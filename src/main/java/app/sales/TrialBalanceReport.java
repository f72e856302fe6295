/*
 * Creates the options dialog for the trial balance and produces its three outputs. The page source
 * and row export get the connection and filter. The title block is built from TITULO, FECHAINF,
 * PAGINI and MARGENIZQ.
 */
package app.sales;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class TrialBalanceReport extends ReportBase {
  Session session;

  public TrialBalanceReport(AppContext app, Session session) {
    super(app, "Balance de comprobación");
    this.session= session;
    new TrialBalanceOptions(this);
  }

  @Override public PageSource createPageSource(Rectangle area, Connection con, FieldMap filter) {
    return new TrialBalancePages(this, area, con, filter);
  }

  @Override public PageSource createTitleBlock(Rectangle area, Connection con, FieldMap filter) {
    return new TitleBlock(area, getPageSetup(), filter.getString("TITULO"), filter.getDate("FECHAINF"), filter.getInt("PAGINI"), filter.getInt("MARGENIZQ"));
  }

  @Override public ReportRows createRows(ReportOutput outp, Connection con, FieldMap filter) throws IOException, SQLException {
    return new TrialBalanceRows(this, outp, con, filter);
  }
} // TrialBalanceReport
