/*
 * Defines the monthly sales per client report. The constructor sets up a client type filter on
 * TIPOSCLI and creates the report's dialog. The report supplies either a paged table
 * (ClientSalesTable) or plain rows (ClientMonthlySalesRows) for output.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class MonthlySalesByClientReport extends ReportBase {

  Session context;
  TypeFilter clientTypes;

  public MonthlySalesByClientReport(AppContext context, Session settings) {
    super(context, "Ventas mensuales por cliente");
    this.context = settings;
    setOption(false);
    clientTypes = new TypeFilter(context);
    clientTypes.setTypeTable("TIPOSCLI");
    new MonthlySalesByClientDialog(this);
  }

  @Override
  public PageSource createSummaryTable(Rectangle c, Connection conn,
      FieldMap p) {
    return new ClientSalesTable(this, c, conn, p);
  }

  @Override
  public ReportRows createRowSource(ReportOutput out, Connection conn,
      FieldMap p) throws IOException {
    return new ClientMonthlySalesRows(this, out, conn, p);
  }

  @Override
  public SQLQuery buildQuery(Connection conn, FieldMap p) {
    // All filter values go to the procedure as one array bound to its single parameter, in the
    // order year, client, gross flag, type filter mode and selection.
    XArray args = new XArray();
    args.add(p.get("ANYO"));
    args.add(p.get("CLIENTE"));
    args.add(p.get("IMPBRUTOS"));
    // The procedure reads the mode of the filter, then its list.
    args.add(clientTypes.getSelectionMode());
    args.add(clientTypes.getSelection());
    SQLQuery q = new SQLQuery(conn, "CALL INF_VENTAS_MENSUALES_CLIENTE (?)");
    q.set(1, args);
    return q;
  }

  /**
   * Both output classes read their rows from the query this returns and advance it themselves.
   */
  SQLQuery runQuery(Connection conn, FieldMap p) {
    SQLQuery query = new SQLQuery(conn, "CALL INF_VENTAS_MENSUALES_CLIENTE (?)");
    query.set(1, null);
    query.run();
    return query;
  }

}
