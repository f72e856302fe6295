/*
 * Lays out the shipment listing page by page. The first page gets a text block with the agency and
 * date filters. Each page holds up to three side-by-side tables of date, delivery-note count and
 * package count, and a totals row follows once the rows run out. pageAt pulls from one shared
 * query and keeps running counts across calls, so pages must be requested in order. It returns
 * null when a page gets no rows.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class ShipmentListPages extends PageSource
{
  private SQLQuery query;
  private ReportTable textTable;
  private ReportTable summaryTable;
  private ArrayList columns;
  /**
   * fillTextRows consumes these lines, so only the first page shows them.
   */
  private AddressLines groupHeader = new AddressLines();
  /**
   * Running sums across pages. writeTotals sets both to null after printing them, and that stops
   * the totals from being written again.
   */
  private Integer albaranCount = 0;
  private Integer bultoCount = 0;
  private static final boolean assertionsOff = !ShipmentListReport.class.desiredAssertionStatus();
  final ShipmentListReport report;


  ShipmentListPages(ShipmentListReport report, Rectangle pageRect, Connection con, FieldMap params)
  {
    super(pageRect);
    this.report = report;
    setupHeaders(params);
    buildTables();
    query = report.runEmptyQuery(con, params);
  }

  private void setupHeaders(FieldMap params)
  {
    groupHeader.addCodeLine("Agencia", params.getValue("ATRANSPORTE"), params.getValue("NOMBRE"));
    groupHeader.addRangeLine("Fecha", params.getValue("FECHAINI"), params.getValue("FECHAFIN"));
    groupHeader.finish();
  }

  private void buildTables()
  {
    textTable = new ReportTable(getSize(), FontStyle.BASE);
    textTable.addColumn("TEXTO", FontStyle.TEXT);
    textTable.layoutColumns();
    IntegerFormat countFormat = new IntegerFormat(6);
    summaryTable = new ReportTable(getSize(), FontStyle.BASE);    
    summaryTable.addColumn("FECHA", "Fecha", new DateFormatter());
    summaryTable.addGap();
    summaryTable.addColumn("ALBARANES", "Albaranes", countFormat);
    summaryTable.addGap();
    summaryTable.addColumn("BULTOS", "Bultos", countFormat);
    summaryTable.expandColumn(-1);
    columns = summaryTable.getColumns();
    summaryTable.layoutColumns();
    Rectangle cellRect = summaryTable.getColumnBounds("BULTOS");
    // The table width ends at the right edge of BULTOS. createColumnTable uses that width to space
    // three copies across the page.
    summaryTable.getBounds().width = cellRect.x + cellRect.width;
    summaryTable.addColumn("TOTAL", -1, Alignment.RIGHT);
    summaryTable.addGap();
    summaryTable.moveColumn(0, summaryTable.getColumnBounds("ALBARANES").x);
  }

  private ReportTable createColumnTable(ReportTable referenceTable, int colIndex)
  {
    if (!assertionsOff && colIndex >= 3)
      throw new AssertionError();
    Dimension pageSize = getSize();
    int tableWidth = summaryTable.getBounds().width;
    // For example, page width 600 and table width 180 give a gap of (600-540)/2 = 30. The tables
    // then start at x 0, 210 and 420.
    int horizontalMargin = (pageSize.width - tableWidth * 3) / 2;
    ReportTable newTable = new ReportTable(summaryTable);
    newTable.getBounds().x = colIndex * (tableWidth + horizontalMargin);
    // Rows are skipped until the new table is level with the text block, so data starts below the
    // header.
    if (referenceTable != null)
      while (newTable.getPosition() < referenceTable.getPosition())
        newTable.nextRow();
    newTable.setColumns(columns);
    return newTable;
  }

  private ReportTable fillTextRows(PageBox page)
  {
    if (groupHeader.isEmpty())
      return null;
    ReportTable textRowTable = new ReportTable(textTable);
    page.addTable(textRowTable);
    while (!groupHeader.isEmpty())
      {
        textRowTable.setValue("TEXTO", (Object) groupHeader.nextLine());
        textRowTable.nextRow();
      }
    return textRowTable;
  }

  private void writeTotals(ReportTable table)
  {
    // The totals need two free rows, one blank and one for totals. With fewer, they move to a
    // later column or page.
    if (albaranCount == null || table.getRemainingRows() < 2)
      return;
    table.nextRow();
    table.setValue("TOTAL", (Object) "Total:");
    table.setValue("ALBARANES", albaranCount);
    table.setValue("BULTOS", bultoCount);
    bultoCount = null;
    albaranCount = null;
    table.markTotals("ALBARANES", "BULTOS");
  }


  @Override
  public PageBox pageAt(int pageNumber)
  {
    PageBox page = toPageBox();
    boolean hasContent = false;
    ReportTable textRowTable = fillTextRows(page);
    int previousRowCount;
    for (int colIndex = 0; colIndex < 3; colIndex++)
      {
        ReportTable columnTable = createColumnTable(textRowTable, colIndex);
        previousRowCount = columnTable.getRemainingRows();
        // A column fills until the query ends or the column is full.
        while (query.hasNext() && columnTable.getRemainingRows() > 0)
          {
            ReportBase.fillRow(query, columns, columnTable);
            albaranCount = albaranCount + query.getInt("ALBARANES");
            bultoCount = bultoCount + query.getInt("BULTOS");
            query.next();
          }
        // Rows left over in a column mean the data has ended, so the totals go right under it.
        if (columnTable.getRemainingRows() > 0)
          writeTotals(columnTable);
        // An unchanged row count means nothing was written, so this column and the later ones are
        // dropped. After the totals are out, the next page is empty and pageAt returns null.
        if (columnTable.getRemainingRows() == previousRowCount)
          break;
        page.addTable(columnTable);
        hasContent = true;
      }
    return hasContent ? page : null;
  }
}
