/*
 * Ties the stock count listing together: it owns the type filter and the parameter dialog, hands
 * printing to the summary page and export to the exporter, and supplies the query both use.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Listado de recuentos de almacén.
 */

public class StockCountReport extends ReportBase
{ ManagementParams settings;
  TypeFilter parameters;
  StockCountParams filterPanel;

  public StockCountReport(AppContext config, ManagementParams settings)
  { super(config,"Listado de recuento de almacén");
    this.settings=settings;

    this.parameters=new TypeFilter(config);
    this.parameters.setLevels(8);
    this.parameters.setTable("TIPOSART");
    this.filterPanel=new StockCountParams(this);
  }

  @Override
  public PageSource createReport(Rectangle pagesize, Connection cnx, FieldMap param)
  { return new StockCountSummaryPage(this,pagesize,cnx,param);
  }

  @Override
  public ReportRows createExporter(ReportOutput rpt, Connection cnx, FieldMap param) throws IOException
  { return new StockCountExporter(this,rpt,cnx,param);
  }

  SQLQuery runQuery(Connection cnx, FieldMap param)
  { // Ejecutar consulta con los parámetros indicados
    // Each caller gets its own query; the first eight arguments come from the field map by index,
    // so that order must match the procedure's parameter list, and the last two come from the type
    // filter.
    SQLQuery query=new SQLQuery(cnx,"CALL INF_ALM_RECUENTO (?,?,?,?,?,?,?,?,?,?)");
    for (int n=1;n<=8;n++)
      query.set(n,param.getValue(n));
    query.set(9,parameters.firstParam());
    query.set(10,parameters.secondParam());
    query.run();
    return query;
  }

}
