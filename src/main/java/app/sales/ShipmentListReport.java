/*
 * Shipment listing by date. It opens its filter form, builds pages with ShipmentListPages, and
 * calls INF_VENALBENVIOS_FECHA with the agency, start date and end date packed into one array
 * parameter.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

public class ShipmentListReport extends ReportBase
{
  Session params;


  public ShipmentListReport(AppContext context, Session params)
  {
    super(context, "Listado de envíos por fecha");
    this.params = params;
    new ShipmentListForm(this);
  }


  @Override
  public PageSource createPageSource(Rectangle pageRect, Connection con, FieldMap params)
  {
    return new ShipmentListPages(this, pageRect, con, params);
  }


  @Override
  public SQLQuery createQuery(Connection con, FieldMap params)
  {
    // The three filter values go as a single parameter in the order agency, start date, end date.
    XArray vg = new XArray(3);
    vg.add(params.getValue("ATRANSPORTE"));
    vg.add(params.getValue("FECHAINI"));
    vg.add(params.getValue("FECHAFIN"));
    SQLQuery sqlQuery = new SQLQuery(con, "CALL INF_VENALBENVIOS_FECHA (?)");
    sqlQuery.set(1, vg);
    return sqlQuery;
  }

  SQLQuery runEmptyQuery(Connection con, FieldMap params)
  {
    SQLQuery sqlQuery = new SQLQuery(con, "CALL INF_VENALBENVIOS_FECHA (?)");
    // Unlike createQuery, this binds null as the argument and runs the statement before returning
    // it to ShipmentListPages.
    sqlQuery.set(1, null);
    sqlQuery.run();
    return sqlQuery;
  }
}
