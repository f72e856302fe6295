/*
 * Exports the stock level report as rows. The constructor runs the report's query and writes the
 * header line. Each nextRow call writes one data line and advances the query until it is
 * exhausted. The warehouse columns are left out when stocks are grouped.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class StockReportRowSource extends ReportRows {

    private SQLQuery query;
    private Integer warehouse;
    private String warehouseName;
    private String listType;
    private boolean groupStocks;

    final StockLevelReport report;

    StockReportRowSource(StockLevelReport report, ReportOutput output,
                         Connection channel, FieldMap params)
            throws IOException {
        super(output);
        this.report = report;

        query = report.buildQuery(channel, params);
        warehouse = params.getInteger("ALMACEN");
        warehouseName = params.getString("A.NOMBRE");
        groupStocks = params.getBoolean("AGRUPAR");
        listType = params.getString("TIPO");

        write("Familia");
        write("Nombre familia");
        write("Artículo");
        write("Nombre artículo");
        if (!groupStocks) {
            write("Almacén");
            write("Nombre almac\u00e9n");
        }
        write("Stock");
        write(listType.equals("STOCKMAX") ? "Máximo" : "M\u00ednimo");
        endLine();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (!query.hasNext())
            return false;
        write(query.get("FAMILIA"));
        write(query.get("F.NOMBRE"));
        write(query.get("ARTICULO"));
        write(query.get("A.NOMBRE"));

        if (!groupStocks) {
            // With a warehouse chosen, every line repeats that warehouse's code and its name from
            // the dialog, not values from the query.
            if (warehouse == null) {
                write(query.get("ALMACEN"));
                write(query.get("M.NOMBRE"));
            } else {
                write(warehouse);
                write(warehouseName);
            }
        }

        write(query.get("STOCKUNI"));
        // listType is itself the column name, either STOCKMAX or STOCKMIN.
        write(query.get(listType));
        endLine();
        query.next();

        return true;
    }

}
