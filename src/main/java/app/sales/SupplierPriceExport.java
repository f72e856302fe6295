/*
 * Exports supplier price rows as a flat table. The constructor takes the report's already-run
 * query and writes the header row. Each nextRow call writes one query row with its net price and
 * advances the cursor, returning false once rows run out.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

class SupplierPriceExport extends ReportRows {
  private SQLQuery query;

  final SupplierPriceReport owner;

  SupplierPriceExport(SupplierPriceReport report, ReportOutput out,
      Connection con, FieldMap params) throws IOException {
    super(out);
    owner = report;

    query = report.buildQuery(con, params);
    addHeader("Proveedor");
    addHeader("Nombre proveedor");
    addHeader("Artículo");
    addHeader("Descripción");
    addHeader("Precio");
    addHeader("% Dto.");
    addHeader("Neto");
    addHeader("Ult. fecha");
    addHeader("Referencia");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (!query.hasNext())
      return false;

    BigDecimal price = query.getBigDecimal("PRECIO");
    BigDecimal discount = query.getBigDecimal("DESCUENTO");

    addCell(query.get("PROVEEDOR"));
    addCell(query.get("P.NOMBREF"));
    addCell(query.get("ARTICULO"));
    addCell(query.get("A.NOMBRE"));
    addCell(price);
    addCell(discount);
    // Neto is computed from price and discount with ArticlePricing.applyDiscount rather than read
    // from the query.
    addCell(ArticlePricing.applyDiscount(price, discount));
    addCell(query.get("FECHA"));
    addCell(query.get("REFERENCIA"));

    endRow();
    query.next();
    return true;
  }
}
