/*
 * Declares the pending-invoicing report. It holds the session used for customer digits, creates
 * PageSources backed by PendingSalesData, and runs the stored procedure that supplies its rows.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

public class PendingSalesReport extends ReportBase {
  
  Session session;

  
  public PendingSalesReport(AppContext ctx, Session session) {
    super(ctx, "Listado de ventas pendientes de facturar");
    this.session = session;
    // builds the parameter dialog of this report
    new PendingSalesParams(this);
  }

  
  @Override
  public PageSource createSource(Rectangle rect, Connection con, FieldMap parms) {
    return new PendingSalesData(this, rect, con, parms);
  }


  /**
   * Binds the five dialog values by position, in the order the procedure declares them. The run
   * query is returned as the cursor that PendingSalesData walks row by row.
   */
  SQLQuery runReportQuery(Connection con, FieldMap parms) {
    SQLQuery q = new SQLQuery(con, "CALL INF_VENFACPDT (?,?,?,?,?)");
    int nr = 1;
    q.set(nr++, parms.getValue("FECHAFIN"));
    q.set(nr++, parms.getValue("CLIENTE"));
    q.set(nr++, parms.getValue("ALBNOFAC"));
    q.set(nr++, parms.getValue("TRANOFAC"));
    q.set(nr++, parms.getValue("FIRMADOS"));
    q.run();
    return q;
  }
  
  
}
