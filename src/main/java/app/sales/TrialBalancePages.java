/*
 * Prints trial balance pages. The constructor reads the EJERCICIO flag, builds a column template
 * and runs the procedure with five filter values. pageAt copies the template for each page and
 * fills it from the query. The period and year running totals persist between calls, so pages must
 * be requested in order from the first. When the flag is on, the layout adds three fiscal year
 * columns under centered group headings and uses a smaller font.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class TrialBalancePages extends PageSource {
  final TrialBalanceReport report;
  private ReportTable table;
  private SQLQuery query;
  /**
   * This flag is read before buildColumns runs, because the columns, font and headings all depend
   * on it.
   */
  private boolean includeFiscalYear;
  private BigDecimal periodDebitTotal;
  private BigDecimal periodCreditTotal;
  private BigDecimal yearDebitTotal;
  private BigDecimal yearCreditTotal;

  TrialBalancePages(TrialBalanceReport report, Rectangle area, Connection con, FieldMap filter) {
    super(area);
    this.report = report;
    includeFiscalYear = filter.getBoolean("EJERCICIO");
    buildColumns(filter);
    // The totals must start at zero before the first page, because otherwise these fields would be
    // null and add would fail.
    periodCreditTotal = yearCreditTotal = periodDebitTotal = yearDebitTotal = Numbers.ZERO;
    int ix = 1;
    // The five values must follow the procedure's placeholder order, the same order
    // TrialBalanceRows uses.
    query = new SQLQuery(con, "CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)");
    query.set(ix++, filter.getValue("DESDE"));
    query.set(ix++, filter.getValue("HASTA"));
    query.set(ix++, filter.getValue("NIVEL"));
    query.set(ix++, filter.getValue("FECHAINI"));
    query.set(ix++, filter.getValue("FECHAFIN"));
    query.run();
  } // TrialBalancePages

  private void buildColumns(FieldMap filter) {
    // The smaller font makes room for the extra three amount columns.
    FontStyle fst = includeFiscalYear ? FontStyle.SMALL : FontStyle.NORMAL;
    AmountFormatter amf = new AmountFormatter(11, 2);
    table = new ReportTable(getBaseFont(), fst);
    ReportTable tab = table;
    tab.addColumn("CODIGO", "Cuenta", new TextFormat(report.session.getAccountDigits()));
    tab.addGap();
    tab.addTextColumn("NOMBRE", "Título");
    tab.addGap();
    tab.addColumn("DEBE", "Debe", amf);
    tab.addGap();
    tab.addColumn("HABER", "Haber", amf);
    tab.addGap();
    tab.addColumn("SALDO", "Saldo", amf);
    if (includeFiscalYear) {
      tab.addGap();
      tab.addColumn("DEBETOT", "Debe", amf);
      tab.addGap();
      tab.addColumn("HABERTOT", "Haber", amf);
      tab.addGap();
      tab.addColumn("SALDOTOT", "Saldo", amf);
    }
    ArrayList cols = tab.getColumns();
    tab.nextLayoutRow();
    // Each heading spans from the left edge of its first column to the right edge of its last. For
    // example, DEBE at x 100 and SALDO at x 300 with width 60 gives a heading 260 wide starting at
    // 100.
    if (includeFiscalYear) {
      Rectangle ra = tab.getBounds("DEBE");
      Rectangle rb = tab.getBounds("SALDO");
      tab.addLabel("PERIODO", -1, Alignment.CENTER);
      tab.setPosition(ra.x, (rb.x + rb.width) - ra.x);
      ra = tab.getBounds("DEBETOT");
      rb = tab.getBounds("SALDOTOT");
      tab.addLabel("EJERCICIO", -1, Alignment.CENTER);
      tab.setPosition(ra.x, (rb.x + rb.width) - ra.x);
    }
    tab.addField("TEXTO", FontStyle.CAPTION);
    tab.nextLayoutRow();
    Rectangle rt = tab.getBounds("NOMBRE");
    tab.addCellAt("TOTAL", rt.x, rt.width, Alignment.RIGHT);
    if (!filter.isEmpty("FECHAINI"))
      tab.appendText("TEXTO", "Desde  " + filter.getDate("FECHAINI").getDMY() + "  ");
    tab.setValue("TEXTO", "Hasta  " + filter.getDate("FECHAFIN").getDMY());
    tab.printLine();
    tab.printLine();
    if (includeFiscalYear) {
      tab.setValue("PERIODO", "P e r i o d o");
      tab.setValue("EJERCICIO", "E j e r c i c i o");
      tab.printLine();
      tab.drawRule("PERIODO", "PERIODO");
      tab.drawRule("EJERCICIO", "EJERCICIO");
    }
    // This restores the data column list saved before the headings, caption and total cell were
    // added.
    tab.useColumns(cols);
  } // buildColumns

	@Override public PageBox pageAt(int pgn) {
		boolean hasRows = false;
		PageBox pg = toPageBox();
		ReportTable rep = new ReportTable(table);
		pg.addTable(rep);
		// The carried totals are printed only on later pages that still have rows. The balance is
		// recomputed from the carried debit and credit.
		if (pgn > 1) {
			if (query.hasNext()) {
				rep.setValue("TOTAL", "Suma anterior:");
				rep.setValue("DEBE", periodDebitTotal);
				rep.setValue("HABER", periodCreditTotal);
				rep.setValue("SALDO", periodDebitTotal.subtract(periodCreditTotal));
				if (includeFiscalYear) {
					rep.setValue("DEBETOT", yearDebitTotal);
					rep.setValue("HABERTOT", yearCreditTotal);
					rep.setValue("SALDOTOT", yearDebitTotal.subtract(yearCreditTotal));
				}
				rep.printLine();
				rep.printLine();
			}
		}
		// Two lines are kept free for the closing rule and the total line. The year values are
		// read and added even when the flag is off. In that case they are simply never shown.
		while ((rep.remainingLines() > 2) && query.hasNext()) {
			hasRows = true;
			BigDecimal cr = (BigDecimal) query.get("DEBE");
			BigDecimal db = (BigDecimal) query.get("HABER");
			BigDecimal crejer = (BigDecimal) query.get("DEBETOT");
			BigDecimal dbejer = (BigDecimal) query.get("HABERTOT");
			periodDebitTotal = periodDebitTotal.add(cr);
			periodCreditTotal = periodCreditTotal.add(db);
			yearDebitTotal = yearDebitTotal.add(crejer);
			yearCreditTotal = yearCreditTotal.add(dbejer);
			rep.setValue("CODIGO", query.get("CODIGO"));
			rep.setValue("NOMBRE", query.get("NOMBRE"));
			rep.setValue("DEBE", cr);
			rep.setValue("HABER", db);
			// The balance is signed, unlike the split balance in BalanceSumsPages. For example,
			// debit 100 and credit 250 gives -150.
			rep.setValue("SALDO", cr.subtract(db));
			if (includeFiscalYear) {
				rep.setValue("DEBETOT", crejer);
				rep.setValue("HABERTOT", dbejer);
				rep.setValue("SALDOTOT", crejer.subtract(dbejer));
			}
			rep.printRow();
			query.next();
		}
		rep.printLine();
		if (query.hasNext()) {
			rep.setValue("TOTAL", "Suma y sigue:");
		} else {
			rep.setValue("TOTAL", "TOTAL:");
		}
		rep.setValue("DEBE", periodDebitTotal);
		rep.setValue("HABER", periodCreditTotal);
		rep.setValue("SALDO", periodDebitTotal.subtract(periodCreditTotal));
		if (includeFiscalYear) {
			rep.setValue("DEBETOT", yearDebitTotal);
			rep.setValue("HABERTOT", yearCreditTotal);
			rep.setValue("SALDOTOT", yearDebitTotal.subtract(yearCreditTotal));
		}
		rep.printLine();
		// A null page tells the caller the query has no more rows.
		if (!hasRows) {
			pg = null;
		}
		return pg;
	} // pageAt
	
} // TrialBalancePages
