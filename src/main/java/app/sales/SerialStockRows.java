/*
 * Exports the stock-by-series report as rows. The constructor runs the report's query and writes
 * the header row. Each nextRow call writes one record and advances the cursor, returning false
 * once no records remain.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

class SerialStockRows extends ReportRows {
  private SQLQuery query;
  final SerialStockReport report;

  SerialStockRows(SerialStockReport rpt, ReportOutput o, Connection conn, FieldMap filterMap) throws IOException {
    super(o);
    report = rpt;
    query = report.buildQuery(conn, filterMap);
    addCell("Artículo");
    addCell("Nombre");
    addCell("Almacén");
    addCell("Serie");
    addCell("Cajas");
    addCell("Unidades");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (!query.hasNext())
      return false;
    // The stored box count is cast to Integer, as boxCount takes it.
    Integer cajas = (Integer) query.get("STOCKCAJ");
    BigDecimal unidades = query.getBigDecimal("STOCKUNI");
    BigDecimal uniInCaja = query.getBigDecimal("A.UNICAJA");
    addCell(query.get("ARTICULO"));
    addCell(query.get("A.NOMBRE"));
    addCell(query.get("ALMACEN"));
    addCell(query.get("SERIE"));
    // The box count is derived from the units, the units per box and the stored box count by
    // StockLookup.boxCount.
    addCell(StockLookup.boxCount(unidades, uniInCaja, cajas));
    addCell(unidades);
    endRow();
    // Advances only after the row is ended.
    query.next();
    return true;
  }
}
