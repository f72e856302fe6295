/*
 * Produces the tabular output of the delivery-note listing, one row per advance call. The
 * constructor reads the breakdown and series flags and runs the owner's query. It then builds
 * matching header cells and a column list of note-level fields, extended by detail columns when
 * DETALLAR is set. advance copies note-level values from header rows into a reusable SQLRow and,
 * with breakdown on, appends the current row's line fields, so every output line repeats its
 * note's data.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.io.IOException;
import java.sql.Connection;

class DeliveryNoteRows extends ReportRows {

    private SQLQuery query;
    private boolean breakdown, includeSeries;
    /**
     * Lists the note-level columns copied from header rows; its order fixes both the header order
     * and the cell order in advance.
     */
    private SQLRowType rowType = new SQLRowType();
    /**
     * Holds the most recent header row's values between advance calls.
     */
    private SQLRow row;

    final DeliveryNoteReport owner;

    DeliveryNoteRows(DeliveryNoteReport report, ReportOutput output, Connection connection, FieldMap params) throws IOException {
        super(output);
        this.owner = report;

        breakdown = params.getFlag("DESGLOSAR");
        includeSeries = params.getFlag("ARTSERIE");
        query = owner.runQuery(connection, params);

        rowType.add("ANYO");
        rowType.add("SERIE");
        rowType.add("NUMERO");
        rowType.add("FECHA");
        rowType.add("CLIENTE");
        rowType.add("C.NOMBRE");
        rowType.add("REFERENCIA");
        rowType.add("SITUACION");
        rowType.add("TOTALBARAN");

        this.addHeader("Año");
        this.addHeader("Serie");
        this.addHeader("Número");
        this.addHeader("Fecha");
        this.addHeader("Cliente");
        this.addHeader("Nombre cliente");
        this.addHeader("Referencia");
        this.addHeader("Situación");
        this.addHeader("Total bruto");

        // Detail columns are added to rowType and the headers together, keeping the header count
        // equal to the cell count; the 9 note columns become 25.
        if (params.getFlag("DETALLAR")) {
            rowType.add("PROYECTO");
            rowType.add("REPRESENTANTE");
            rowType.add("COMISION");
            rowType.add("ATRANSPORTE");
            rowType.add("TPORTES");
            rowType.add("PORTES");
            rowType.add("EMBALAJES");
            rowType.add("RUTA");
            rowType.add("FORMAPAGO");
            rowType.add("DTOCOM");
            rowType.add("DTOESP");
            rowType.add("DTOPPAG");
            rowType.add("BULTOS");
            rowType.add("PESO");
            rowType.add("VOLUMEN");
            rowType.add("OBSERV");

            this.addHeader("Proyecto");
            this.addHeader("Representante");
            this.addHeader("Comisión");
            this.addHeader("Agencia transporte");
            this.addHeader("Tipo de portes");
            this.addHeader("Portes");
            this.addHeader("Embalajes");
            this.addHeader("Ruta");
            this.addHeader("Forma de pago");
            this.addHeader("Dto. comercial");
            this.addHeader("Dto. especial");
            this.addHeader("Dto. pronto pago");
            this.addHeader("Bultos");
            this.addHeader("Kilos");
            this.addHeader("Volumen");
            this.addHeader("Observaciones albarán");
        }

        // These headers must mirror the cells appended in advance, including the optional series
        // column: 11 line columns without series, 12 with it.
        if (breakdown) {
            this.addHeader("Familia");
            this.addHeader("Nombre familia");
            this.addHeader("Artículo");
            this.addHeader("Descripción artículo");
            if (includeSeries) this.addHeader("Serie artículo");
            this.addHeader("T");
            this.addHeader("Cajas");
            this.addHeader("Unidades");
            this.addHeader("Precio");
            this.addHeader("Descuento");
            this.addHeader("Importe");
            this.addHeader("Observaciones línea");
        }
        this.finishRow();

        // Created after rowType is complete so the row has a slot for every column, the detail
        // ones included.
        row = new SQLRow(rowType);
    }

    @Override
    public boolean advance() throws IOException {
        // Returning false ends the output once the cursor is exhausted.
        if (!query.hasNext()) return false;

        // a row with ANYO carries the delivery note header; the following line rows reuse it
        if (query.get("ANYO") != null) {
            row.set(query);
            // Moving past the header row means the line fields below come from the following row;
            // for example, rows H1, L1, L2, H2, L3 give outputs H1+L1, H1+L2, H2+L3.
            query.next();
        }

        // Columns are 1-based, and the cached values repeat on every line of the same note.
        for (int i = 1; i <= rowType.getColumnCount(); i++) {
            this.addCell(row.get(i));
        }

        if (breakdown) {
            this.addCell(query.get("FAMILIA"));
            this.addCell(query.get("F.NOMBRE"));
            this.addCell(query.get("ARTICULO"));
            this.addCell(query.get("A.NOMBRE"));
            if (includeSeries) this.addCell(query.get("ARTSERIE"));
            this.addCell(query.get("TIPOLIN"));
            this.addCell(query.get("CAJAS"));
            this.addCell(query.get("UNIDADES"));
            this.addCell(query.get("PRECIO"));
            this.addCell(query.get("DESCUENTO"));
            this.addCell(query.get("IMPORTE"));
            this.addCell(query.get("OBSERV"));
            // Each output line consumes one line row; without breakdown only the header step moves
            // the cursor.
            query.next();
        }
        this.finishRow();

        return true;
    }
}
