/*
 * Lays out the per-article monthly sales report as pages of a table, optionally grouped by client.
 * pageAt is called once per page. It copies the prepared table template and writes the filter
 * text, the client line and the column headings. It then writes one block per article while enough
 * lines remain, closing each client and the whole report with total rows. The query cursor, the
 * current client and the running sums in unitTotals and amountTotals carry state from one pageAt
 * call to the next, so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import lib.util.XDate;

class ArticleSalesTable extends PageSource {

  private SQLQuery rows;
  private ReportTable table;
  private ArrayList rowIndex;
  private AddressLines textLines = new AddressLines();
  private boolean clients, units, totals, price, end;
  /**
   * Lines one article block needs: the article line plus one line per enabled measure. For
   * example, units and amount together give 3.
   */
  private int columnCount = 1;
  private Integer client;
  private String clientName;
  /**
   * Running per-period sums indexed by the MES suffix (0 previous year, 1..12 months, 13 current
   * year); unitTotals holds units, amountTotals amounts.
   */
  private BigDecimal[] unitTotals = new BigDecimal[14],
                       amountTotals = new BigDecimal[14];
  final MonthlySalesReport report;

  ArticleSalesTable(MonthlySalesReport report, Rectangle itemRect,
      Connection conn, FieldMap p) {
    super(itemRect);
    this.report = report;
    Arrays.fill(unitTotals, Numbers.ZERO);
    Arrays.fill(amountTotals, Numbers.ZERO);
    clients = p.getBoolean("CLIENTES");
    units = p.getBoolean("UNIDADES");
    totals = p.getBoolean("IMPORTE");
    price = p.getBoolean("PRECIO");
    if (units) {
      columnCount++;
    }
    if (totals) {
      columnCount++;
    }
    if (price) {
      columnCount++;
    }
    buildHeader(p);
    buildTextLines(p);
    rows = report.runQuery(conn, p);
  }

  private void buildHeader(FieldMap params) {
    TextFormat fmt = new TextFormat("Precio Medio:");
    AmountFormatter nf = new AmountFormatter(7),
      yf = new AmountFormatter(8);
    table = new ReportTable(getSize(), FontStyle.SMALL);
    table.addGap(-1);
    table.addColumn("TITULO", FontStyle.NORMAL, fmt, Alignment.RIGHT);
    for (int i = 1; i <= 12; i++) {
      table.addGap(4);
      table.addColumn("MES" + i, XDate.getMes(i - 1), nf);
    }
    table.addSeparator();
    table.addColumn("MES13", params.get("ANYO").toString(), yf);
    table.addSeparator();
    table.addColumn("MES0", Integer.toString(params.getInt("ANYO") - 1), yf);
    table.addGap(-1);
    // rowIndex captures the table rows defined up to here, and writeClientHeader adds them back on
    // every page.
    rowIndex = table.getRows();
    table.newLine();
    if (clients) {
      table.addGap(table.getBounds("MES1").x);
      table.addColumn("CLIENTE", FontStyle.GROUP_HEADER);
      table.newLine();
    }
    table.addGap(table.getBounds("MES1").x);
    table.addColumn("ARTICULO", FontStyle.ITEM_HEADER);
    table.newLine();
    table.addGap(table.getBounds("TITULO").x);
    table.addColumn("TEXTO", FontStyle.NOTE);
    table.newLine();
  }

  private void buildTextLines(FieldMap params) {
    textLines.addFilter("Cliente", params.get("CLIENTE"), params.get("CLI_NOM"));
    textLines.addFilter("Artículo", params.get("ARTICULO"), params.get("ART_NOM"));
    textLines.addFilter("Familia", params.get("FAMILIA"), params.get("FAM_NOM"));
    if (params.getBoolean("IMPBRUTOS")) {
      textLines.addLine("", "Importes brutos");
    }
    textLines.addTypeFilter(report.clientTypes, "clientes");
    textLines.addTypeFilter(report.articleTypes, "artículos");
    textLines.finish();
  }

  /**
   * Filter lines are written only until the text source is exhausted, so they appear on the first
   * page only. In client mode a null client means the previous one was closed: the next row's
   * client becomes current and both running sums restart at zero. A continuing client just repeats
   * its line at the top of the new page.
   */
  private void writeClientHeader(final ReportTable table) {
    while (!textLines.isExhausted()) {
      table.setValue("TEXTO", (Object) textLines.nextLine());
      table.writeRow();
    }
    if (clients) {
      if (client == null && rows.hasNext()) {
        client = rows.getInteger("CLIENTE");
        clientName = rows.getString("NOMBRE");
        Arrays.fill(unitTotals, Numbers.ZERO);
        Arrays.fill(amountTotals, Numbers.ZERO);
      }
      table.setValue("CLIENTE", (Object) (client + " : " + clientName));
      table.writeRow();
    }
    table.addRows(rowIndex);
  }

  private void writeTotals(final ReportTable table, String title,
      BigDecimal[] values) {
    table.setValue("TITULO", (Object) title);
    for (int i = 0; i < values.length; i++) {
      table.setValue("MES" + i, values[i]);
    }
    table.writeUnderlinedRow("MES1", "MES0");
  }

  /**
   * Writes one measure line for the current row, reading suffixes 0 to 13 under idPrefix, and adds
   * each value into the matching slot of values.
   */
  private void accumulateRow(ReportTable table, String title,
      String idPrefix, BigDecimal[] values) {
    table.setValue("TITULO", (Object) title);
    for (int i = 0; i < 14; i++) {
      BigDecimal amount = rows.getBigDecimal(idPrefix + i);
      table.setValue("MES" + i, amount);
      values[i] = values[i].add(amount);
    }
    table.writeUnderlinedRow("MES1", "MES0");
  }

  /**
   * Closes a client or the whole report with one total row per enabled measure; for price, it
   * divides the period amount sum by the unit sum. Clearing client makes the next page start the
   * following client. Without clients, end stops the grand total from being written twice.
   */
  private void writeTotal(final ReportTable table) {
    if (clients) {
      if (client == null) {
        return;
      }
      client = null;
      table.setValue("ARTICULO", (Object) "Total Cliente");
    } else {
      if (end) {
        return;
      }
      table.setValue("ARTICULO", (Object) "Total General");
    }
    table.writeRow();
    if (units) {
      writeTotals(table, "Unidades:", unitTotals);
    }
    if (totals) {
      writeTotals(table, "Importe:", amountTotals);
    }
    if (price) {
      table.setValue("TITULO", (Object) "Precio Medio:");
      int decimals = report.context.getScaleSale();
      for (int i = 0; i < unitTotals.length; i++) {
        table.setValue("MES" + i, report.safeDivide(amountTotals[i], unitTotals[i],
            decimals));
      }
      table.writeUnderlinedRow("MES1", "MES0");
    }
  }

  private void writeDetailRow(final ReportTable table) {
    table.setValue("ARTICULO", (Object) (rows.get("ARTICULO") + " : " + rows.get("DESCRIP")));
    table.writeRow();
    if (units) {
      accumulateRow(table, "Unidades:", "UNI", unitTotals);
    }
    if (totals) {
      accumulateRow(table, "Importe:", "IMP", amountTotals);
    }
    if (price) {
      table.setValue("TITULO", (Object) "Precio Medio:");
      int decimals = rows.getInt("ESCALAV");
      // Sums not already added by accumulateRow are added here, so the averages in writeTotal have
      // both amounts and units even when only price is shown.
      for (int i = 0; i < unitTotals.length; i++) {
        BigDecimal n1 = rows.getBigDecimal("IMP" + i),
                  n2 = rows.getBigDecimal("UNI" + i);
        if (!totals) {
          amountTotals[i] = amountTotals[i].add(n1);
        }
        if (!units) {
          unitTotals[i] = unitTotals[i].add(n2);
        }
        table.setValue("MES" + i, report.safeDivide(n1, n2,
            decimals));
      }
      table.writeUnderlinedRow("MES1", "MES0");
    }
  }

  @Override
  public PageBox pageAt(int pageIndex) {
    PageBox page = toPageBox();
    ReportTable t = new ReportTable(table);
    writeClientHeader(t);
    int y = t.getRemainingLines();
    page.addTable(t);
    // The loop stops as soon as a full article block would not fit, leaving that row for the next
    // page.
    while (rows.hasNext() && t.getRemainingLines() >= columnCount) {
      // a new client closes the current one with its totals
      if (clients && !client.equals(rows.get("CLIENTE"))) {
        writeTotal(t);
        break;
      }
      writeDetailRow(t);
      rows.next();
    }
    // The final total needs as many free lines as a block; otherwise it waits for a later page.
    if (!rows.hasNext() && t.getRemainingLines() >= columnCount) {
      writeTotal(t);
      end = true;
    }
    // Returns null when no line was used after the headings.
    return t.getRemainingLines() < y ? page : null;
  }

}
