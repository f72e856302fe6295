/*
 * Builds a one-page yearly summary of income, expenses and their difference per month.
 * createPageSource reads every entry dated in the chosen year and keeps a signed credit amount for
 * each one. The amount is added to the income row when the account counts for the income filter,
 * and subtracted into the expense row when it counts for the expense filter. The result row is
 * then income minus expenses. Page turns the three rows into a table with a total line, then draws
 * three bar charts below it on a shared scale.
 */
package app.sales;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import data.jdbc.SQLQuery;
import lib.util.XArray;
import lib.util.XMap;

/**
 * The income and expense page of a year: per month, the income (credit less debit of the income
 * accounts), the expenses (debit less credit of the expense accounts) and the result, with their
 * totals, and a bar chart of each series below, all on one scale. An account counts on a side when
 * one of the codes ticked in its filter starts it (or, with the filter excluding, when none does).
 */
class IncomeExpenseExport extends ExportFormat {

  private static final String[] MONTHS = { "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
      "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre" };

  final IncomeExpenseReport report;

  IncomeExpenseExport(IncomeExpenseReport report) {
    this.report = report;
  }

  @Override
  PageSource createPageSource(Rectangle area, XMap filter) throws SQLException {
    // Row 0 is income, row 1 is expenses and row 2 is the result, with one column per month; the
    // fill starts every cell at zero, so add and subtract never see null.
    BigDecimal[][] sums = new BigDecimal[3][12];
    for (BigDecimal[] s : sums) java.util.Arrays.fill(s, BigDecimal.ZERO);
    int year = filter.getInteger("ANYO");
    SQLQuery query = createQuery("SELECT FECHA,CUENTA,ESDEBE,VALOR FROM APUNTES WHERE FECHA>=? AND FECHA<=?");
    // For 2023 these give 20230101 and 20231231, the first and last day of the year written as a
    // single number.
    query.set(1, new lib.util.XDate(year * 10000 + 101));
    query.set(2, new lib.util.XDate(year * 10000 + 1231));
    query.run();
    while (query.hasNext()) {
      // The month number is turned into a 0 to 11 column index.
      int month = query.getDate("FECHA").getMes() - 1;
      String account = query.getString("CUENTA");
      // A debit is negated, so a debit of 100 becomes -100 here, and a credit of 100 stays 100.
      BigDecimal credit = query.getBoolean("ESDEBE") ? query.getBigDecimal("VALOR").negate() : query.getBigDecimal("VALOR");
      if (counts(report.incomeAccounts, account)) sums[0][month] = sums[0][month].add(credit);
      // Subtracting the signed credit turns the same debit of 100 into +100 of expense. An account
      // that counts on both sides lands in both rows.
      if (counts(report.expenseAccounts, account)) sums[1][month] = sums[1][month].subtract(credit);
      query.next();
    }
    for (int m = 0; m < 12; m++) sums[2][m] = sums[0][m].subtract(sums[1][m]);
    return new Page(area, filter, sums);
  }

  /**
   * An account is listed when any ticked code, trimmed, is a prefix of it; a null account or a
   * null code list is never listed. With code "7" and account "7000", a true mode counts the
   * account and a false mode skips it.
   */
  static boolean counts(TypeFilter filter, String account) {
    XArray codes = filter.getSelected();
    boolean listed = false;
    if (codes != null)
      for (Object code : codes) listed |= account != null && account.startsWith(String.valueOf(code).trim());
    return listed == filter.getMode();
  }

  private static class Page extends PageSource {
    private final XMap filter;
    private final BigDecimal[][] sums;

    Page(Rectangle area, XMap filter, BigDecimal[][] sums) {
      super(area);
      this.filter = filter;
      this.sums = sums;
    }

    @Override
    public PageBox pageAt(int page) {
      // Only page 1 exists; any other page number gives null.
      if (page != 1) return null;
      PageBox box = toPageBox();
      String[] ids = { "INGRESOS", "GASTOS", "RESULTADO" };
      ReportTable table = new ReportTable(getSize(), FontStyle.DEFAULT);
      table.addFiller(-1);
      table.addColumn("MES", "Mes", new TextFormat("SeptiembreW"), Alignment.RIGHT);
      for (String id : ids) {
        table.addColumnGap();
        // "INGRESOS" is shown as "Ingresos".
        table.addColumn(id, id.charAt(0) + id.substring(1).toLowerCase(), new AmountFormatter(14, 2));
      }
      table.addFiller(-1);
      box.add(table);
      ArrayList labels = new ArrayList();
      ArrayList[] values = { new ArrayList(), new ArrayList(), new ArrayList() };
      BigDecimal[] totals = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
      for (int m = 0; m < 12; m++) {
        table.setValue("MES", MONTHS[m]);
        labels.add(MONTHS[m].substring(0, 3));
        for (int s = 0; s < 3; s++) {
          table.setValue(ids[s], sums[s][m]);
          values[s].add(sums[s][m]);
          totals[s] = totals[s].add(sums[s][m]);
        }
        table.nextRow();
      }
      table.setValue("MES", "Total:");
      for (int s = 0; s < 3; s++) table.setValue(ids[s], totals[s]);
      table.nextRow();
      Rectangle r = table.getBounds();
      int x = r.x + 70, y = table.getBottomY(), w = r.width - 140;
      // Each chart gets a third of the space left under the table after six text lines. With r.y
      // 0, a height of 800, the table ending at 400 and 12-pixel text, each chart is
      // (800-0-400-72)/3 = 109 pixels high.
      int h = (r.height - r.y - y - FontStyle.DEFAULT.getHeight() * 6) / 3;
      BarChart[] charts = new BarChart[3];
      int max = 0;
      for (int s = 0; s < 3; s++) {
        charts[s] = new BarChart(x, y, w, h, new Color(filter.getInteger(ids[s])), labels, values[s]);
        box.add(charts[s]);
        max = Math.max(max, charts[s].getMaxValue());
        y += h + FontStyle.DEFAULT.getHeight();
      }
      // The largest value of all three charts is applied to each one only after all are built, so
      // the bars of every series are drawn on the same scale.
      for (BarChart chart : charts) chart.setMaxValue(max);
      return box;
    }
  }
}
