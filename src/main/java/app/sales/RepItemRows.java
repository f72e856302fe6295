/*
 * Writes the sales-by-representative listing as plain rows, one per nextRow call, from the query
 * the owning report returns. DETALLAR is null for one row per representative, or ARTICULOS or
 * FAMILIAS to list items or families under each representative; any other value stops the
 * constructor with an AssertionError. In the detail modes a representative row is not written but
 * supplies the two leading cells of the rows after it. The Cajas column exists only for ARTICULOS,
 * both in the heading and in each row, so heading and rows always have the same columns.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Fila para el listado de ventas por representante (manejo especial de los representantes puestos
 * en las cabeceras).
 */

class RepItemRows extends ReportRows {
    final SalesByRepReport owner;
    private SQLQuery query;
    private String detailMode;
    private Object currentRep, currentRepName;

    RepItemRows(SalesByRepReport report, ReportOutput output, Connection conn, FieldMap params) throws IOException {
        super(output);
        this.owner = report;
        detailMode = params.getString("DETALLAR");
        query = owner.runQuery(conn, params);
        addCell("Representante");
        addCell("Nombre");
        if (detailMode != null) {
            if (detailMode.equals("ARTICULOS"))
                addCell("Artículo");
            else if (detailMode.equals("FAMILIAS"))
                addCell("Familia");
            else
                throw new AssertionError();
            addCell("Nombre");
        }
        if ("ARTICULOS".equals(detailMode))
            addCell("Cajas");
        addCell("Unidades");
        addCell("Importe");
        addCell("Precio medio");
        addCell("% Ventas");
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
        // Returns false once the cursor is exhausted; each true return has written one row through
        // endRow and moved the cursor on.
        if (!query.hasNext())
            return false;
        if (detailMode != null) {
            // Una fila con representante abre su grupo y se consume aquí
            Object obj = query.get("REPRESENTANTE");
            if (obj != null) {
                currentRep = obj;
                currentRepName = query.get("NOMBRE");
                query.next();
                // A null representative name turns the group into Sin representante with an empty
                // code, so those sales still appear under a label.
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
        if ("ARTICULOS".equals(detailMode))
            addCell(query.get("CAJAS"));
        addCell(query.get("UNIDADES"));
        addCell(query.get("IMPORTE"));
        addCell(query.get("PRECIO"));
        addCell(query.get("PORCENT"));
        endRow();
        query.next();
        return true;
    }
}
