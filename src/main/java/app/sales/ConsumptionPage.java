/*
 * Lays out and fills the printed pages of the consumption report. The constructor reads the flags,
 * optionally builds the selection lines, builds a ReportTable template and runs the query. The
 * template's columns and header text follow the same subject and DETALLAR rules as the export.
 * pageAt copies the template for each page and prints rows grouped by the subject column. Each key
 * change writes a subtotal for the previous group and a heading for the new one, while grand
 * totals keep running across pages. When the query is exhausted and room remains, the grand total
 * and selection lines follow. A page to which nothing was added comes back as null.
 */
package app.sales;

import data.jdbc.SQLQuery;
import lib.util.ObjectEquality;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class ConsumptionPage extends PageSource {

private SQLQuery rows;
private ReportTable layout;
/**
 * Kept across pageAt calls, so a group that continues on the next page gets no new heading.
 */
private Object lastKey;
private boolean valued;
private boolean pageBreak;
private ArrayList columns;
private AddressLines selectionList;

/**
 * A null subtotal means no group is open. A new group sets both to zero, and printSubtotal prints
 * them and sets them back to null. The grand totals start at zero and are never reset.
 */
private BigDecimal subtotalUnits, subtotalAmount;
private BigDecimal totalUnits = Numbers.ZERO, totalAmount = Numbers.ZERO;

final ConsumptionReport report;

ConsumptionPage (ConsumptionReport report, Rectangle bounds, Connection con, FieldMap params) {
    super (bounds);
    this.report = report;
    valued = params.getBoolean("VALORAR");
    pageBreak = params.getBoolean ("PAGINA");
    addSelection (params);
    buildColumns (params);
    rows = report.runQuery(con, params);
    }
    

private void addSelection (FieldMap p) {
    if (p.getBoolean("SELECCION") == false) return;
    
    selectionList = new AddressLines();
    selectionList.add (report.partyLabel, p.get(report.partyKind), p.get("S.NOMBRE"));
    selectionList.add ("Representante", p.get("REPRESENTANTE"), p.get("R.NOMBRE"));
    selectionList.add ("Proyecto", p.get("PROYECTO"), p.get("P.NOMBRE"));
    selectionList.addRange ("Artículo", p.get("ARTINI"), p.get("ARTFIN"));
    selectionList.add ("Familia", p.get("FAMILIA"), p.get("F.NOMBRE"));
    selectionList.add (this.report.partyClasses.getFlag(), this.report.partyClasses.getValue(), this.report.partyLabelPlural.toLowerCase());
    selectionList.add (this.report.articleClasses.getFlag(), this.report.articleClasses.getValue(), "artículos");
    selectionList.flush();
    }
    
    
private void buildColumns (FieldMap p) {
    // Used as the key of a text cell that titles the latest-movement columns in FALSE detail mode,
    // not as a data column.
    String preColumn = "ULTIMACOMPRA";
    Boolean detail = (Boolean) p.get("DETALLAR");
    boolean withReference = p.getBoolean("SUREFERENCIA");
    
    // estilos de la tabla y de las columnas de código según las columnas elegidas
    FontStyle titleBorderStyle = FontStyle.BODY;
    FontStyle columnsBorderStyle = FontStyle.PLAIN;
    // Examples: a party subject with detail set, valued and with reference gets the article
    // styles. Detail TRUE, valued and without reference falls to the else branch and gets the
    // reduced styles. Null detail keeps BODY and PLAIN.
    if (detail != null && valued && withReference) {
        if (this.report.subjectType.equals(this.report.partyKind)) {
            titleBorderStyle = FontStyle.ARTICLE_BODY;
            columnsBorderStyle = FontStyle.ARTICLE_CODE; }
        }
    else if (detail != null) {
        if (!valued && !withReference) {
            if (!detail && this.report.subjectType.equals(this.report.partyKind)) {
                titleBorderStyle = FontStyle.ARTICLE_BODY;
                columnsBorderStyle = FontStyle.ARTICLE_CODE; }
            }
        else {
            titleBorderStyle = this.report.subjectType.equals(this.report.partyKind) ? FontStyle.REDUCED_ARTICLE_BODY : FontStyle.REDUCED_PARTY_BODY;
            columnsBorderStyle = FontStyle.REDUCED_CODE; }
        }
    
    AmountFormatter unitsFormat = ScaledNumberField.newScaledField(8, this.report.schema);
    AmountFormatter amountFormat = new AmountFormatter(10,2);
    // The width of this column is left blank before the group title: partyKind for article
    // subjects, ARTICULO for party subjects.
    String groupColumn; // columna cuyo ancho se deja antes del título de grupo
    layout = new ReportTable (getSize(), titleBorderStyle);
    if (this.report.subjectType.equals("ARTICULO")) {  // show/print (groups or rows) = "Consumo de clientes por artículo"
        groupColumn = this.report.partyKind;
        if (withReference) {
            layout.addColumn ("SUREFERENCIA", columnsBorderStyle, "Su referencia", new TextFormat(15));
            layout.addGap();
            }
        layout.addColumn (this.report.partyKind, "Código", new IntegerFormat(this.report.schema.getCompanyCode()));
        layout.addGap();
        layout.addColumn ("C.NOMBREF", "Nombre", -3);
        layout.addGap();
        }
    else if (this.report.subjectType.equals(this.report.partyKind)) {    // show/print rows = "Consumo de artículos por cliente" and "Consumo de artículos por proveedor"
        groupColumn = "ARTICULO";
        layout.addColumn ("ARTICULO", columnsBorderStyle, "Código", new TextFormat(15));
        layout.addGap();
        layout.addColumn ("T.NOMBRE", titleBorderStyle, "Nombre", -3);
        layout.addGap();
        if (withReference) {
            layout.addColumn ("SUREFERENCIA", columnsBorderStyle, "Su referencia", new TextFormat(15));
            layout.addGap();
            }
        }
    else throw new AssertionError();
    
    if (detail == null) {       // show/print rows and without details
        layout.addColumn ("UNIDADES", "Unidades", unitsFormat);
        if (valued) { layout.addGap(); layout.addColumn ("IMPORTE", "Importe", amountFormat); }
        }
    else if (detail.booleanValue()) {    // show/print rows with all details
        layout.addColumn ("FECHA", "Fecha", new DateFormatter(false));
        layout.addGap();
        layout.addColumn ("DOCUMENTO", "Documento", new TextFormat("Tpv 123.12.WW.123456"));
        layout.addGap();
        layout.addColumn ("UNIDADES", "Unidades", unitsFormat);
        if (valued) {
            layout.addGap(); layout.addColumn ("PRECIO", "Precio", new AmountFormatter(6));
            layout.addGap(); layout.addColumn ("DESCUENTO", "% Dto", new AmountFormatter(4,2));
            layout.addGap(); layout.addColumn ("IMPORTE", "Importe", amountFormat);
            }
        }
    else {                  // show/print rows with latest detail
        layout.addColumn ("UNIDADES", "Unidades", unitsFormat);
        if (valued) { layout.addGap(); layout.addColumn ("IMPORTE", "Importe", amountFormat); }
        layout.addGap();
        layout.addColumn ("FECHA", "Fecha", new DateFormatter(false));
        layout.addGap();
        layout.addColumn ("DOCUMENTO", "Documento", new TextFormat("Tpv 123.12.WW.123456"));
        layout.addGap();
        layout.addColumn ("XUNIDADES", "Unidades", unitsFormat);
        if (valued) { layout.addGap(); layout.addColumn ("PRECIO", "Precio", new AmountFormatter(6)); }
        }
    
    // Captured after the data columns and before the title, total and text lines are added, so
    // printRecord gets only the data columns.
    columns = layout.getColumns();

    layout.endLine();
    layout.addSpacer (layout.cellBounds(groupColumn).width);
    layout.addGap();
    layout.addTitle (this.report.subjectType, FontStyle.GROUP_TITLE);
    layout.endLine();
    
    // The centred title cell runs from FECHA's left edge to the right edge of PRECIO, or of
    // XUNIDADES when not valued. Its width is that right edge minus FECHA's x.
    if (detail != null && detail.booleanValue() == false) {    // sólo muestra el más reciente
        Rectangle bounds = layout.cellBounds ("FECHA");
        Rectangle lastBounds = layout.cellBounds (valued ? "PRECIO" : "XUNIDADES");
        layout.addText (preColumn, bounds.x, (lastBounds.x + lastBounds.width - bounds.x), Alignment.CENTER);
        }
    
    // The TOTAL cell spans from the left margin up to the UNIDADES column, right aligned, so the
    // total label ends beside the units figure.
    layout.addText ("TOTAL", 0, layout.cellBounds("UNIDADES").x, Alignment.RIGHT);
    layout.addText ("TEXTO", FontStyle.PLAIN, -1);
    layout.endLine();

    // A date line is printed when either of the two dates is given.
    if (p.hasValue("FECHAINI") || p.hasValue("FECHAFIN")) {
        if (p.hasValue("FECHAINI")) {
            // With both dates, the from text, a blank TEXTO cell and the to text share one line.
            // With only one date, only that part is printed.
            layout.addBlank ("TEXTO", "Desde  " + p.getDate("FECHAINI").getDMY() + "  ");
            if (p.hasValue("FECHAFIN")) layout.addBlank ("TEXTO");
            }
        if (p.hasValue("FECHAFIN")) layout.addText ("TEXTO", "  Hasta  " + p.getDate("FECHAFIN").getDMY());
        layout.endRow();
        // An extra blank row follows the date line except in the latest-only mode, where the
        // latest-movement title comes next.
        if (detail == null || detail.booleanValue()) layout.endRow();
        }
        
    if (detail != null && detail.booleanValue() == false) {    // sólo muestra el más reciente
        if (this.report.partyKind.equals("CLIENTE")) layout.addText (preColumn, "Ú l t i m a   v e n t a");
        else if (this.report.partyKind.equals("PROVEEDOR")) layout.addText (preColumn, "Ú l t i m a   c o m p r a");
        else throw new AssertionError();
        layout.mergeCells (preColumn, preColumn);
        }
    
    layout.addRow (columns);
    }


/**
 * Does nothing when no group is open, so a second call or a call at page start prints nothing.
 * When valued, the UNIDADES cell is merged through IMPORTE.
 */
private void printSubtotal (ReportTable rt) { // print total record for the group (article, client or provider)
    if (subtotalUnits != null) {
        rt.endRow();
        rt.addText ("TOTAL", "Total:  ");
        rt.addText ("UNIDADES", subtotalUnits);
        if (valued) rt.addText ("IMPORTE", subtotalAmount);
        rt.mergeCells ("UNIDADES", valued ? "IMPORTE" : "UNIDADES");
        subtotalUnits = subtotalAmount = null;
        }
    }


/**
 * Prints only while a group is still open. If the query returned no rows, subtotalUnits stays null
 * and no grand total appears. Otherwise it closes the last group first and then prints the running
 * totals.
 */
private void printGrandTotal (ReportTable rt) {
    if (subtotalUnits != null) {
        printSubtotal (rt);
        rt.endRow();
        rt.addText ("TOTAL", "Total general:  ");
        rt.addText ("UNIDADES", totalUnits);
        if (valued) rt.addText ("IMPORTE", totalAmount);
        rt.mergeCells ("UNIDADES", valued ? "IMPORTE" : "UNIDADES");
        }
    }


private void printSelectionLines (ReportTable rt) { // imprime las líneas de selección mientras quepan en la página
    // Stops when the page has no rows left. The position lives in selectionList, so a later pageAt
    // call resumes from the next line.
    if (selectionList != null) while (rt.rowCount() > 0 && !selectionList.isDone()) {
        rt.addText ("TEXTO", selectionList.current());
        rt.endRow();
        }
    }


@Override
public PageBox pageAt (int pageNum) {
    boolean hadPage = false;    // true en cuanto se ha impreso algún registro en esta página
    PageBox rp = toPageBox();
    // A fresh copy of the template per page, so page rows never build up in layout itself.
    ReportTable rt = new ReportTable (layout);
    rp.fill (rt);
    int firstRowCount = rt.rowCount();
    
    while (true) {
        if (rows.hasNext() == false) break;
        if (rt.rowCount() < 1) break;
        
        // A group change needs 2 free rows for the subtotal, then 4 for the blank line, heading
        // and first record. On a shortfall it breaks with lastKey unchanged, so the next page
        // repeats the check, and printSubtotal then prints nothing. With pageBreak, a new group
        // after at least one record on this page is moved to the next page.
        if (ObjectEquality.isEqual(lastKey, rows.get(report.subjectType)) == false) { // print previous subtotal and start next group (article, client or provider)
            if (rt.rowCount() < 2) break;
            printSubtotal (rt);
            if (rt.rowCount() < 4) break;   // si no cabe el grupo: pasa a la página siguiente
            if (hadPage && pageBreak) break; // separa páginas por grupo
            lastKey = rows.get(report.subjectType);
            rt.endRow();
            rt.addText (report.subjectType, report.title + ":  " + lastKey + "  :  " + rows.get(report.nameColumn));
            rt.endRow();
            rt.endRow();
            subtotalUnits = subtotalAmount = Numbers.ZERO;
            }
        
        // Each row's units and amount feed both the open group's subtotal and the grand total,
        // whether or not the amounts are shown.
        BigDecimal units = rows.getBigDecimal("UNIDADES");
        subtotalUnits = subtotalUnits.add(units);
        totalUnits = totalUnits.add(units);
        BigDecimal amount = rows.getBigDecimal("IMPORTE");
        subtotalAmount = subtotalAmount.add(amount);
        totalAmount = totalAmount.add(amount);
        
        ReportBase.printRecord (rows, columns, rt);
        // Advances only after printing, so a row is never lost at a page break.
        rows.next();
        hadPage = true;
        }
    
    // The closing block needs 4 free rows. Otherwise the next pageAt call finds the query
    // exhausted, skips the loop and tries again here.
    if (rows.hasNext() == false && rt.rowCount() >= 4) {
        printGrandTotal (rt);
        printSelectionLines (rt);
        }
    
    // Null tells the caller that this page received nothing, which ends the page sequence.
    return (firstRowCount == rt.rowCount()) ? null : rp;
    }


} // class ConsumptionPage
