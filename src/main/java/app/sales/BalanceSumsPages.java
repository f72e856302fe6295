/*
 * Turns the balance of sums query into printed pages. buildColumns builds a template once: the
 * data columns, a caption row with the end date and consolidation note, and a total row. pageAt
 * copies that template for each page and fills it from the shared query. The four running totals
 * persist between pageAt calls, so pages must be requested in order from the first. Each later
 * page opens with the carried sums and ends with "Suma y sigue:" or the final total. A page with
 * no account rows returns null.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;

import lib.util.XMap;

class BalanceSumsPages extends PageSource {
	private ReportTable table;
	private SQLQuery query;
	final BalanceSumsDefinition definition;
  /**
   * The period totals add the raw debit and credit sums. The year totals add each row's debit or
   * credit balance.
   */
  private BigDecimal periodDebitTotal= Numbers.ZERO;
  private BigDecimal periodCreditTotal= Numbers.ZERO;
  private BigDecimal yearDebitTotal= Numbers.ZERO;
  private BigDecimal yearCreditTotal= Numbers.ZERO;

  BalanceSumsPages(BalanceSumsDefinition definition, Rectangle area, XMap filter) {
		super(area);
		this.definition= definition;
		buildColumns(filter);
		query= definition.buildQuery(filter);
		definition.addQuery(query);
	}

	private void buildColumns(XMap filter) {
		AmountFormatter amf= new AmountFormatter(12, 2);
		table= new ReportTable(getBaseFont(), FontStyle.MEDIUM);
		ReportTable report= table;
		report.addColumn("CODIGO", "Cuenta", new TextFormat(filter.getInteger("NIVMOV")));
		report.addGap();
		report.addGap();
		report.addTextColumn("NOMBRE", "Título");
		report.addGap();
		report.addColumn("DEBE", "Sumas debe", amf);
		report.addGap();
		report.addColumn("HABER", "Sumas haber", amf);
		report.addGap();
		report.addColumn("SDEU", "Saldos debe", amf);
		report.addGap();
		report.addColumn("SACRE", "Saldos haber", amf);
		// The data column list is saved here so useColumns can restore it after the caption and
		// total rows are added.
		ArrayList cols= report.getColumns();
		report.nextLayoutRow();
		report.addField("TEXTO", FontStyle.CAPTION);
		report.nextLayoutRow();
		Rectangle rn= report.getBounds("NOMBRE");
		report.addCellAt("TOTAL", rn.x, rn.width, Alignment.RIGHT);
		// FECHAFIN must hold a date, because getDMY is called on it with no check.
		report.appendText("TEXTO", "Hasta " + filter.getDate("FECHAFIN").getDMY());
		if (filter.getBoolean("CONSOLIDAR"))
		  report.appendText("TEXTO", "  -  consolidado");
		report.printLine();
		report.printLine();
		report.useColumns(cols);
	}

	@Override public PageBox pageAt(int pgn) {
		PageBox pag= toPageBox();
		boolean rows= false;
		ReportTable report= new ReportTable(table);
		pag.addTable(report);
		// The "Suma anterior:" line is printed only when rows remain. A page requested after the
		// last row skips it and returns null.
		if (pgn>1)
			if (query.hasNext()) {
				report.setValue("TOTAL", "Suma anterior:");
        report.setValue("DEBE", periodDebitTotal);
        report.setValue("HABER", periodCreditTotal);
        report.setValue("SDEU", yearDebitTotal);
        report.setValue("SACRE", yearCreditTotal);
        report.printRange("DEBE","SACRE");
				report.printLine();
			}
		// Two lines are kept free so the closing rule and the total line still fit on the page.
		while ((report.remainingLines() > 2) && query.hasNext()) {
			rows= true;
			BigDecimal sd = (BigDecimal) query.get("DEBE");
			BigDecimal sh = (BigDecimal) query.get("HABER");
			BigDecimal sr = Numbers.ZERO;
			BigDecimal rh = Numbers.ZERO;
			// Only the larger side gets a balance. With DEBE 150 and HABER 100, SDEU is 50 and
			// SACRE is 0. Equal sums leave both balances at zero.
			int cp = sd.compareTo(sh);
			if (cp > 0)
				sr = sd.subtract(sh);
			else if (cp < 0)
				rh = sh.subtract(sd);
			periodDebitTotal = periodDebitTotal.add(sd);
			periodCreditTotal = periodCreditTotal.add(sh);
			yearDebitTotal= yearDebitTotal.add(sr);
			yearCreditTotal= yearCreditTotal.add(rh);
			report.setValue("CODIGO", query.get("CODIGO"));
			report.setValue("NOMBRE", query.get("NOMBRE"));
			report.setValue("DEBE", sd);
			report.setValue("HABER", sh);
			report.setValue("SDEU", sr);
			report.setValue("SACRE", rh);
			report.printRange("CODIGO", "SACRE");
			query.next();
		}
		report.printLine();
		if (query.hasNext())
      report.setValue("TOTAL", "Suma y sigue:");
		else
      report.setValue("TOTAL", "Total:");
    report.setValue("DEBE", periodDebitTotal);
    report.setValue("HABER", periodCreditTotal);
    report.setValue("SDEU", yearDebitTotal);
    report.setValue("SACRE", yearCreditTotal);
    report.printRange("DEBE","SACRE");
		// Null tells the caller there are no more pages.
		return (rows ? pag : null);
	}

}
