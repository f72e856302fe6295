/*
 * Writes the pending notes as plain tabular rows instead of laid-out pages. The constructor runs
 * the report's query and writes the header row. Each writeNext call then writes one note and
 * advances the cursor, returning false once none are left. Unlike the page layout, warehouse and
 * register get separate cells, and no total row is written.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

class PendingNotesRows extends ReportRows {
  private SQLQuery query;
  final PendingNotesReport report;

  PendingNotesRows(PendingNotesReport report, ReportOutput output, Connection connection, 
      FieldMap params) throws IOException {
    super(output);
    this.report = report;
    query = report.buildPendingQuery(connection, params);
    addCell("Almacén");
    addCell("Caja");
    addCell("Nota");
    addCell("Fecha");
    addCell("Cliente");
    addCell("Nombre cliente");
    addCell("Total");
    addCell("Entregado");
    addCell("Pendiente");
    endRow();
  }

  @Override
  public boolean writeNext() throws IOException {
    if (!query.hasNext())
      return false;
    BigDecimal total = query.getBigDecimal("TOTAL");
    BigDecimal delivered = query.getBigDecimal("ENTREGADO");
    // With no ENTREGADO value the whole total counts as pending.
    BigDecimal pending = total;
    if (delivered != null)
      pending = total.subtract(delivered);
    addCell(query.get("ALMACEN"));
    addCell(query.get("CAJA"));
    addCell(query.get("NUMERO"));
    addCell(query.get("FECHA"));
    addCell(query.get("CLIENTE"));
    addCell(query.get("C.NOMBREF"));
    addCell(total);
    addCell(delivered);
    addCell(pending);
    endRow();
    query.next();
    return true;
  }
}
