package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.ObjectEquality;

/**
 * Implementación de las páginas a imprimir para el informe de pedidos pendientes por representante.
 */
class PendingOrderPage extends PageSource {

    /**
     * Referencia a la clase propietaria (para acceder al parámetro de filtrado).
     */
    final PendingRepReport owner;

    /**
     * Fuente de los datos del informe.
     */
    private SQLQuery query;

    /**
     * Definición de los datos del informe.
     */
    private ReportTable report;

    /**
     * Datos seleccionados en el filtro.
     */
    private AddressLines selection;

    /**
     * Read once in buildReport from the VALORAR, SEPARAR and ORDEN parameters and fixed for the
     * life of this page source.
     */
    private boolean valued;
    private boolean separate;
    private String groupField;
    private String descField;
    private String groupLabel;
    private String linkField;
    private String nameField;

    /**
     * Code of the representative or group whose heading is printed and whose totals are still
     * open; null once their totals have been printed.
     */
    private String currentRep;
    private String currentGroup;
    private BigDecimal repUnits = Numbers.ZERO;
    private BigDecimal repAmount = Numbers.ZERO;
    private BigDecimal groupUnits = Numbers.ZERO;
    private BigDecimal groupAmount = Numbers.ZERO;
    /**
     * Set to null after the general total is printed, so it cannot print twice on later pages.
     */
    private BigDecimal totalUnits = Numbers.ZERO;
    private BigDecimal totalAmount = Numbers.ZERO;

    /**
     * Crea la fuente de páginas para un determinado área de impresión.
     * @param owner Clase propietaria (para acceder al parámetro de filtrado).
     * @param box Tamaño del área de impresión.
     * @param con Conexión con la base de datos.
     * @param params Parámetros usados para la obtención de datos del informe.
     */
    PendingOrderPage(PendingRepReport owner, Rectangle box, Connection con, FieldMap params) {
        super(box);
        this.owner = owner;
        addSelection(params);
        buildReport(params);
        // Runs after buildReport, so the column layout is fixed before any row is read.
        query = owner.runQuery(con);
    }

    private void addSelection(FieldMap params) {
        if (!params.getBoolean("SELECCION"))
            return;
        selection = new AddressLines();

        // Se añade información de selección de datos de pedidos y clientes:

        selection.addCode("Representante", params.getValue("REPRESENTANTE"),
                                            params.getValue("REPRESENTANTE_NOM"));
        selection.addCode("Cliente", params.getValue("CLIENTE"),
                                            params.getValue("CLIENTE_NOM"));
        selection.addCode("Artículo", params.getValue("ARTICULO"),
                                            params.getValue("ARTICULO_NOM"));
        selection.addCode("Familia", params.getValue("FAMILIA"),
                                            params.getValue("FAMILIA_NOM"));
        selection.addRange("Fecha pedido", params.getValue("FECHAINI"),
                                           params.getValue("FECHAFIN"));
        selection.addRange("Fecha servicio", params.getValue("FSERINI"),
                                           params.getValue("FSERFIN"));
        selection.addTypes(owner.articleTypes, "artículos");
        selection.addTypes(owner.clientTypes, "clientes");
        selection.finish();
    }

    private void buildReport(FieldMap par) {
        // Only "ARTICULO" or "CLIENTE" are expected; any other value takes the client branch and
        // trips the assertion when assertions are enabled.
        groupField=par.getString("ORDEN");
        separate=par.getBoolean("SEPARAR");
        valued=par.getBoolean("VALORAR");
        // Se obtienen los estilos de presentación de datos:
        FontStyle s = valued ? FontStyle.COMPACT : FontStyle.STANDARD;
        // Se crea la tabla de impresión con los datos
        // correspondientes a artículos pendientes (primero, definidos
        // los campos que dependen del tipo de orden):
        ReportTable t = report = new ReportTable(getSize(), s);
        t.addColumn("NUMERO", "Nº", new TextFormat("WW.123456"));
        t.moveTo(4);
        t.addColumn("FPEDIDO", "F. pedido", new DateFormatter());
        t.addSpace();
        if (groupField.equals("ARTICULO")) {
            descField = "DESCRIP";
            groupLabel = "Artículo";
            // With grouping by article, each row shows the client code and name; with grouping by
            // client, it shows the article code and description.
            linkField = "CLIENTE"; nameField = "NOMBRE";
            t.addColumn("CLIENTE", "", new IntegerFormat(
                            owner.source.getCompanyCode()));
            t.addSpace(); t.addTextColumn("NOMBRE", "Cliente");
        }
        else {
            assert(groupField.equals("CLIENTE"));
            descField = "NOMBRE";
            groupLabel = "Cliente";
            linkField = "ARTICULO"; nameField = "DESCRIP";
            FontStyle ft = valued ? FontStyle.CODE_COMPACT : FontStyle.TEXT;
            FontStyle fx = valued ? FontStyle.TEXT_COMPACT : FontStyle.STANDARD;
            t.addStyledColumn("ARTICULO", ft, "Artículo", new TextFormat(15));
            t.addSpace(); t.addStyledTextColumn("DESCRIP", fx, "Descripción");
        }
        t.addSpace(); t.addColumn("FSERVICIO", "F. servicio", new DateFormatter());
        t.addSpace(); t.addColumn("UNIDADES", "Unidades",
                        ScaledNumberField.newScaledField(7, owner.source));
        if (valued) {
            t.addSpace(); t.addColumn("PRECIO", "Precio", new AmountFormatter(6));
            t.addSpace(); t.addColumn("DESCUENTO", "Dto.%", new AmountFormatter(4, 2));
            t.addSpace(); t.addColumn("IMPORTE", "Importe", new AmountFormatter(10, 2));
        }
        // The header line is kept so it can be appended as the last line of the layout after the
        // heading and total lines.
        ArrayList columns = t.getLine();
        t.newLine();
        t.addField("REPRESENTANTE", FontStyle.HEADING);
        t.newLine();
        t.moveTo(t.getBounds("FPEDIDO").x);
        t.addField(groupField, FontStyle.HEADING);
        t.newLine();
        Rectangle r = t.getBounds("FSERVICIO");
        // The total label ends at the right edge of the service date column, so it sits just left
        // of the units column.
        t.addPlacedField("TOTAL", 0, r.x + r.width, Alignment.RIGHT);
        t.addField("TEXTO", FontStyle.TEXT);
        t.newLine();
        t.addLine(columns);
    }

    /**
     * Returns false only when the previous representative's total does not fit, so the caller
     * stops the page and retries on the next one.
     */
    private boolean flushRepresentative(ReportTable t) {
        // Se determina el codigo del siguiente representante:
        String nr = query.hasNext()
                ? query.getString("REPRESENTANTE") : null;
        // Nothing to close when no representative is open, or when the next row has the same
        // representative.
        if (currentRep == null || currentRep.equals(nr)) return true;
         // Se comprueba si caben los totales del representante anterior:
        if (t.remainingLines() < 1) return false;
        // Assumes the representative value contains ':'; only the part before it goes into the
        // total label, e.g. "12 : Name" gives "12". Without a ':' substring throws.
        String cod = currentRep.substring(0,
                        currentRep.indexOf(':')).trim();
        t.setValue("TOTAL", "Total representante '" + cod + "':");
        t.setValue("UNIDADES", repUnits);
        if (valued) t.setValue("IMPORTE", repAmount);
        t.drawRule("UNIDADES", valued ? "IMPORTE" : "UNIDADES");
        currentRep = null; repUnits = repAmount = Numbers.ZERO;
        return true;
    }

    /**
     * Same contract as flushRepresentative but for the group; it is called first so group totals
     * print before representative totals.
     */
    private boolean flushGroup(ReportTable t) {
        // Se determina el código para el siguiente agrupación de datos:
        String ng = query.hasNext()
                ? query.getString(groupField) : null;
        String nr = query.hasNext()
                ? query.getString("REPRESENTANTE") : null;
        if (currentGroup == null || currentGroup.equals(ng)
                && ObjectEquality.isEqual(currentRep, nr))
                return true;
         // Se comprueba si caben los totales de la agrupación anterior:
        if (t.remainingLines() < 1) return false;
        t.setValue("TOTAL", "Total " + groupLabel + " '" + currentGroup + "':");
        t.setValue("UNIDADES", groupUnits);
        if (valued) t.setValue("IMPORTE", groupAmount);
        t.drawRule("UNIDADES", valued ? "IMPORTE" : "UNIDADES");
        groupUnits = groupAmount = Numbers.ZERO;
        currentGroup = null;
        return true;
    }

    private void flushTotal(ReportTable t) {
        // Se imprime el total de todos los datos:
        if (totalUnits != null) {
            t.lineFeed();
            t.setValue("TOTAL", "Total general:");
            t.setValue("UNIDADES", totalUnits);
            if (valued) t.setValue("IMPORTE", totalAmount);
            t.drawRule("UNIDADES", valued ? "IMPORTE" : "UNIDADES");
            totalUnits = null;
        }
    }

    /**
     * Prints as many selection lines as fit; the rest carry over to the next page because
     * selection keeps its position.
     */
    private void flushSelection(ReportTable t) {
        // Se imprimen los datos de selección:
        if (selection != null)
            while (t.remainingLines() > 0 && !selection.isDone()) {
                t.setValue("TEXTO", selection.nextLine());
                t.lineFeed();
            }
    }

    /**
     * Needs at least 5 free lines to start a new representative; with SEPARAR it also needs a full
     * empty page, where limit is the line count of a fresh page.
     */
    private boolean writeRepresentative(ReportTable t, int limit) {
        String cod = query.getString("REPRESENTANTE");
        if (!ObjectEquality.isEqual(currentRep, cod)) {
            if (t.remainingLines() < 5 || separate && t.remainingLines() < limit) return false;
            t.lineFeed();
            t.setValue("REPRESENTANTE", "Representante:   " + cod);
            t.lineFeed();
            currentRep = cod;
        }
        return true;
     }

    private boolean writeGroup(ReportTable t) {
        String cod = query.getString(groupField);
        if (!ObjectEquality.isEqual(currentGroup, cod)) {
            // A new group heading needs at least 3 free lines so it is not left alone at the
            // bottom of the page.
            if (t.remainingLines() < 3) return false;
             t.lineFeed();
             t.setValue(groupField, groupLabel + ":   " + cod
                                     + "   :   " + query.get(descField));
             t.printRow();
             currentGroup = cod;
         }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageBox pageAt(int page) {
        // Se crea una caja de impresión para los datos a imprimir:
        PageBox pg = toPageBox();
        ReportTable t = new ReportTable(report);
        // Line count of an empty page; used both as the SEPARAR threshold and to detect a page
        // that received nothing.
        int limit = t.remainingLines();
        pg.add(t);
         // Se recorren los datos disponibles:
        while (query.hasNext() && t.remainingLines() >= 1
                           && flushGroup(t)
                           && flushRepresentative(t)
                           && writeRepresentative(t, limit)
                           && writeGroup(t)) {
            // Se imprime el pedido pendiente actual:
            BigDecimal units = query.getBigDecimal("UNIDADES");
            repUnits = repUnits.add(units);
            groupUnits = groupUnits.add(units);
            totalUnits = totalUnits.add(units);
            t.setValue("NUMERO", query.get("NUMERO"));
            t.setValue("FPEDIDO", query.get("FPEDIDO"));
            t.setValue(linkField, query.get(linkField));
            t.setValue(nameField, query.get(nameField));
            t.setValue("FSERVICIO", query.get("FSERVICIO"));
            t.setValue("UNIDADES", units);
             if (valued) {
                BigDecimal amount = query.getBigDecimal("IMPORTE");
                repAmount = repAmount.add(amount);
                groupAmount = groupAmount.add(amount);
                totalAmount = totalAmount.add(amount);
                t.setValue("PRECIO", query.getBigDecimal("PRECIO"));
                t.setValue("DESCUENTO", query.getBigDecimal("DESCUENTO"));
                t.setValue("IMPORTE", amount);
             }
             // The row is advanced only after printing, so a row that did not fit is printed on
             // the next page.
             t.printRow(); query.next();
        }
        // Se imprimen también los totales generales si se ha acabado
        // de recorrer todos los datos:
        if (!query.hasNext()) {
            // Each closing step is guarded; whatever does not fit is printed on a later call
            // because its state stays set.
            if (t.remainingLines() >= 1) flushGroup(t);
            if (t.remainingLines() >= 1) flushRepresentative(t);
            if (t.remainingLines() >= 2) {  flushTotal(t); flushSelection(t); }
        }
        // A page with no lines used returns null, which marks the end of the report.
        return t.remainingLines() == limit ? null : pg;
    }

}
