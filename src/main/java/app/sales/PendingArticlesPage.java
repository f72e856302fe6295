package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.ObjectEquality;

/**
 * Implementación de las páginas a imprimir para el informe de artículos pendientes por cliente o por proveedor.
 */
class PendingArticlesPage extends PageSource {

    /**
     * Referencia a la clase propietaria (para acceder al parámetro de filtrado).
     */
    final PendingArticlesReport owner;

    private SQLQuery query;
    private ReportTable report;
    private ArrayList columns;
    private AddressLines selection;

    private boolean valued;
    /**
     * Subject whose heading has been printed and whose total is still open; null when none is
     * open.
     */
    private Integer currentSubject;
    private BigDecimal subjectAmount = Numbers.ZERO;
    /**
     * Set to null once the general total is printed, so it appears only once.
     */
    private BigDecimal totalAmount = Numbers.ZERO;
    
    /**
     * Crea la fuente de datos para el listado.
     * @param owner Clase que describe el informe y proporciona acceso a la configuración de la aplicación.
     * @param b Área disponible para la impresión de datos.
     * @param con Conexión con la base de datos.
     * @param par Parámetros para el filtrado de datos.
     */
    PendingArticlesPage(PendingArticlesReport owner, 
                Rectangle b, Connection con, FieldMap par) {
        super(b);
        this.owner = owner;

        addSelection(par);
        buildReport(par);
        query = owner.pendingQuery(con);
    }

    private void addSelection(FieldMap params) {
        if (!params.getBoolean("SELECCION"))
            return;
            
        selection = new AddressLines();
        selection.addCode(owner.label, params.getValue("SUJETO"),
                                    params.getValue("SUJETO_NOM"));
        selection.addCode("Artículo", params.getValue("ARTICULO"),
                                    params.getValue("ARTICULO_NOM"));
        selection.addCode("Familia", params.getValue("FAMILIA"),
                                    params.getValue("FAMILIA_NOM"));
        selection.addRange("Fecha pedido", params.getValue("FECHAINI"),
                                    params.getValue("FECHAFIN"));
        selection.addRange("Fecha servicio", params.getValue("FSERINI"),
                                    params.getValue("FSERFIN"));
        selection.addTypes(owner.articleTypes, "artículos");
        selection.addTypes(owner.subjectTypes, 
                                owner.labelPlural.toLowerCase());
        selection.finish();
    }

    private void buildReport(FieldMap params) {
        valued=params.getBoolean("VALORAR");
        // Se obtienen los estilos de presentación de datos:
        FontStyle s = valued ? FontStyle.CONDENSED : FontStyle.STANDARD;
        FontStyle fx = valued ? FontStyle.CODE_CONDENSED : FontStyle.TEXT;
        // Se crea la tabla de impresión con los datos
        // correspondientes a artículos pendientes:
        ReportTable t = report = new ReportTable(getSize(), s);
        t.addColumn("NUMERO", "Nº", new TextFormat("WW.123456"));
        t.moveTo(4);
        t.addColumn("FPEDIDO", "F. pedido", new DateFormatter());
        t.addSpace(); t.addStyledColumn("ARTICULO", fx, "Artículo", new TextFormat(15));
        t.addSpace(); t.addTextColumn("DESCRIP", "Descripción");
        t.addSpace(); t.addColumn("FSERVICIO", "F. servicio", new DateFormatter());
        t.addSpace(); t.addColumn("UNIDADES", "Unidades",
                ScaledNumberField.newScaledField(7, owner.source));
        if (valued) {
            t.addSpace(); t.addColumn("PRECIO", "Precio", new AmountFormatter(6));
            t.addSpace(); t.addColumn("DESCUENTO", "Dto.%", new AmountFormatter(4, 2));
            t.addSpace(); t.addColumn("IMPORTE", "Importe", new AmountFormatter(10, 2));
        }
        columns = t.getLine();
        t.newLine();
        t.moveTo(t.getBounds("FPEDIDO").x);
        // A size of -1 lets the subject heading take the rest of the line.
        t.addSizedField("SUJETO", FontStyle.HEADING, -1);
        t.newLine();
        // The total label line exists only when valued; flushSubject and flushTotal do nothing
        // otherwise.
        if (valued) {
            t.addAlignedField("TOTAL", -1, Alignment.RIGHT);
            t.addSpace(); t.addSpan(0, t.getBounds("IMPORTE").x);
        }
        t.addField("TEXTO", FontStyle.TEXT);
        t.newLine();
        t.addLine(columns);
    }

    /**
     * Only prints when values are shown; the caller has already checked that space is left.
     */
    private void flushSubject(ReportTable t) {
        // Se imprimen los totales del sujeto anterior (cliente o proveedor):
        if (!valued || currentSubject == null)
            return;
        t.setValue("TOTAL", "Total " + owner.label.toLowerCase() 
                                + " " + currentSubject + ":");
        t.setValue("IMPORTE", subjectAmount);
        t.drawRule("IMPORTE", "IMPORTE");
        currentSubject = null;
        subjectAmount = Numbers.ZERO;
    }

    private void flushTotal(ReportTable t) {
        // Se imprime el total de todos los pedidos:
        if (!valued || totalAmount == null)
            return;
        t.lineFeed();
        t.setValue("TOTAL", "Total general:");
        t.setValue("IMPORTE", totalAmount);
        t.drawRule("IMPORTE", "IMPORTE");
        totalAmount = null;
    }

    private void flushSelection(ReportTable t) {
        // Se imprimen los datos de selección:
        if (selection != null)
            while (t.remainingLines() > 0 && !selection.isDone()) {
                t.setValue("TEXTO", selection.nextLine());
                t.lineFeed();
            }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageBox pageAt(int page) {
        // Se crea una caja de impresión para los datos a imprimir:
        PageBox pg = toPageBox();
        ReportTable t = new ReportTable(report);
        int limit = t.remainingLines(); pg.add(t);

        // Se recorren los datos disponibles:
        while (query.hasNext() && t.remainingLines() >= 1) {
            Integer subject = query.getInteger("SUJETO");
            // A new subject needs 5 free lines: the previous total plus the new heading and its
            // blank lines. Otherwise the page ends and the row is retried.
            if (!ObjectEquality.isEqual(currentSubject, subject)) {
                // Se comprueba si caben los totales del sujeto anterior:
                if (t.remainingLines() < 5) break;
                flushSubject(t);
                // Se imprime el código y nombre del siguiente sujeto:
                currentSubject = subject;
                t.lineFeed();
                t.setText("SUJETO", owner.label + ":   " +
                        subject + "   :   " + query.get("NOMBRE"));
                // The two line feeds leave the heading with a blank line before the first row.
                t.lineFeed(); t.lineFeed();
            }
            // Se añaden datos del pedido de materiales pendientes actual:
            if (valued) {
                BigDecimal amount = query.getBigDecimal("IMPORTE");
                totalAmount = totalAmount.add(amount);
                subjectAmount = subjectAmount.add(amount);
            }
            // Se copia la fila del pedido actual en el informe:
            ReportBase.fillRow(query, columns, t);
            // Se pasa al siguiente registro de datos:
            query.next();
        }
        // Se imprimen también los totales generales si se ha acabado
        // de recorrer todos los datos:
        if (!query.hasNext()) {
            if (t.remainingLines() >= 1) flushSubject(t);
            // The total needs 2 lines because of its leading line feed; if it does not fit,
            // totalAmount stays set and it prints on the next page.
            if (t.remainingLines() >= 2) { flushTotal(t); flushSelection(t); }
        }
        // Null marks that no further page holds data.
        return t.remainingLines() == limit ? null : pg;
    }

}
