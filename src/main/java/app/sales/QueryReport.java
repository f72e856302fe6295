/*
 * Lists codes and names from a configurable table, either as printed pages in one or more
 * side-by-side columns or as exported rows. The constructor turns signed sizes into a key format
 * and font choice and creates the range dialog. buildQuery builds and runs the SQL shared by
 * QueryRowPage and QueryRowReader. collectColumns is an empty hook that can add extra columns to
 * the Excel export.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryReport extends ReportBase
{
  public QueryReport(AppContext ctx, String title, String sqlTable, int s, int l, int c)
  {
    super(ctx, title);
    this.sqlTable = sqlTable;
    // Sign of c is ignored; only its magnitude is used as the number of page columns.
    columnCount = Math.abs(c);
    size = Math.abs(s);
    // Sign of s picks the key type: s = 6 gives IntegerFormat(6) with default font, s = -6 gives
    // TextFormat(6) in monospaced font, and size is 6 in both cases.
    keyStrategy = (s > 0) ? new IntegerFormat(size) : new TextFormat(size);
    codeAlignment = (s > 0) ? FontStyle.DEFAULT : FontStyle.MONOSPACED;
    nameAlignment = FontStyle.DEFAULT;
    // The dialog is not stored in a field here.
    new QueryRangeDialog(this, Math.abs(l));
  }

  @Override
  public PageSource createPage(Rectangle bounds, Connection connection, FieldMap params)
  {
    return new QueryRowPage(this, bounds, connection, params);
  }

  @Override
  public ReportRows createExporter(ReportOutput output, Connection connection, FieldMap params) throws IOException {
    return new QueryRowReader(this, output, connection, params);
  }

  SQLQuery buildQuery(Connection connection, FieldMap params) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CODIGO,NOMBRE");
    // Extra columns are selected only for Excel output; the for statement appends ",KEY" for each
    // map key in insertion order.
    if ("Excel".equals(getOutputFormat())) {
      Map map = new LinkedHashMap();
      collectColumns(map);
      for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); sb.append(",").append((String)iterator.next()));
    }
    sb.append(" FROM ").append(sqlTable).append(" ORDER BY ");
    // With the alphabetical flag, rows sort by name and ties fall back to code.
    sb.append((params.getBoolean("ALFABETICO")) ? "NOMBRE,CODIGO" : "CODIGO");
    // optional code range, applied through the INDEX clause
    StringBuilder b = new StringBuilder();
    if (!params.isNull("INICIO")) b.append(",CODIGO>?");
    if (!params.isNull("FIN")) b.append(",CODIGO<?");
    // The leading comma is dropped so two bounds read "CODIGO>?,CODIGO<?"; BD4's INDEX seek
    // includes both bounds.
    if (b.length() > 0) sb.append(" INDEX ").append(b.substring(1));
    SQLQuery query = new SQLQuery(connection, sb.toString());
    // The parameter index advances only for bounds that are present, so with only FIN set its
    // value goes to parameter 1, matching the single placeholder.
    int index = 1;
    if (!params.isNull("INICIO")) query.set(index++, params.getValue("INICIO"));
    if (!params.isNull("FIN")) query.set(index++, params.getValue("FIN"));
    query.run();
    return query;
  }

  /**
   * Base report adds no columns; keys become selected columns and values become export headings.
   */
  protected void collectColumns(Map map) {
  }

  String sqlTable;
  ColumnFormat keyStrategy;
  int size;
  int columnCount;
  FontStyle codeAlignment;
  FontStyle nameAlignment;
}
