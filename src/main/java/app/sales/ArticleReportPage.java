/*
 * Lays out the printed article listing one page at a time. The constructor reads the page flags,
 * builds a ReportTable template with a row line, an optional detail line, a family heading line
 * and a text line, queues the filter info lines and runs the query. pageAt copies the template and
 * fills it with any remaining info lines and the headers, then lines left over from the last row,
 * then rows until the page is full. The query cursor, lastFamily, the info lines and the pending
 * lists carry over between calls, so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.ObjectEquality;
import lib.util.XMap;

class ArticleReportPage extends PageSource {
  private SQLQuery query;
  private ReportTable table;
	private boolean pageBreaks;
  private boolean includeVat;
  private String lastFamily;
  private String valuationType;
  /**
   * Unlike rowColumns, also holds PRECIO when a valuation is chosen; it drives printHeaders.
   */
  private ArrayList headerColumns;
  private ArrayList rowColumns;
  private AddressLines infoText = new AddressLines();
  /**
   * Null when the option is off; otherwise holds wrapped lines not yet printed.
   */
  private LinkedList descriptionLines;
  private LinkedList notesLines;
  final ArticleReport report;

  ArticleReportPage(ArticleReport art, Rectangle rectangle, XMap filterMap) {
    super(rectangle);
    this.report = art;
    pageBreaks = filterMap.getBoolean("PAGINA");
    valuationType = filterMap.getString("VALORAR");
    includeVat = filterMap.getBoolean("IVAINCL");
    buildColumns(filterMap);
    loadInfoLines(filterMap);
    query = art.buildQuery(filterMap);
  }
  
  private void buildColumns(XMap filterMap) {
    ReportTable layout = table = new ReportTable(getArea(), FontStyle.BASE);
    layout.addColumn("CODIGO", FontStyle.DETAIL, "Artículo", new TextFormat(15));
    layout.addGap();
    layout.addColumn("NOMBRE", "Nombre", -1);
    layout.addGap();
    layout.addColumn("IVA.PORCENT", "% IVA", new AmountFormatter(4, 2));
    layout.addGap();
    layout.addColumn("MEDIDA", FontStyle.DETAIL, "U.", new TextFormat(report.typeCache.getMeasureWeight()));
    layout.addGap();
    layout.addColumn("A.UVFECHA", "Ult. venta", new DateFormatter());
    layout.addGap();
    layout.addColumn("A.UCFECHA", "Ult. compra", new DateFormatter());
    layout.addGap();
    layout.addColumn("A.STOCKUNI", "Stock", ScaledNumberField.newScaledField(7, report.typeCache));
    // Taken before PRECIO is added, so the copy loop in pageAt fills only columns read straight
    // from the query.
    rowColumns = layout.getColumnNames();
    if (valuationType != null) {
      layout.addGap();
      layout.addColumn("PRECIO", report.valuationLabel(valuationType), new AmountFormatter(6));
    }
    headerColumns = layout.getColumnNames();
    layout.newLine();
    if (filterMap.getBoolean("DESCRIP") || filterMap.getBoolean("OBSERV")) {
      // The detail line starts under the name column, so descriptions and notes print beneath the
      // article name.
      layout.skipTo(layout.getColumn("NOMBRE").x);
      layout.addColumn("OBSERV", FontStyle.DETAIL);
      layout.newLine();
      if (filterMap.getBoolean("DESCRIP"))
        descriptionLines = new LinkedList();
      if (filterMap.getBoolean("OBSERV"))
        notesLines = new LinkedList();
    }
    // The family heading starts at an offset equal to the code column's width.
    layout.skipTo(layout.getColumn("CODIGO").width);
    layout.addGap();
    layout.addColumn("FAMILIA", FontStyle.HEADING, -1);
    layout.newLine();
    layout.addColumn("TEXTO", FontStyle.DETAIL);
    layout.newLine();
  }

  private void loadInfoLines(XMap filterMap) {
    infoText.addLine("Proveedor", filterMap.get("PROVEEDOR"), filterMap.get("PRO_NOM"));
    infoText.addLine("No vendido desde", filterMap.get("UVFECHA"));
    infoText.addLine("No comprado desde", filterMap.get("UCFECHA"));
    infoText.finish();
  }

  /**
   * Info lines are taken from a shared queue, so they print only until used up; later pages get
   * only the headers.
   */
  private void addAddressLines(ReportTable layout) {
    while (!infoText.isDone()) {
      layout.setValue("TEXTO", (Object) infoText.nextLine());
      layout.nextLine();
    }
    layout.printHeaders(headerColumns);
  }

  // prints pending description or notes lines while the page has room
  private void addPendingList(ReportTable layout, LinkedList list) {
    if (list == null || list.isEmpty() || layout.remainingLines() == 0)
      return;
    // An "Observaciones:" heading separates notes from the description only when both are on; it
    // needs two lines (heading plus one note), otherwise the rest of the page is skipped and the
    // notes wait for the next page.
    if (descriptionLines != null && list == notesLines) {
      if (layout.remainingLines() < 2) {
        layout.skipRest();
        return;
      }
      layout.setValue("OBSERV", (Object) "Observaciones:");
      layout.nextLine();
    }
    while (!list.isEmpty() && layout.remainingLines() > 0) {
      layout.setValue("OBSERV", list.removeFirst());
      layout.nextLine();
    }
  }

  private void addPendingLists(ReportTable layout) {
    addPendingList(layout, descriptionLines);
    addPendingList(layout, notesLines);
  }

  @Override
  public PageBox pageAt(int page) {
    PageBox box = toPageBox();
    ReportTable layout = new ReportTable(table);
    addAddressLines(layout);
    box.addTable(layout);
    // Lines free after headers; used to tell whether anything has been printed on this page yet.
    int i = layout.remainingLines();
    addPendingLists(layout);
    while (query.hasNext() && layout.remainingLines() > 0) {
      if (!ObjectEquality.isEqual(lastFamily, query.get("FAMILIA"))) {
        // a new family starts on the next page if little room is left or page breaks per family are on
        int j = layout.remainingLines();
        // A new family needs a blank line, its heading, another line and a row, so fewer than four
        // free lines moves it to the next page.
        if (j < 4)
          break;
        // j < i means this page already has content, so with page breaks on the family starts on a
        // fresh page; a family at the top of a page never breaks, which avoids empty pages.
        if (j < i && pageBreaks)
          break;
        lastFamily = query.getString("FAMILIA");
        layout.nextLine();
        layout.setValue("FAMILIA", (Object) ("Familia:  " + lastFamily + "  :  " + query.get("F.NOMBRE")));
        layout.nextLine();
        layout.nextLine();
      }
      String s;
      for (Iterator iterator = rowColumns.iterator(); iterator.hasNext(); layout.setValue(s, query.get(s)))
        s = (String) iterator.next();

      if (valuationType != null)
        layout.setValue("PRECIO", report.valueOf(query, valuationType, includeVat));
      layout.printRow();
      // Lines left over from the previous row were printed at the top of this page, so they are
      // replaced here by the current row's text, which may wrap onto later pages.
      if (descriptionLines != null)
        descriptionLines = layout.wrapText("OBSERV", query.getString("DESCRIP"));
      if (notesLines != null)
        notesLines = layout.wrapText("OBSERV", query.getString("OBSERV"));
      addPendingLists(layout);
      // The cursor moves only after a row is printed, so a break above leaves the current row for
      // the next page.
      query.next();
    }
    // Returns null when nothing was printed after the headers, e.g. i = 50 and still 50 free
    // lines, which ends the report.
    return layout.remainingLines() >= i ? null : box;
  }
}
