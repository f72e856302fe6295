/*
 * Export format for the point-of-sale document listing. It creates either a paged printout
 * (DocumentListPage) or row-based output (DocumentListRows), and both run their data through
 * buildQuery. The database parameters come from the POS report when built from one, or are created
 * from the connection on the first createPageSource.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.SQLException;

import lib.util.XMap;

public class DocumentListReport extends ExportFormat {
// .......... Instance variables ...............................................
    ManagementParams database;

// .......... Constructor ......................................................
    public DocumentListReport() {
    }

    /**
     * Reuses the POS report's database parameters instead of opening new ones.
     */
    DocumentListReport(PosDocumentReport report) {
        database = report.database;
    }

// .......... fun--- --- createPageSource ....................................
    @Override
    public PageSource createPageSource(Rectangle rectangle, XMap map) throws SQLException {
        // Created only when the no-argument constructor left database unset.
        if (database == null) {
            database = new ManagementParams(getConnection());
        }
        return new DocumentListPage(this, rectangle, map);
    }

// .......... fun--- --- createAlternatePageSource ...........................
    @Override
    public PageSource createAlternatePageSource(Rectangle rectangle, XMap map) {
        // The title is set only on the alternate page path, before the superclass builds that
        // source.
        setTitle("TPV - Listado de documentos");

        return super.createAlternatePageSource(rectangle, map);
    }

// .......... fun--- --- createRows ...........................................
    @Override
    public ReportRows createRows(ReportOutput output, XMap map)
            throws IOException {
        return new DocumentListRows(this, output, map);
    }

// .......... fun--- --- buildQuery ...........................................
    SQLQuery buildQuery(XMap map) {
        // The eleven placeholders match the eleven set calls; n starts at 1 because JDBC parameter
        // indexes start at 1, and the order must follow the procedure's parameter order.
        SQLQuery query = new SQLQuery(getConnection(),
                "CALL INF_TICKETS (?,?,?,?,?,?,?,?,?,?,?)");
        int n = 1;

        query.set(n++, map.get("FECHAINI"));
        query.set(n++, map.get("FECHAFIN"));
        query.set(n++, map.get("ALMACEN"));
        query.set(n++, map.get("CAJA"));
        query.set(n++, map.get("CLIENTE"));
        query.set(n++, map.get("VENDEDOR"));
        query.set(n++, map.get("TICKET"));
        query.set(n++, map.get("FACTURA"));
        query.set(n++, map.get("NOTA"));
        query.set(n++, map.get("APARCADO"));
        query.set(n++, map.get("DETALLAR"));

        // The query is already run when returned; callers walk it with hasNext, get and next.
        query.run();
        return query;
    }
}
