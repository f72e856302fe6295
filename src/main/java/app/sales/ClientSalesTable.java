/*
 * Lays out the monthly sales per client as paged table output. Each client takes a value line and
 * a line of monthly shares of its current-year total, and a grand total with the same two lines
 * closes the report. pageAt runs once per page, reusing the query cursor and the running sums in
 * totals, total and totalPreviousYear across calls, so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import lib.util.XDate;

class ClientSalesTable extends PageSource {

  private SQLQuery rows;
  private ReportTable table;
  private ArrayList rowIndex;
  private AddressLines textLines = new AddressLines();
  /**
   * Per-period sums indexed by the MES suffix: 0 for the previous year, 1 to 12 for the months, 13
   * for the current year.
   */
  private BigDecimal[] totals = new BigDecimal[14];
  private BigDecimal total = Numbers.ZERO, totalPreviousYear = Numbers.ZERO;
  final MonthlySalesByClientReport report;

  ClientSalesTable(MonthlySalesByClientReport report, Rectangle itemRect,
      Connection conn, FieldMap p) {
    super(itemRect);
    this.report = report;
    Arrays.fill(totals, Numbers.ZERO);
    buildHeader(p);
    buildTextLines(p);
    rows = report.runQuery(conn, p);
  }

  private void buildHeader(FieldMap params) {
    int year = params.getInt("ANYO");
    AmountFormatter nf = new AmountFormatter(9, 2),
      yf = new AmountFormatter(10, 2);
    table = new ReportTable(getSize(), FontStyle.NORMAL);
    table.addColumn("CODIGO", "Cliente", new IntegerFormat(report.context.getClientCodeLength()));
    table.addSeparator();
    table.addColumn("NOMBRE", "Nombre", -1);
    for (int i = 1; i <= 12; i++) {
      table.addGap(4);
      table.addColumn("MES" + i, XDate.getMes(i - 1), nf);
    }
    table.addGap(4);
    table.addColumn("MES13", Integer.toString(year), yf);
    table.addGap(4);
    table.addColumn("MES0", Integer.toString(year - 1), yf);
    rowIndex = table.getRows();
    table.newLine();
    table.addColumn("TEXTO", FontStyle.NOTE);
    table.newLine();
    Rectangle r = table.getBounds("NOMBRE");
    // The label column runs from the left edge to the end of the name column and is right-aligned,
    // so titles end just before the month values.
    table.addColumn("TITULO", 0, r.x + r.width, Alignment.RIGHT);
  }

  private void buildTextLines(FieldMap params) {
    textLines.addFilter("Cliente", params.get("CLIENTE"), params.get("CLI_NOM"));
    if (params.getBoolean("IMPBRUTOS")) {
      textLines.addLine("", "Importes brutos");
    }
    textLines.addTypeFilter(report.clientTypes, "clientes");
    textLines.finish();
  }

  private void writeHeader(ReportTable table) {
    while (!textLines.isExhausted()) {
      table.setValue("TEXTO", (Object) textLines.nextLine());
      table.writeRow();
    }
    table.addRows(rowIndex);
  }

  private void putField(final ReportTable table, String id) {
    table.setValue(id, rows.get(id));
  }

  /**
   * Shares are taken against the client's own current-year figure MES13.
   */
  private void putPercent(final ReportTable table, String id) {
    putShare(table, id, rows.getBigDecimal(id), rows.getBigDecimal("MES13"));
  }

  /**
   * Writes n1 as a percentage of n2, rounded half up to two decimals; for example, 250 of 1000
   * gives 25.00. A zero on either side gives zero instead of dividing.
   */
  private void putShare(final ReportTable table, String id, BigDecimal n1,
      BigDecimal n2) {
    if (n1.signum() == 0 || n2.signum() == 0) {
      table.setValue(id, Numbers.ZERO);
      return;
    }
    table.setValue(id, n1.multiply(Numbers.HUNDRED).divide(n2, 2, RoundingMode.HALF_UP));
  }

  private void writeClientRow(final ReportTable table) {
    putField(table, "CODIGO");
    putField(table, "NOMBRE");
    for (int i = 0; i <= 13; i++) {
      String mes = "MES" + i;
      putField(table, mes);
      totals[i] = totals[i].add(rows.getBigDecimal(mes));
    }
    table.writeRow();
    // total and totalPreviousYear feed the year columns of the grand-total line.
    total = total.add(rows.getBigDecimal("MES13"));
    totalPreviousYear = totalPreviousYear.add(rows.getBigDecimal("MES0"));
    table.setValue("TITULO", (Object) "% sobre total anual:");
    for (int i = 1; i <= 12; i++) {
      putPercent(table, "MES" + i);
    }
    table.writeUnderlinedRow();
  }

  private void writeTotalRow(final ReportTable table) {
    table.setValue("TITULO", (Object) "Total general:");
    for (int i = 1; i <= 12; i++) {
      table.setValue("MES" + i, totals[i]);
    }
    table.setValue("MES13", total);
    table.setValue("MES0", totalPreviousYear);
    table.writeRow();
    table.setValue("TITULO", (Object) "% sobre total anual:");
    for (int i = 1; i <= 12; i++) {
      putShare(table, "MES" + i, totals[i], total);
    }
    table.writeUnderlinedRow("MES1", "MES0");
    // marks the totals as written
    total = null;
  }

  @Override
  public PageBox pageAt(int pageIndex) {
    PageBox page = toPageBox();
    ReportTable t = new ReportTable(table);
    writeHeader(t);
    int y = t.getRemainingLines();
    page.addTable(t);
    // Each client needs two lines, so the loop stops when one or fewer remain.
    while (rows.hasNext() && t.getRemainingLines() > 1) {
      writeClientRow(t);
      rows.next();
    }
    // total is null once writeTotalRow has run, so the grand total is written only once.
    if (!rows.hasNext() && t.getRemainingLines() > 1 && total != null) {
      writeTotalRow(t);
    }
    // Returns null when no line was used after the headings.
    return t.getRemainingLines() < y ? page : null;
  }

}
