/*
 * Writes the consumption report as plain rows. The constructor runs the report's query and emits
 * one header row. Each nextRow call then emits one data row from the current query row and
 * advances the query. Column order depends on the subject: ARTICULO puts article columns first, a
 * party subject puts party columns first. The trailing columns depend on the DETALLAR choice and
 * the VALORAR flag. The header branches and the data branches follow the same order, so each value
 * lands under its heading.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ConsumptionExport extends ReportRows {

private boolean valued;
private boolean withReference;
/**
 * Three-state: null means no detail, TRUE all detail lines, FALSE only the latest one. It is a
 * Boolean rather than a boolean so the null case is kept.
 */
private Boolean detail;

private SQLQuery rows;

final ConsumptionReport report;

ConsumptionExport (ConsumptionReport report, ReportOutput out, Connection con, FieldMap params)
throws IOException {
    super (out);
    this.report = report;
    valued = params.getBoolean("VALORAR");
    detail = (Boolean) params.get ("DETALLAR");
    withReference = params.getBoolean ("SUREFERENCIA");
    rows = report.runQuery(con, params);
    
    // partyLabel titles the party code column, and the name heading is repeated for both the
    // article and the party name.
    if (report.subjectType.equals("ARTICULO")) {
        add ("Artículo"); add ("Nombre");
        if (withReference) add ("Su referencia");
        add (report.partyLabel); add ("Nombre");
        }
    else {
        add (report.partyLabel); add ("Nombre");
        add ("Artículo"); add ("Nombre");
        if (withReference) add ("Su referencia");
        }
    
    if (detail == null) {
        add ("Unidades");
        if (valued) add ("Importe");
        }
    else if (detail) {
        add ("Fecha"); add ("Documento"); add ("Unidades");
        if (valued) { add ("Precio"); add ("% Dto"); add ("Importe"); }
        }
    else {
        add ("Unidades");
        if (valued) add ("Importe");
        add ("Fecha u.c.");
        add ("Documento u.c.");
        add ("Unidades u.c.");
        if (valued) add ("Precio u.c.");
        }
    
    endRow();
    }


@Override
public boolean nextRow () throws IOException {
    // Returning false ends the export. Otherwise the current row is written before rows.next(), so
    // the first query row is not skipped.
    if (rows.hasNext() == false) return false;
    
    if (report.subjectType.equals("ARTICULO")) {
        add (rows.get("ARTICULO")); add (rows.get("T.NOMBRE"));
        if (withReference) add (rows.get("SUREFERENCIA"));
        // partyKind doubles as the result column name holding the party code, CLIENTE or
        // PROVEEDOR.
        add (rows.get(this.report.partyKind)); add (rows.get("C.NOMBREF"));
        }
    else {
        add (rows.get(this.report.partyKind)); add (rows.get("C.NOMBREF"));
        add (rows.get("ARTICULO")); add (rows.get("T.NOMBRE"));
        if (withReference) add (rows.get("SUREFERENCIA"));
        }
    
    if (detail == null) {
        add (rows.get("UNIDADES"));
        if (valued) add (rows.get("IMPORTE"));
        }
    else if (detail) {
        add (rows.get("FECHA")); add (rows.get("DOCUMENTO")); add (rows.get("UNIDADES"));
        if (valued) { add (rows.get("PRECIO")); add (rows.get("DESCUENTO")); add (rows.get("IMPORTE")); }
        }
    else {
        add (rows.get("UNIDADES"));
        if (valued) add (rows.get("IMPORTE"));
        add (rows.get("FECHA"));
        add (rows.get("DOCUMENTO"));
        add (rows.get("XUNIDADES"));
        if (valued) add (rows.get("PRECIO"));
        }
    
    endRow();
    rows.next();
    return true;
    }


} // class ConsumptionExport
