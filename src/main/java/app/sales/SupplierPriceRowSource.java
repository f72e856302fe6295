/*
 * Exports the supplier price report as rows. The constructor runs the report's query and writes
 * the header line. Each nextRow call writes one price line and advances the query, and returns
 * false once the query is exhausted.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

class SupplierPriceRowSource extends ReportRows {

    private SQLQuery query;

    final SupplierPriceReport2 report;

    SupplierPriceRowSource(SupplierPriceReport2 report
            , ReportOutput output, Connection channel, FieldMap parameters)
            throws IOException {
        super(output);
        this.report = report;

        query = report.buildQuery(channel, parameters);

        write("Artículo");
        write("Nombre artículo");
        write("Proveedor");
        write("Nombre proveedor");
        write("Precio");
        write("Moneda");
        write("% Dto");
        write("Neto");
        write("Fecha");
        write("Referencia");
        endLine();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (!query.hasNext())
            return false;

        // The net value uses the same applyDiscount call as the printed page, so both outputs show
        // the same net price.
        BigDecimal value = ArticlePricing.applyDiscount(
                query.getBigDecimal("PRECIO")
                , query.getBigDecimal("DESCUENTO"));

        write(query.get("ARTICULO"));
        write(query.get("A.NOMBRE"));
        write(query.get("PROVEEDOR"));
        write(query.get("C.NOMBREF"));
        write(query.get("PRECIO"));
        write(query.get("M.SIMBOLO"));
        write(query.get("DESCUENTO"));
        write(value);
        write(query.get("FECHA"));
        write(query.get("REFERENCIA"));
        endLine();
        query.next();

        return true;
    }

}
