/*
 * Sets up a report of article rates per client: the constructor loads the TIPOSART type filter and
 * opens the article list dialog. Page output goes to FamilyArticleReport and written output to
 * ArticleListSection. buildQuery runs the INF_CLITARIFAS procedure.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class ArticleRatesReport extends ReportBase {
  Session params;
  TypeFilter typeFilter;

  public ArticleRatesReport(AppContext context, Session params) {
    super(context, "Listado de tarifas de artículos por cliente");
    this.params = params;
    this.typeFilter = new TypeFilter(context);
    this.typeFilter.load("TIPOSART");
    new ArticleListDialog(this);
  }

  @Override
  public PageSource createReport(Rectangle paperSize, Connection connection, FieldMap source) {
    return new FamilyArticleReport(this, paperSize, connection, source);
  }

  @Override
  public ReportRows createWriter(ReportOutput output, Connection connection, FieldMap source)
      throws IOException {
    return new ArticleListSection(this, output, connection, source);
  }

  /**
   * Parameters are bound from 1 in the order of the six placeholders, with the type filter's mode
   * and selection last, and the query is run before it is returned.
   */
  SQLQuery buildQuery(Connection connection, FieldMap source) {
    SQLQuery q = new SQLQuery(connection, "CALL INF_CLITARIFAS (?,?,?,?,?,?)");
    int idx = 1;

    q.set(idx++, source.getValue("CLIENTE"));
    q.set(idx++, source.getValue("FAMILIA"));
    q.set(idx++, source.getValue("TARIFAS"));
    q.set(idx++, source.getValue("ALFABETICO"));
    q.set(idx++, this.typeFilter.getSelectionMode());
    q.set(idx++, this.typeFilter.getSelection());
    q.run();
    return q;
  }
}
