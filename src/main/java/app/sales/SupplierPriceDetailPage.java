/*
 * Lays out pages of a supplier and article listing for InventoryBySupplierReport, reading rows
 * from a query that the report builds. The constructor fixes the column template and the filter
 * description lines. Each pageAt call copies the template, writes any pending filter lines and the
 * headings, then consumes rows while room remains. It prints a heading when the supplier changes
 * and a subtotal when an article group or a supplier ends. Running sums are fields that carry over
 * between calls, so pages must be requested in order; the index argument is not used.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class SupplierPriceDetailPage extends PageSource {
  private SQLQuery query;
  private ReportTable table;

  /**
   * Set from VALORAR. When true, it adds the price and amount columns and makes every subtotal
   * include IMPORTE.
   */
  private boolean priced;
  /**
   * columns lists every data column of a full row. detailColumns drops the code and name and is
   * used for later rows of a grouped article.
   */
  private ArrayList columns;
  private ArrayList detailColumns;

  /**
   * Filter description lines. fillRows drains them completely, so they never repeat on later
   * pages.
   */
  private AddressLines filters = new AddressLines();

  /**
   * The supplier whose heading is printed and whose total is still pending, or null.
   */
  private Integer supplierId;

  /**
   * The article whose following rows are grouped under one subtotal, or null when the current row
   * stands alone.
   */
  private String articleId;
  private BigDecimal articleUnits = Numbers.ZERO;
  private BigDecimal articleAmount = Numbers.ZERO;

  private BigDecimal supplierUnits = Numbers.ZERO;
  private BigDecimal supplierAmount = Numbers.ZERO;

  /**
   * totalUnits is set to null once the grand total is printed, which stops closeTotal from
   * printing it a second time.
   */
  private BigDecimal totalUnits = Numbers.ZERO;
  private BigDecimal totalAmount = Numbers.ZERO;

  final InventoryBySupplierReport owner;

  SupplierPriceDetailPage(InventoryBySupplierReport report,
      Rectangle bounds, Connection con, FieldMap params) {
    super(bounds);
    owner = report;

    priced = params.getFlag("VALORAR");

    buildColumns(params);
    buildFilters(params);

    query = report.buildSeriesQuery(con, params);
  }

  private void buildColumns(FieldMap params) {
    TextFormat codesFormat = new TextFormat(15);

    FontStyle headerFont = priced ? FontStyle.SMALL : FontStyle.NORMAL;
    table = new ReportTable(getSize(), headerFont);
    table.addColumn("ARTICULO", "Código", codesFormat);
    table.newLine();
    table.addColumn("ART_NOM", "Artículo");
    // The series column is added only when ARTSERIES is set.
    if (params.getFlag("ARTSERIES")) {
      table.newLine();
      table.addColumn("SERIE", "Serie", codesFormat);
    }

    table.newLine();
    table.addColumn("CAJAS", "Cajas", new IntegerFormat(7));
    table.newLine();
    table.addColumn("UNIDADES", "Unidades", ScaledNumberField.
        newScaledField(7, owner.dataSource));

    if (priced) {
      table.newLine();
      table.addColumn("PRECIO", "Precio coste", new AmountFormatter(6));
      table.newLine();
      table.addColumn("IMPORTE", "Importe", new AmountFormatter(10, 2));
    }

    // The names are captured before the separator and line definitions are added, so columns holds
    // only data columns.
    columns = table.getColumnNames();

    table.addSeparator();
    detailColumns = new ArrayList(columns);
    detailColumns.remove("ARTICULO");
    detailColumns.remove("ART_NOM");

    table.addGroup(table.findColumn("ART_NOM").x);
    table.addLine("PROVEEDOR", FontStyle.HEADING);

    table.addSeparator();
    table.addLine("TEXTO", FontStyle.NOTE);
    table.addSeparator();

    table.addAligned("TOTAL", -1, Alignment.RIGHT);
    table.newLine();
    table.addCellAt(0, table.findColumn("UNIDADES").x);
  }

  private void buildFilters(FieldMap params) {
    filters.addRange("Artículo", params.getValue("ARTINI"),
        params.getValue("ARTFIN"));
    filters.addPair("Familia", params.getValue("FAMILIA"),
        params.getValue("FAM_NOM"));
    filters.addFilter(owner.filter, "artículos");

    filters.build();
  }

  /**
   * Filter lines are written without checking for room, and the column headings always follow
   * them.
   */
  private void fillRows(ReportTable table) {
    while (!filters.isDone()) {
      table.addValue("TEXTO", filters.next());
      table.endLine();
    }

    table.addColumns(columns);
  }

  /**
   * The cursor already points at the next row to print, so that row is compared with the open
   * group, and a missing row counts as a change. The method returns false only when the subtotal
   * used up the last row of space, which ends the page.
   */
  private boolean closeArticle(ReportTable table) {
    if (articleId == null || table.rowCount() < 1)
      return true;

    Integer nextSupplier = null;
    String nextArticle = null;

    if (query.hasNext()) {
      nextSupplier = query.getInteger("PROVEEDOR");
      nextArticle = query.getString("ARTICULO");
    }

    // The article subtotal is printed once the next row leaves the article
    if (articleId.equals(nextArticle)
        && supplierId.equals(nextSupplier)) {
      return true;
    }

    table.addValue("TOTAL", "Total artículo  " + articleId + ":");
    table.addValue("UNIDADES", articleUnits);
    if (priced) {
      table.addValue("IMPORTE", articleAmount);
      table.addSubtotal("UNIDADES", "IMPORTE");
    } else {
      table.addSubtotal("UNIDADES", "UNIDADES");
    }

    articleUnits = articleAmount = Numbers.ZERO;
    articleId = null;
    return table.rowCount() > 0;
  }

  /**
   * On a supplier change, the previous supplier's total is printed first. If fewer than two rows
   * remain, it returns false and leaves both the heading and the unread row for the next page.
   */
  private boolean openSupplier(ReportTable table) {
    Integer id = query.getInteger("PROVEEDOR");
    if (supplierId != null && supplierId.equals(id))
      return true;

    if (!closeSupplier(table))
      return false;

    if (table.rowCount() < 2)
      return false;

    table.addValue("PROVEEDOR", "Proveedor:  " + id
        + " : " + query.get("PRO_NOM"));
    table.endLine();
    supplierId = id;
    return true;
  }

  /**
   * When there is no room, the sums stay in their fields and false is returned, so the next page
   * retries.
   */
  private boolean closeSupplier(ReportTable table) {
    if (supplierId == null)
      return true;

    if (table.rowCount() < 1)
      return false;

    table.addValue("TOTAL", "Total proveedor  " + supplierId + ":");
    table.addValue("UNIDADES", supplierUnits);
    if (priced) {
      table.addValue("IMPORTE", supplierAmount);
      table.addSubtotal("UNIDADES", "IMPORTE");
    } else {
      table.addSubtotal("UNIDADES", "UNIDADES");
    }

    supplierUnits = supplierAmount = Numbers.ZERO;
    supplierId = null;
    return true;
  }

  /**
   * Needs two rows of room: one blank line and one for the total.
   */
  private void closeTotal(ReportTable table) {
    if (totalUnits == null || table.rowCount() <= 1)
      return;

    table.endLine();
    table.addValue("TOTAL", "Total general:");
    table.addValue("UNIDADES", totalUnits);
    if (priced) {
      table.addValue("IMPORTE", totalAmount);
      table.addSubtotal("UNIDADES", "IMPORTE");
    } else {
      table.addSubtotal("UNIDADES", "UNIDADES");
    }

    totalUnits = null;
  }

  /**
   * Rows without an article add nothing. Amounts are summed only when priced, so otherwise the
   * amount sums stay zero.
   */
  private void accumulate() {
    if (query.get("ARTICULO") == null)
      return;

    BigDecimal units = query.getBigDecimal("UNIDADES");
    BigDecimal amount = query.getBigDecimal("IMPORTE");

    articleUnits = articleUnits.add(units);
    supplierUnits = supplierUnits.add(units);
    totalUnits = totalUnits.add(units);

    if (priced) {
      articleAmount = articleAmount.add(amount);
      supplierAmount = supplierAmount.add(amount);
      totalAmount = totalAmount.add(amount);
    }
  }

  /**
   * A row prints all columns unless it continues an open article group. After advancing, articleId
   * is set only if the new current row has the same article and supplier, so a single-row article
   * gets no subtotal and its units are cleared here instead. Example: rows A, A, B for one
   * supplier print A in full, then A without code and name, then Total artículo A with both rows'
   * units, then B in full.
   */
  private void printRow(ReportTable table) {
    if (articleId == null) {
      ReportBase.fillRow(query, columns, table);
    } else {
      ReportBase.fillRow(query, detailColumns, table);
    }

    Integer id = query.getInteger("PROVEEDOR");
    String code = query.getString("ARTICULO");
    accumulate();

    query.next();
    // Following rows of the same article and supplier are grouped under one subtotal
    if (query.hasNext()) {
      if (articleId == null) {
        if (code.equals(query.get("ARTICULO")) && id.equals(query.get("PROVEEDOR"))) {
          articleId = code;
        } else {
          articleUnits = articleAmount = Numbers.ZERO;
        }
      }
    }
  }

  @Override
  public PageBox pageAt(int index) {
    PageBox page = toPageBox();
    ReportTable pageTable = new ReportTable(table);
    fillRows(pageTable);
    // rows is measured after the headings, so a page that gets no data rows or totals counts as
    // empty.
    int rows = pageTable.rowCount();
    page.addTable(pageTable);

    // Each pass closes a finished article, opens a new supplier if needed, and then prints one
    // row. Either close step can end the page early.
    while (query.hasNext() && pageTable.rowCount() > 0) {
      if (!closeArticle(pageTable) || !openSupplier(pageTable))
        break;

      printRow(pageTable);
    }

    // After the last row, the three levels close from innermost to outermost. Whatever does not
    // fit is retried on the next call, which then adds only headings and these totals.
    if (!query.hasNext()) {
      closeArticle(pageTable);
      closeSupplier(pageTable);
      closeTotal(pageTable);
    }

    // Returns null when nothing was added after the headings.
    return (pageTable.rowCount() < rows ? page : null);
  }
}
