/*
 * Exports the monthly sales per client as plain rows. First comes a header row, then one row per
 * query row with code, name, the twelve months, the current-year total (MES13) and the previous
 * year's (MES0), in the same order as the headings.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.util.XDate;

class ClientMonthlySalesRows extends ReportRows {

  private SQLQuery rows;

  ClientMonthlySalesRows(final MonthlySalesByClientReport report,
      ReportOutput out, Connection conn, FieldMap params) throws IOException {
    super(out);
    rows = report.runQuery(conn, params);
    addCell("Cliente");
    addCell("Nombre");
    for (int i = 0; i < 12; i++) {
      addCell(XDate.getMes(i));
    }
    addCell(params.get("ANYO").toString());
    addCell(Integer.toString(params.getInt("ANYO") - 1));
    endRow();
  }

  @Override
  public boolean readRow() throws IOException {
    if (!rows.hasNext()) {
      return false;
    }
    addCell(rows.get("CODIGO"));
    addCell(rows.get("NOMBRE"));
    for (int i = 1; i <= 12; i++) {
      addCell(rows.getBigDecimal("MES" + i));
    }
    addCell(rows.getBigDecimal("MES13"));
    addCell(rows.getBigDecimal("MES0"));
    endRow();
    // Advancing only after the row is written keeps hasNext pointing at the next unread client.
    rows.next();
    return true;
  }

}
