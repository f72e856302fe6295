/*
 * Lays out the printed pages of the pending notes listing. The constructor builds a column
 * template and runs the query from the report. Each pageAt call copies that template and fills it
 * from the shared query cursor, while pendingTotal keeps a running sum across pages. When the
 * cursor runs out, a "Total:" row with the accumulated amount goes on that same page. Pages must
 * be requested in order, because the cursor position and the running sum carry over between calls.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class PendingNotesPage extends PageSource {
  /**
   * Cursor shared by every pageAt call; each printed row advances it, so the next page resumes
   * where the previous one stopped.
   */
  private SQLQuery query;
  private ReportTable table;
  /**
   * Sum of the pending amount of every note printed so far, across all pages.
   */
  private BigDecimal pendingTotal = Numbers.ZERO;

  final PendingNotesReport report;

  PendingNotesPage(PendingNotesReport report, Rectangle rectangle, Connection connection, 
      FieldMap params) {
    super(rectangle);
    this.report = report;
    buildTable();
    query = report.buildPendingQuery(connection, params);
  }

  private void buildTable() {
    // Creamos una tabla con la definición de las columnas:
    ReportTable table = this.table = new ReportTable(bounds(), FontStyle.DEFAULT);
    table.addColumn("CAJA", "Caja", "123.12");
    table.addGap();
    table.addColumn("NOTA", "Nota", new IntegerFormat(6));
    table.addGap();
    table.addColumn("FECHA", "Fecha", new DateFormatter());
    table.addGap();
    table.addColumn("CLIENTE", "", new IntegerFormat(report.session.getClientCodeDigits()));
    table.addGap();
    table.addColumn("NOMBRE", "Cliente");
    table.addGap();
    table.addColumn("IMPORTE", "Total", new AmountFormatter(7, 2));
    table.addGap();
    table.addColumn("ENTREGADO", "Entregado", new AmountFormatter(7, 2));
    table.addGap();
    table.addColumn("PENDIENTE", "Pendiente", new AmountFormatter(8, 2));
    // The columns are taken out so TOTAL can be inserted ahead of them. TOTAL spans from x 0 to
    // the right edge of ENTREGADO, so the right-aligned "Total:" label ends where the delivered
    // column ends, just left of the pending total.
    ArrayList list = table.getColumns();
    table.clearColumns();
    Rectangle deliveredBounds = table.columnBounds("ENTREGADO");
    table.addColumn("TOTAL", 0, deliveredBounds.x + deliveredBounds.width,
      Alignment.RIGHT);
    table.addColumns(list);
  }

  @Override
  public PageBox pageAt(int pageIndex) throws SQLException {
    PageBox page = toPageBox();
    ReportTable rowTable = new ReportTable(table);
    // Compared at the end to detect a page that received no rows.
    int rowsBefore = rowTable.remainingRows();
    page.add(rowTable);
    // Rows stop while one row is still free. When hasNext2 is false, a record is written only if
    // at least three rows remain, which fits the record, the blank line and the total row that
    // follow the last one.
    while (rowTable.remainingRows() > 1 && query.hasNext() && (query.hasNext2() || rowTable.remainingRows() >= 3)) {
      BigDecimal total = query.getBigDecimal("TOTAL");
      // Consultamos la cantidad entregada de cada nota y sumamos los totales:
      BigDecimal delivered = query.getBigDecimal("ENTREGADO");
      // A null ENTREGADO means nothing was delivered, so the whole total is pending; for example,
      // total 120.00 and delivered 45.50 give 74.50.
      BigDecimal pending = total;
      if (delivered != null)
        pending = total.subtract(delivered);
      pendingTotal = pendingTotal.add(pending);
      // Warehouse and register share one cell, joined by a dot, e.g. warehouse 3 and register 2
      // print as "3.2".
      rowTable.set("CAJA", (Object) (query.get("ALMACEN") + "." + query.get("CAJA")));
      rowTable.set("NOTA", query.get("NUMERO"));
      rowTable.set("FECHA", query.get("FECHA"));
      rowTable.set("CLIENTE", query.get("CLIENTE"));
      rowTable.set("NOMBRE", query.get("C.NOMBREF"));
      rowTable.set("IMPORTE", total);
      rowTable.set("ENTREGADO", delivered);
      rowTable.set("PENDIENTE", pending);
      rowTable.endRowUnderlined("CAJA", "PENDIENTE");
      query.next();
      // Once the record just printed was the last one, the grand total row is added right below
      // it.
      if (!query.hasNext()) {
        rowTable.newLine();
        rowTable.set("TOTAL", (Object) "Total:");
        rowTable.set("PENDIENTE", pendingTotal);
        rowTable.endRowUnderlined("PENDIENTE", "PENDIENTE");
      }
    }
    // Null tells the caller there are no more pages.
    return rowsBefore == rowTable.remainingRows() ? null : page;
  }
}
