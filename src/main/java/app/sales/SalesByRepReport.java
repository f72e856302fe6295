/*
 * Defines the sales-by-representative report. It keeps the login context and five TypeFilter
 * panels, creates its parameter dialog, and gives the framework a query plus page, title page and
 * export builders. createQuery and runQuery both call INF_REPVENART with a single array argument,
 * but they fill that array differently.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class SalesByRepReport extends ReportBase {
  ManagementParams context;

  TypeFilter clientTypeFilter;
  TypeFilter articleTypeFilter;
  TypeFilter salesSeriesFilter;
  TypeFilter departmentFilter;
  TypeFilter invoiceSeriesFilter;

  /**
   * The context and all five filters are assigned before the dialog is created, because the
   * dialog's constructor reads owner.context and places these filters in its tabs.
   */
  public SalesByRepReport(AppContext app, ManagementParams login) {
    super(app, "Ventas de artículos por representante");
    context = login;

    clientTypeFilter = new TypeFilter(app);
    clientTypeFilter.setParam("TIPOSCLI");
    articleTypeFilter = new TypeFilter(app);
    articleTypeFilter.setParam("TIPOSART");
    salesSeriesFilter = new TypeFilter(app,
        "Series de albaranes\n", 2, 15, "Incluir", "Excluir");
    salesSeriesFilter.setParam("VENSERIES");

    departmentFilter = new TypeFilter(app,
        "Departamentos\n", 2, 15, "Incluir", "Excluir");
    departmentFilter.setParam("DEPARTAMENTOS");

    invoiceSeriesFilter = new TypeFilter(app,
        "Series de facturas\n", 2, 15, "Incluir", "Excluir");
    invoiceSeriesFilter.setParam("IVASREP");

    new SalesByRepParamsDialog(this);
  }

  @Override
  public SQLQuery createQuery(Connection con, FieldMap params) {
    // The array holds the parameter entries at positions 1 through indexOf(TRABAJOS), then the
    // included and excluded sets of each filter in a fixed order. Reordering either part changes
    // what the procedure receives at each position.
    XArray args = new XArray();
    for (int i = 1; i <= params.indexOf("TRABAJOS"); i++)
      args.add(params.getAt(i));

    args.add(clientTypeFilter.getIncluded());
    args.add(clientTypeFilter.getExcluded());
    args.add(articleTypeFilter.getIncluded());
    args.add(articleTypeFilter.getExcluded());
    args.add(salesSeriesFilter.getIncluded());
    args.add(salesSeriesFilter.getExcluded());
    args.add(departmentFilter.getIncluded());
    args.add(departmentFilter.getExcluded());
    args.add(invoiceSeriesFilter.getIncluded());
    args.add(invoiceSeriesFilter.getExcluded());

    // The query is returned without being run.
    SQLQuery query = new SQLQuery(con, "CALL INF_REPVENART (?)");
    query.set(1, args);
    return query;
  }

  @Override
  public PageSource createPage(Rectangle bounds,
      Connection con, FieldMap params) {
    return new RepSalesPage(this, bounds, con, params);
  }

  @Override
  public PageSource createTitlePage(Rectangle bounds,
      Connection con, FieldMap params) {
    // The title page shows the TITULO parameter, which the dialog binds to its title field.
    String header = params.getText("TITULO");
    return new TitleBlock(bounds, getParentFrame(), header);
  }

  @Override
  public ReportRows createExport(ReportOutput out,
      Connection con, FieldMap params) throws IOException {
    return new RepItemRows(this, out, con, params);
  }

  /**
   * Unlike createQuery, this sends only the detail level, the two order codes and the VENTAS flag,
   * and it runs the query before returning it.
   */
  SQLQuery runQuery(Connection con, FieldMap params) {
    XArray args = new XArray();
    args.add(params.getValue("DETALLAR"));
    args.add(params.getValue("ORDENREP"));
    args.add(params.getValue("ORDENAF"));
    args.add(params.getValue("VENTAS"));

    SQLQuery query = new SQLQuery(con, "CALL INF_REPVENART (?)");
    query.set(1, args);
    query.run();
    return query;
  }
}
