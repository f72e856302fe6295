/*
 * Writes the per-article monthly sales report as plain rows. The constructor reads the option
 * flags, fetches the query and emits a header row; each readRow call emits one data row and
 * advances the query. Header and data rows follow the same period order and the same measure
 * flags, so their columns line up.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.util.XDate;

class ArticleMonthlySalesRows extends ReportRows {

  private SQLQuery rows;
  private boolean clients, units, totals, price;
  final MonthlySalesReport report;

  ArticleMonthlySalesRows(final MonthlySalesReport report,
      ReportOutput out, Connection conn, FieldMap params) throws IOException {
    super(out);
    this.report = report;
    rows = report.runQuery(conn, params);
    clients = params.getBoolean("CLIENTES");
    units = params.getBoolean("UNIDADES");
    totals = params.getBoolean("IMPORTE");
    price = params.getBoolean("PRECIO");
    if (clients) {
      addCell((Object) "Cliente");
      addCell((Object) "Nombre Cliente");
    }
    addCell((Object) "Artículo");
    addCell((Object) "Descripción");
    for (int i = 0; i < 12; i++) {
      addColumns(XDate.getMes(i));
    }
    // The current-year group follows the months, then the previous year's group, matching the
    // order readRow walks.
    addColumns(params.get("ANYO").toString());
    addColumns(Integer.toString(params.getInt("ANYO") - 1));
    endRow();
  }

  /**
   * Adds one heading per enabled measure in the fixed order units, amount, average price, which is
   * the same order readRow fills them.
   */
  private void addColumns(String id) throws IOException {
    if (units) {
      addCell((Object) (id + " - unidades"));
    }
    if (totals) {
      addCell((Object) (id + " - importe"));
    }
    if (price) {
      addCell((Object) (id + " - precio medio"));
    }
  }

  @Override
  public boolean readRow() throws IOException {
    if (!rows.hasNext()) {
      return false;
    }
    int decimals;
    BigDecimal n, t;
    if (clients) {
      addCell(rows.getInteger("CLIENTE"));
      addCell((Object) rows.getString("NOMBRE"));
    }
    addCell(rows.get("ARTICULO"));
    addCell(rows.get("DESCRIP"));
    decimals = rows.getInt("ESCALAV");
    // months 1 to 12, then the current year (13) and the previous year (0)
    for (int i = 0; i < 14; i++) {
      // Shifts the index so that i 12 reads suffix 13 and i 13 wraps to suffix 0.
      int i1 = (i + 1) % 14;
      n = rows.getBigDecimal("UNI" + i1);
      t = rows.getBigDecimal("IMP" + i1);
      if (units) {
        addCell(n);
      }
      if (totals) {
        addCell(t);
      }
      if (price) {
        addCell(report.safeDivide(t, n, decimals));
      }
    }
    endRow();
    rows.next();
    return true;
  }

}
