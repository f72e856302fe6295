/*
 * Defines the article expiry report. It opens the filter form and creates the paged and exported
 * outputs. It builds INF_CADUCIDADES calls either with the four form filters or with an empty
 * argument array.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class ExpiryReport extends ReportBase {

  ManagementParams options;

  public ExpiryReport(AppContext context, ManagementParams options) {
    super(context, "Listado de caducidades de artículos");
    this.options = options;
    new ExpiryForm(this);
  }

  @Override
  public PageSource createPage(Rectangle size, Connection db, FieldMap params) {
    return new ArticleBatchReport(this, size, db, params);
  }

  @Override
  public ReportRows createReport(ReportOutput out, Connection db, FieldMap params) throws IOException {
    return new ExpiryRowSource(this, out, db, params);
  }

  @Override
  public SQLQuery buildQuery(Connection db, FieldMap params) {
    // The four filters go in one XArray, bound as the procedure's single parameter in the order
    // date, article, family, warehouse. The query is returned without being run, unlike
    // buildDefaultQuery.
    XArray args = new XArray();
    args.add(params.getValue("FECHA"));
    args.add(params.getValue("ARTICULO"));
    args.add(params.getValue("FAMILIA"));
    args.add(params.getValue("ALMACEN"));
    SQLQuery query = new SQLQuery(db, "CALL INF_CADUCIDADES (?)");
    query.set(1, args);
    return query;
  }

  /**
   * Runs the procedure with an empty argument array, which reads back the stock that buildQuery
   * loaded with the form filters.
   */
  SQLQuery buildDefaultQuery(Connection db) {
    SQLQuery query = new SQLQuery(db, "CALL INF_CADUCIDADES (?)");
    query.set(1, new XArray());
    query.run();
    return query;
  }

}
