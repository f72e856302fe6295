/*
 * Exports a report's rows as cells, first a heading row and then one row per query result. The
 * column map starts with CODIGO and NOMBRE and is extended by the report's collectColumns.
 * Headings come from its values and data cells from its keys, both in insertion order, so they
 * line up.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class QueryRowReader extends ReportRows
{
  QueryRowReader(QueryReport o, ReportOutput output, Connection connection, FieldMap params) throws IOException {
    super(output);
    owner = o;
    query = owner.buildQuery(connection, params);
    columnTitles.put("CODIGO", "C\u00f3digo");
    columnTitles.put("NOMBRE", "Nombre");
    // Extra columns from the report follow code and name, matching the order buildQuery selects
    // them.
    o.collectColumns(columnTitles);
    for (Iterator iterator = columnTitles.values().iterator(); iterator.hasNext(); ) {
      String title = (String)iterator.next();
      addCell(title);
    }
    endRow();
  }

  @Override
  public boolean advance() throws IOException {
    // False once the cursor is exhausted, ending the export.
    if (!query.hasNext()) return false;
    for (Iterator iterator = columnTitles.keySet().iterator(); iterator.hasNext(); ) {
      String column = (String)iterator.next();
      addCell(query.get(column));
    }
    endRow();
    // Advanced after the row is written, since the cells read the current row.
    query.next();
    return true;
  }

  private SQLQuery query;
  private Map columnTitles = new LinkedHashMap();
  final QueryReport owner;
}
