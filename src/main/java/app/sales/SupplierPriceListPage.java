/*
 * Paginates supplier prices from SupplierPriceReport's query, one supplier per page. Each pageAt
 * call opens with that supplier's heading and column titles, then prints rows until the supplier
 * changes, the page fills or the rows run out. The query cursor is shared across calls, so pages
 * must be requested in order; the index is not used.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class SupplierPriceListPage extends PageSource {
  private SQLQuery query;
  private ReportTable table;
  private ArrayList columnNames;

  /**
   * The supplier whose heading opened the current page.
   */
  private Integer currentSupplier;

  final SupplierPriceReport owner;

  SupplierPriceListPage(SupplierPriceReport report,
      Rectangle clip, Connection con, FieldMap params) {
    super(clip);
    owner = report;

    buildColumns();
    query = report.buildQuery(con, params);
  }

  private void buildColumns() {
    table = new ReportTable(getSize(), FontStyle.SMALL);
    table.addColumn("ARTICULO", FontStyle.CODE,
        "Artículo", new TextFormat(15));
    table.addSeparator();
    table.addColumn("NOMBRE", "Descripción");
    table.addSeparator();
    table.addColumn("PRECIO", "Precio", new AmountFormatter(8));
    table.addSeparator();
    table.addColumn("DESCUENTO", "% Dto.", new AmountFormatter(5, 2));
    table.addSeparator();
    table.addColumn("NETO", "Neto", new AmountFormatter(9, 2));
    table.addSeparator();
    table.addColumn("FECHA", "Ult. fecha", new DateFormatter(true));
    table.addSeparator();
    table.addColumn("REFERENCIA", FontStyle.CODE, "Referencia", new TextFormat(15));
    columnNames = table.getColumnNames();

    table.addSeparator();
    table.addLine("RESALTADO", FontStyle.HEADING);
    table.addSeparator();
  }

  @Override
  public PageBox pageAt(int index) {
    PageBox page = toPageBox();
    ReportTable pageTable = new ReportTable(table);
    page.addTable(pageTable);

    // findAll stays true until a row is printed. That lets the first row skip the supplier check
    // and also marks an empty page. newPage makes only the first row write the heading.
    boolean findAll = true;
    boolean newPage = true;

    // Each page holds the prices of a single supplier
    while (query.hasNext() && pageTable.rowCount() > 0) {
      Integer supplier = (Integer) query.get("PROVEEDOR");
      // Example: supplier 1 with three rows and supplier 2 with two rows give page 0 for supplier
      // 1, which stops at supplier 2's first row without consuming it, and page 1 for supplier 2.
      if (!findAll && currentSupplier != null
          && !currentSupplier.equals(supplier)) {
        break;
      }

      if (newPage) {
        newPage = false;
        currentSupplier = supplier;
        pageTable.addValue("RESALTADO", "Proveedor:    "
            + supplier + "    " + (String) query.get("P.NOMBREF"));
        pageTable.endLine();
        pageTable.endLine();
        pageTable.addColumns(columnNames);
      }

      BigDecimal price = query.getBigDecimal("PRECIO");
      BigDecimal discount = query.getBigDecimal("DESCUENTO");

      pageTable.addValue("ARTICULO", query.get("ARTICULO"));
      pageTable.addValue("NOMBRE", query.get("A.NOMBRE"));
      pageTable.addValue("PRECIO", price);
      pageTable.addValue("DESCUENTO", discount);
      pageTable.addValue("NETO", ArticlePricing.applyDiscount(price, discount));
      pageTable.addValue("FECHA", query.get("FECHA"));
      pageTable.addValue("REFERENCIA", query.get("REFERENCIA"));
      pageTable.addSubtotal("ARTICULO", "REFERENCIA");

      findAll = false;
      query.next();
    }

    // Returns null when no row was printed.
    return findAll ? null : page;
  }
}
