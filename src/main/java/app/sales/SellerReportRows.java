/*
 * Produces the tabular rows of the sales-by-seller report. The constructor runs the report's query
 * and writes a header row. Each writeRow call then copies six columns of the current result row,
 * advances the cursor, and returns false once the query has no row left.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Creacion de las filas para las paginas
 */
class SellerReportRows extends ReportRows {
    private SQLQuery query;
    final SellerSalesReport report;

    /**
     * add nombre de las cabeceras
     */
    SellerReportRows(SellerSalesReport report,
            ReportOutput output, Connection con, FieldMap params)
            throws IOException {
        super(output);
        this.report = report;
        query = report.querySales(con, params);
        addCell("Vendedor");
        addCell("Nombre Vendedor");
        addCell("Fecha");
        addCell("Tickets");
        addCell("Facturas");
        addCell("Albaranes");
        endRow();
    }

    @Override
    public boolean writeRow() throws IOException {
        if (!query.hasNext()) {
            return false;
        }
        // The cell order must match the header cells added in the constructor, because columns are
        // positional.
        addCell(query.get("VENDEDOR"));
        addCell(query.get("NOMBRE"));
        addCell(query.get("FECHA"));
        addCell(query.get("TICKETTOT"));
        addCell(query.get("FACTURATOT"));
        addCell(query.get("ALBTOT"));
        endRow();
        // The cursor advances only after the row is written, so the first call reads the row the
        // query is positioned on after run.
        query.next();
        return true;
    }
}
