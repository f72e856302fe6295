/*
 * Writes the document listing as rows of cells. The constructor writes one header row whose
 * columns depend on the detail flag. Each nextRow call then takes one document row from the query.
 * In detailed mode it writes one output row per following detail line, repeating the document's
 * values; otherwise it writes a single row for the document. A row with a null FECHA is treated as
 * a detail line.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;

import lib.util.XDate;
import lib.util.XMap;

class DocumentListRows extends ReportRows{
// .......... Instance variables ...............................................
    private SQLQuery query;
    private boolean detailed;

    final DocumentListReport owner;

// .......... Constructor ......................................................
    DocumentListRows(DocumentListReport report, ReportOutput output, XMap map)
            throws IOException {
        super(output);
        owner = report;

        // The same flag sets both the header columns and the row shape, so the two always line up.
        detailed = map.getBoolean("DETALLAR");
        query = owner.buildQuery(map);

        addCell("Fecha");
        addCell("Almacén");
        addCell("Caja");
        addCell("Tipo");
        addCell("Número");
        addCell("Cliente");
        addCell("Nombre cliente");
        addCell("Vendedor");
        // The six detail headers sit between Vendedor and Importe, in the same order as the cells
        // of a detailed row.
        if (detailed) {
            addCell("Artículo");
            addCell("Descripción");
            addCell("Serie");
            addCell("Cajas");
            addCell("Unidades");
            addCell("Precio");
        }
        addCell("Importe");
        addCell("Tarjeta");
        endRow();
    }

// .......... fun--- --- nextRow ..............................................
    @Override
    public boolean nextRow() throws IOException {
        if (!query.hasNext()) {
            return false;
        }
        // The document values are captured before next() moves the cursor onto its detail lines.
        XDate fecha = query.getDate("FECHA");
        Integer almacen = query.getInteger("ALMACEN");
        Integer caja = query.getInteger("CAJA");
        String tipo = query.getString("TIPO");
        Integer numero = query.getInteger("NUMERO");
        Integer cliente = query.getInteger("CLIENTE");
        String nombre = query.getString("NOMBRE");
        Integer vendedor = query.getInteger("VENDEDOR");
        BigDecimal importe = query.getBigDecimal("IMPORTE");
        // Any TARJETA value other than exactly "X", including null, gives false.
        boolean tarjeta = "X".equals(query.getString("TARJETA"));

        query.next();
        if (detailed) {
            // The loop stops at the next document (non-null FECHA) or at the end of the data; a
            // document with no detail lines writes no row in this mode.
            while (query.hasNext() && query.getDate("FECHA") == null) {
                // Mostrar cabecera
                addCell(fecha);
                addCell(almacen);
                addCell(caja);
                addCell(tipo);
                addCell(numero);
                addCell(cliente);
                addCell(nombre);
                addCell(vendedor);

                // Mostrar detalle
                addCell(query.getString("ARTICULO"));
                addCell(query.getString("NOMBRE"));
                addCell(query.getString("ARTSERIE"));
                addCell(query.getInteger("CAJAS"));
                addCell(query.getBigDecimal("UNIDADES"));
                addCell(query.getBigDecimal("PRECIO"));
                // This is the detail line's own amount, read from the current row.
                addCell(query.getBigDecimal("IMPORTE"));
                addCell(tarjeta);
                endRow();
                query.next();
            }
        } else {
            addCell(fecha);
            addCell(almacen);
            addCell(caja);
            addCell(tipo);
            addCell(numero);
            addCell(cliente);
            addCell(nombre);
            addCell(vendedor);
            addCell(importe);
            addCell(tarjeta);
            endRow();
        }
        // true means a document was consumed, even if it wrote no row; false comes only when the
        // query is exhausted.
        return true;
    }
}
