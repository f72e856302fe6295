/*
 * Page source that lays a report's code and name rows out as several narrow tables across the
 * page. It runs the report's query once in the constructor and keeps its cursor between pages.
 * Each pageAt call fills up to columnCount tables, left to right, until the rows run out. The
 * first table built is a template reused for every later column.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class QueryRowPage extends PageSource
{
  QueryRowPage(QueryReport o, Rectangle bounds, Connection connection, FieldMap params)
  {
    super(bounds);
    owner = o;
    query = owner.buildQuery(connection, params);
  }

  private ReportTable createTable(int i) {
    Dimension dim = getSize();
    // Columns share 90% of the width and the rest is split into gaps: width 600 with 3 columns
    // gives w = 5400 / 30 = 180 and j = (600 - 540) / 2 = 30, so tables start at x 0, 210 and 420.
    // With one column the gap is 0.
    int w = dim.width * 9 / (10 * owner.columnCount);
    int j = owner.columnCount > 1 ? (dim.width - w * owner.columnCount) / (owner.columnCount - 1) : 0;
    // Built once on first use; columns holds its column list for fillRow.
    if (currentTable == null) {
      Dimension cellSize = new Dimension(w, dim.height);
      currentTable = new ReportTable(cellSize, FontStyle.DEFAULT);
      currentTable.addFormattedColumn("CODIGO", owner.codeAlignment, "C\u00f3digo", owner.keyStrategy);
      currentTable.addSeparator();
      currentTable.addSizedColumn("NOMBRE", owner.nameAlignment, "Nombre", -1);
      columns = currentTable.getColumns();
      currentTable.resetColumns();
      currentTable.addLine(columns);
    }
    // Each column gets its own copy of the template so positions and lines do not collide.
    ReportTable table = new ReportTable(currentTable);
    table.getBounds().x = i * (w + j);
    return table;
  }

  @Override
  public PageBox pageAt(int pageIndex)
  {
    PageBox page = toPageBox();
    boolean filled = false;
    int j = 0;
    while ((j < owner.columnCount) && (query.hasNext())) {
      ReportTable table = createTable(j);
      page.addTable(table);
      while ((table.getRemainingLines() > 0) && (query.hasNext())) {
        filled = true;
        // fillRow reads the current row, and next then moves the cursor, so each row is written
        // exactly once.
        ReportBase.fillRow(query, columns, table);
        query.next();
      }
      j++;
    }
    // Null when no row was written, which marks the end of the report.
    return filled ? page : null;
  }

  private SQLQuery query;
  private ReportTable currentTable;
  private ArrayList columns;
  final QueryReport owner;
}
