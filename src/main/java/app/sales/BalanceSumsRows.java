/*
 * Exports the balance of sums as plain rows. The constructor runs the same query as the pages and
 * writes a header row. Each writeRow call then writes one account row with the same debit or
 * credit balance split as the pages, but with no totals.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;

import lib.util.XMap;

class BalanceSumsRows extends ReportRows {
	private SQLQuery query;
	final BalanceSumsDefinition definition;

	BalanceSumsRows(BalanceSumsDefinition definition, ReportOutput outp, XMap filter) throws IOException {
		super(outp);
		this.definition= definition;
    query = definition.buildQuery(filter);
    addCell("Código");
    addCell("Nombre");
    addCell("Sumas debe");
    addCell("Sumas haber");
    addCell("Saldos debe");
    addCell("Saldos haber");
    endRow(); 
	}

  /**
   * Returns false once the query is exhausted. Each row reads the current record first and then
   * advances, because the query has already been run when it arrives here.
   */
  @Override public boolean writeRow() throws IOException {
    if (!query.hasNext())
      return false;
    BigDecimal sd = query.getBigDecimal("DEBE");
    BigDecimal sh = query.getBigDecimal("HABER");
    BigDecimal sr = Numbers.ZERO;
    BigDecimal rh = Numbers.ZERO;
    // Only the larger side gets a balance, the difference between the two sums. For example, DEBE
    // 80 and HABER 200 gives a debit balance of 0 and a credit balance of 120.
    int cp = sd.compareTo(sh);
    if (cp > 0)
      sr = sd.subtract(sh);
    else if (cp < 0)
      rh = sh.subtract(sd);
    addCell(query.getString("CODIGO"));
    addCell(query.getString("NOMBRE"));
    addCell(sd);
    addCell(sh);
    addCell(sr);
    addCell(rh);
    endRow();
    query.next();
    return true;
  } // writeRow

} // BalanceSumsRows
