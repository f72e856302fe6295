/*
 * Produces the balance of sums report in two forms: a paged layout and a row export. It also
 * supplies the title block for the pages. The paged and row forms both get their data from
 * buildQuery. That method binds six filter values to the stored procedure in a fixed order and
 * runs the call before returning it.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;

import lib.util.XMap;

public class BalanceSumsDefinition extends ExportFormat {

	@Override public PageSource createPageSource(Rectangle area, XMap filter) {
		return new BalanceSumsPages(this, area, filter);
	}

	@Override public PageSource createTitleBlock(Rectangle area, XMap filter) {
		return new TitleBlock(area, getPageSetup(), filter.getString("TITULO"), filter.getDate("FECHAINF"),
				filter.getInteger("PAGINI"), filter.getInteger("MARGENIZQ"));
	}

	@Override public ReportRows createRows(ReportOutput outp, XMap filter) throws IOException {
		return new BalanceSumsRows(this, outp, filter);
	}

  /**
   * The six values are set in the order of the procedure's placeholders, starting at index 1.
   * Moving a line swaps procedure arguments without any error here.
   */
  SQLQuery buildQuery(XMap filter) {
    SQLQuery query = createQuery("CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?,?,?,?)");
    int ix = 1;
    query.set(ix++, filter.get("DESDE"));
    query.set(ix++, filter.get("HASTA"));
    query.set(ix++, filter.get("NIVEL"));
    query.set(ix++, filter.get("FECHAFIN"));
    query.set(ix++, filter.get("CONCEPTO"));
    query.set(ix++, filter.get("CONSOLIDAR"));
    query.run();
    return query;
  } // buildQuery
  
} // BalanceSumsDefinition
