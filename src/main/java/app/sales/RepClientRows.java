/*
 * Streams the client-sales-by-representative listing as plain rows. The constructor writes the
 * heading row and takes a query the owning report has already run. Each nextRow call then writes
 * one data row and advances the cursor. With DETALLAR on, the query interleaves representative
 * rows with client rows: a representative row is not written itself but fills the two leading
 * columns of the client rows that follow it.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Fila para el listado de ventas de clientes por representante.
 */

class RepClientRows extends ReportRows {
    final SalesByRepReport2 owner;
    private SQLQuery query;
    private boolean detail;
    private Object currentRep, currentRepName;

    RepClientRows(SalesByRepReport2 report, ReportOutput output, Connection conn, FieldMap params) throws IOException {
        super(output);
        this.owner = report;
        detail = params.getBoolean("DETALLAR");
        query = owner.buildDetailQuery(conn, params);
        addCell("Representante");
        addCell("Nombre");
        if (detail) {
            addCell("Cliente");
            addCell("Nombre");
        }
        addCell("Importe");
        addCell("% Ventas");
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (!query.hasNext())
            return false;
        // Without detail, only the code, name, amount and percentage cells are written, matching
        // the four headings written for that case.
        if (detail) {
            // Una fila con representante abre su grupo y se consume aquí
            Object obj = query.get("REPRESENTANTE");
            if (obj != null) {
                currentRep = obj;
                currentRepName = query.get("NOMBRE");
                query.next();
                // A representative row with a null name gives its clients an empty code and the
                // label Sin representante; e.g. REPRESENTANTE=5, NOMBRE=null yields null, Sin
                // representante.
                if (currentRepName == null) {
                    currentRep = null;
                    currentRepName = "Sin representante";
                }
            }
            addCell(currentRep);
            addCell(currentRepName);
        }
        addCell(query.get("CODIGO"));
        addCell(query.get("NOMBRE"));
        addCell(query.get("IMPORTE"));
        addCell(query.get("PORCENT"));
        endRow();
        query.next();
        return true;
    }
}
