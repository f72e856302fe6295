/*
 * Produces the job list report. The constructor builds its filter dialog, and each page is
 * delegated to JobDetailReport. runQuery packs the chosen filters into one map and passes it as
 * the only argument of the INF_TRABAJOS procedure. The same report tells the form whether
 * valuation applies.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XMap;

public class JobListReport extends ReportBase
{
  /**
   * General parameters, used for the code field width in the form and for mapping dates to a year
   * in buildParams.
   */
  Session calendar;
  ManagementParams context;

  public JobListReport(AppContext appContext, ManagementParams params)
  {
    super(appContext, "Listado de trabajos");
    calendar=params.getGeneralParams();
    context=params;
    
    new JobListFilterForm(this).buildForm();
  }
  
  @Override
  public PageSource createPage(Rectangle bounds, Connection conn, FieldMap params) throws SQLException
  { return new JobDetailReport(this, bounds, conn, params); }
  
  SQLQuery runQuery(Connection conn, FieldMap params) throws SQLException
  {
    // The whole filter set travels as a single map parameter rather than as separate positional
    // arguments.
    SQLQuery query=new SQLQuery(conn, "CALL INF_TRABAJOS (?)");
    query.set(1, buildParams(params));
    query.run(); return query;
  }
  
  private XMap buildParams(FieldMap params) throws SQLException
  {
    XMap p=new XMap();
    StringBuilder s=new StringBuilder();
    
    // Checked situations are joined in this fixed order; for example, pending plus invoiced gives
    // "0F".
    for (char c : new char[]{'0', '1', '2', 'F', '3'})
    {
      if (params.isChecked("SITUACION"+c))
      s.append(c);
    }
    
    // No situation checked stops the report before the query runs, reported as an SQLException.
    if (s.length()==0)
    throw new SQLException("Se debe seleccionar al menos una situación.");
    
    Integer year=params.getInteger("ANYO");
    XDate startDate=params.getDate("REGINI");
    XDate endDate=params.getDate("REGFIN");

    // without a year, take it from the date range when both ends fall in the same period
    if (year==null && startDate!=null && endDate!=null)
    {
      // Both range ends must map to the same year through the general parameters; for example,
      // dates in two different years leave year null.
      int period=calendar.getYear(startDate);
      if (period==calendar.getYear(endDate)) year=period;
    }
    
    // The year put here is the typed one or the one derived above, and is null when neither
    // applies.
    p.put("ANYO", year);
    p.put("DEPARTAMENTO", params.getString("DEPARTAMENTO"));
    p.put("NUMERO", params.getValue("NUMERO"));
    p.put("RESPONSABLE", params.getValue("RESPONSABLE"));
    p.put("CLIENTE", params.getValue("CLIENTE"));
    p.put("PROYECTO", params.getValue("PROYECTO"));
    p.put("SITUACION", s.toString());
    p.put("MOTIVANUL", params.getValue("MOTIVANUL"));
    p.put("TAREA", params.getString("TAREA"));
    p.put("OBSERV", params.getValue("OBSERV"));
    p.put("FIRMADOS", params.getValue("FIRMADOS"));
    p.put("DETMAT", params.getValue("DETMAT"));
    p.put("DETMOB", params.getValue("DETMOB"));
    p.put("REGINI", startDate);
    p.put("REGFIN", endDate);
    p.put("FININI", params.getValue("FININI"));
    p.put("FINFIN", params.getValue("FINFIN"));
    p.put("FACINI", params.getValue("FACINI"));
    p.put("FACFIN", params.getValue("FACFIN"));
    p.put("DETINI", params.getValue("DETINI"));
    p.put("DETFIN", params.getValue("DETFIN"));
    p.put("ORDEN", params.getString("ORDEN"));
    
    return p;
  }
  
  /**
   * Reads the session flag that both shows and pre-checks the valuation option in the filter form.
   */
  final boolean isSalesValued()
  { return getAppContext().getSession().getBoolean("VALORAR_INF_VENTAS"); }
}
