/*
 * Emits the profit report as plain rows. The constructor runs the detail query and writes a
 * nine-cell header whose first heading is "Artículo" when DETALLART is set and "Familia"
 * otherwise. nextRow then writes one row per record in the same column order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ArticleProfitRows extends ReportRows {

    ArticleProfitRows(ArticleProfitReport r, ReportOutput o, Connection c, FieldMap p) throws IOException {
        super(o); owner = r;
        byArticle = p.flag("DETALLART");
        query = ArticleProfitReport.runDetailQuery(r, c, p);
        addCell(byArticle ? "Artículo" : "Familia");
        addCell("Nombre");
        addCell("Unidades");
        addCell("Coste actual");
        addCell("Coste");
        addCell("Aviso");
        addCell("Venta");
        addCell("Beneficio");
        addCell("% Beneficio");
        endRow();
    }
    
    @Override
    public boolean nextRow() throws IOException {
        // This returns false once the query has no current record. Otherwise the current record is
        // written before next advances it.
        if (!query.hasNext()) return false;
        addCell(query.get(byArticle ? "ARTICULO" : "FAMILIA"));
        addCell(query.get("NOMBRE"));
        addCell(query.get("UNIDADES"));
        addCell(query.get("COSTEACT"));
        addCell(query.get("COSTE"));
        addCell(query.get("AVISO"));
        addCell(query.get("VENTA"));
        addCell(query.get("BENEFICIO"));
        addCell(query.get("PORCENT"));   
        endRow(); query.next();
        return true;
    }

    private SQLQuery query;
    private boolean byArticle;
    final ArticleProfitReport owner;
}
