/*
 * Defines the sales-by-seller report. The constructor sets the title, keeps the session, and opens
 * the parameter dialog. Both factory methods pass the chosen connection and parameters to the page
 * or row renderer, and those renderers get their data from querySales, a call to the
 * INF_TPVVENDEDOR procedure with four positional arguments.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class SellerSalesReport extends ReportBase {
    Session seller;

    public SellerSalesReport(AppContext context, Session session) {
        super(context, "Listado de Ventas por Vendedor");
        this.seller = session;
        // The dialog reads seller in its constructor to size the seller field, so seller has to be
        // assigned before this line; the dialog instance itself is not kept.
        new SellerReportParams(this);
    }

    @Override
    public PageSource createPageSource(Rectangle bounds, Connection con, FieldMap params) {
        return new SellerSalesPage(this, bounds, con, params);
    }

    @Override
    public ReportRows createRows(ReportOutput output, Connection con, FieldMap params) throws IOException {
        return new SellerReportRows(this, output, con, params);
    }

    /**
     * Consulta de ventas por vendedor mediante el procedimiento
     * INF_TPVVENDEDOR.
     */
    SQLQuery querySales(Connection con, FieldMap params) {
        SQLQuery query = new SQLQuery(con, "CALL INF_TPVVENDEDOR (?,?,?,?)");
        // Parameters are 1-based, and the order seller, start date, end date, warehouse must match
        // the procedure's argument order.
        int k = 1;
        query.set(k++, params.get("VENDEDOR"));
        query.set(k++, params.get("FECHAINI"));
        query.set(k++, params.get("FECHAFIN"));
        query.set(k++, params.get("ALMACEN"));
        query.run();
        return query;
    }
}
