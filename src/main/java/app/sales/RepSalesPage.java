/*
 * Lays out the sales-by-representative report as printed pages. The constructor reads the mode
 * flags, prepares the optional selection summary, builds a template table of layout rows and runs
 * the owner's query. Each pageAt call copies the template and fills it from the shared cursor
 * until lines run out. The cursor, the open representative's totals, the grand totals and the
 * selection lines carry over between calls, so pages come out in call order and the page number is
 * not read.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Hoja de ventas por representante.
 */

class RepSalesPage extends PageSource {
    final SalesByRepReport owner;
    private ReportTable table;
    private SQLQuery query;
    /**
     * salesMode adds one line per sale, recognised by a non-null FECHA; separateRepPages moves
     * each new representative heading to a fresh page unless nothing has been printed on the
     * current one yet.
     */
    private boolean salesMode, separateRepPages;
    private String detailMode;
    /**
     * Representative whose total line is still pending; null when no group is open. The value -1
     * is printed as the total without representative.
     */
    private Integer currentRep;
    private BigDecimal repUnits, repAmount, repPrice, repPct;
    /**
     * Start at zero and grow with each summary row; grandAmount set to null later marks the grand
     * total as already printed.
     */
    private BigDecimal grandUnits = Numbers.ZERO, grandAmount = Numbers.ZERO;
    private AddressLines selection;

    RepSalesPage(SalesByRepReport output, Rectangle margins, Connection connection, FieldMap fields) {
        super(margins);
        owner = output;
        detailMode = fields.getString("DETALLAR");
        salesMode = fields.getBoolean("VENTAS");
        separateRepPages = fields.getBoolean("SEPPAGREP");

        addSelectionInfo(fields);
        buildColumns(fields);

        query = owner.runQuery(connection, fields);
    }

    /**
     * Builds the filter summary only when SELECCION is checked; otherwise selection stays null and
     * no summary lines are printed.
     */
    private void addSelectionInfo(FieldMap params) {
        if (!params.getBoolean("SELECCION"))
            return;
        selection = new AddressLines();

        selection.addCode("Representante", params.getText("REPRESENTANTE"), params.getText("REPRESENTANTE_NOM"));
        selection.addCode("Cliente", params.getText("CLIENTE"), params.getText("CLIENTE_NOM"));
        // Each chosen document kind is prefixed with a comma, and the first two characters are
        // dropped: with albaranes and tickets, the text ", albaranes, tickets" becomes "albaranes,
        // tickets".
        StringBuilder sb = new StringBuilder();
        if (params.getBoolean("ALBARANES"))
            sb.append(", albaranes");
        if (params.getBoolean("TICKETS"))
            sb.append(", tickets");
        if (params.getBoolean("TRABAJOS"))
            sb.append(", trabajos");
        if (sb.length() > 0)
            selection.addText("Ventas", sb.substring(2));
        // The situation is shown only when delivery notes or jobs are included. A value other than
        // P or F raises AssertionError, and the invoice date range is listed only for F.
        if (!params.isEmpty("SITUACION") && (params.getBoolean("ALBARANES") || params.getBoolean("TRABAJOS"))) {
            if (params.getText("SITUACION").equals("P"))
                selection.addText("Situación", "pendientes");
            else if (params.getText("SITUACION").equals("F"))
                selection.addText("Situación", "facturados");
            else
                throw new AssertionError();
            if (params.getText("SITUACION").equals("F"))
                selection.addRange("Fecha factura", params.getText("FACFECHAINI"), params.getText("FACFECHAFIN"));
        }
        selection.addCode("Artículo", params.getText("ARTICULO"), params.getText("ARTICULO_NOM"));
        selection.addCode("Familia", params.getText("FAMILIA"), params.getText("FAMILIA_NOM"));
        selection.addCode("Almacén", params.getText("ALMACEN"), params.getText("ALMACEN_NOM"));

        if (params.getBoolean("IMPBRUTOS"))
            selection.addText("", "Calcular importes brutos");
        if (params.getBoolean("INVENSINR"))
            selection.addText("", "Incluir ventas sin representante");
        if (params.getBoolean("LINEASTXT"))
            selection.addText("", "Incluir ventas no codificadas");
        selection.addClassification(owner.clientTypeFilter, "clientes");
        selection.addClassification(owner.articleTypeFilter, "articulos");

        selection.addSeriesFilter(owner.salesSeriesFilter, "series de albarán");
        selection.addSeriesFilter(owner.departmentFilter, "departamentos");
        selection.addSeriesFilter(owner.invoiceSeriesFilter, "series de facturación");
        selection.finish();
    }

    /**
     * Defines the template's layout rows: the item row, an optional representative heading row,
     * and a row with the optional sale columns, the right-aligned total label and the note text.
     * It then writes the date range and, in sales mode, the sale column headings into the template
     * table.
     */
    private void buildColumns(FieldMap params) {
        // In sales mode, codes and names use the sales styles; otherwise names are indented
        // whenever details are listed.
        FontStyle styleD = salesMode ? FontStyle.SALES_CODE : FontStyle.CODE;
        FontStyle styleT = detailMode == null ? FontStyle.NORMAL : FontStyle.INDENTED;
        FontStyle styleL = salesMode ? FontStyle.SALES_NAME : styleT;
        AmountFormatter countFormat = ScaledNumberField.newScaledField(8, owner.context);

        table = new ReportTable(getArea(), styleT);
        // Without detail, the code column holds the representative number, sized from the
        // context's code length and left without a heading; items get 15 text characters and
        // families 10.
        if (detailMode == null)
            table.addColumn("CODIGO", styleL, "", new IntegerFormat(owner.context.getCodeLength()));
        else if (detailMode.equals("ARTICULOS"))
            table.addColumn("CODIGO", styleD, "Artículo", new TextFormat(15));
        else if (detailMode.equals("FAMILIAS"))
            table.addColumn("CODIGO", styleD, "Familia", new TextFormat(10));
        else
            throw new AssertionError();
        table.addGap();

        table.addColumn("NOMBRE", styleL, detailMode == null ? "Representante" : "Nombre");
        table.addGap();

        if ("ARTICULOS".equals(detailMode)) {
            table.addColumn("CAJAS", "Cajas", new IntegerFormat(6));
            table.addGap();
        }

        table.addColumn("UNIDADES", "Unidades", countFormat);
        table.addGap();
        table.addColumn("IMPORTE", "Importe", new AmountFormatter(10, 2));
        table.addGap();
        table.addColumn("PRECIO", "Precio medio", new AmountFormatter(6));
        table.addGap();
        table.addColumn("PORCENT", "% Ventas", new AmountFormatter(5, 2));

        // The item row's columns are kept here so they can be passed to addColumns after the date
        // lines.
        ArrayList totalColumns = table.getColumns();
        table.endLayoutRow();

        // The representative heading starts after the code column's width plus a gap, so it lines
        // up with the name column.
        if (detailMode != null) {
            table.addSpace(table.getColumn("CODIGO").width);
            table.addGap();
            table.addColumn("REPRESENTANTE", FontStyle.GROUP_HEADER);
            table.endLayoutRow();
        }

        if (salesMode) {
            table.addColumn("FECHA", FontStyle.SALES_DETAIL, "Fecha", new DateFormatter(false));
            table.addGap();
            table.addColumn("NOMBREC", FontStyle.SALES_DETAIL, "Cliente", -1);
            table.addGap();
            table.addColumn("DOCUMENTO", FontStyle.SALES_DETAIL, "Documento", new TextFormat(15));
            // Sale lines span from the name column's x up to the units column's x, leaving the
            // numeric columns free.
            int x = table.getColumn("NOMBRE").x;
            table.setRange(x, table.getColumn("UNIDADES").x - x);
        }

        table.addColumn("TOTAL", -1, Alignment.RIGHT);
        table.addGap();
        // The total label and the note text share the area to the left of the units column.
        table.setRange(0, table.getColumn("UNIDADES").x);
        table.addColumn("TEXTO", FontStyle.NOTE);
        table.endLayoutRow();

        // Writes Desde and/or Hasta with whichever dates are set, followed by two line breaks.
        if (!params.isEmpty("FECHAINI") || !params.isEmpty("FECHAFIN")) {
            if (!params.isEmpty("FECHAINI"))
                table.setText("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");
            if (!params.isEmpty("FECHAFIN"))
                table.setValue("TEXTO", (Object) ("Hasta  " + params.getDate("FECHAFIN").getDMY()));
            table.newLine();
            table.newLine();
        }

        table.addColumns(totalColumns);

        if (salesMode) {
            table.setText("FECHA", "Fecha");
            table.setText("NOMBREC", "Cliente");
            table.setText("DOCUMENTO", "Documento");
            table.setText("UNIDADES", "Unidades");
            table.setText("IMPORTE", "Importe");
            table.setText("PRECIO", "Precio");
            table.newLine();
            table.underline("FECHA", "PRECIO");
        }
    }

    /**
     * Prints the open representative's total line and then clears currentRep, so a second call
     * prints nothing until a new group opens.
     */
    private void flushRepTotals(ReportTable table) {
        if (currentRep != null) {
            table.newLine();
            if (currentRep == -1)
                table.setValue("TOTAL", (Object) "Total sin representante:");
            else
                table.setValue("TOTAL", (Object) ("Total representante  " + currentRep + ":"));
            table.setValue("UNIDADES", repUnits);
            table.setValue("IMPORTE", repAmount);
            table.setValue("PRECIO", repPrice);
            table.setValue("PORCENT", repPct);
            table.printRow("UNIDADES", "PORCENT");
            currentRep = null;
        }
    }

    /**
     * grandAmount doubles as the printed flag: after the first call it is null, and later calls do
     * nothing.
     */
    private void flushGrandTotals(ReportTable table) {
        if (grandAmount != null) {
            table.newLine();
            table.setValue("TOTAL", (Object) "Total:");
            table.setValue("UNIDADES", grandUnits);
            table.setValue("IMPORTE", grandAmount);
            table.printRow("UNIDADES", "IMPORTE");
            grandAmount = null;
        }
    }

    /**
     * Prints as many summary lines as fit; the rest wait for the next page, because selection
     * keeps its own position.
     */
    private void flushTextLines(ReportTable table) {
        if (selection != null) {
            while (table.remainingLines() > 0 && !selection.isExhausted()) {
                table.setValue("TEXTO", (Object) selection.nextLine());
                table.newLine();
            }
        }
    }

    /**
     * Each pass of the loop consumes one cursor row; a break leaves that row unread, so the next
     * page starts with it.
     */
    @Override
    public PageBox pageAt(int n) {
        PageBox box = toPageBox();
        ReportTable table = new ReportTable(this.table);
        box.addTable(table);
        // Free lines on the empty copy; comparing against this value tells whether anything has
        // been printed on this page.
        int nItR = table.remainingLines();
        while (query.hasNext() && table.remainingLines() >= 1) {
            if (detailMode != null && query.get("REPRESENTANTE") != null) {
                // The previous group's total line needs at least two free lines.
                if (table.remainingLines() < 2)
                    break;

                flushRepTotals(table);
                // The new heading then needs at least four free lines, and with separate pages it
                // also needs an untouched page. Because currentRep is already cleared, the next
                // page does not repeat the total.
                if (table.remainingLines() < 4 || separateRepPages && table.remainingLines() < nItR)
                    break;

                // The group's totals are taken from its heading row, not summed from the rows
                // below it.
                currentRep = (Integer)query.get("REPRESENTANTE");
                repUnits = query.getBigDecimal("UNIDADES");
                repAmount = query.getBigDecimal("IMPORTE");
                repPrice = query.getBigDecimal("PRECIO");
                repPct = query.getBigDecimal("PORCENT");

                String name = query.getString("NOMBRE");
                // e.g. representative 7 named X gives "Representante  7  :  X"; a null name gives
                // Sin representante.
                String repLine = name == null ? "Sin representante" : "Representante  " + currentRep + "  :  " + name;
                table.newLine();
                table.setValue("REPRESENTANTE", (Object) repLine);
                table.newLine();
                table.newLine();
            }
            else if (salesMode && query.get("FECHA") != null) {
                table.setValue("FECHA", query.get("FECHA"));
                table.setValue("NOMBREC", query.get("NOMBREC"));
                table.setValue("DOCUMENTO", query.get("DOCUMENTO"));
                table.setValue("UNIDADES", query.get("UNIDADES"));
                table.setValue("IMPORTE", query.get("IMPORTE"));
                table.setValue("PRECIO", query.get("PRECIO"));
                table.printRow("FECHA", "PRECIO");
            }
            else {
                // Every other row is a summary row and adds its units and amount to the grand
                // totals.
                BigDecimal units = query.getBigDecimal("UNIDADES");
                BigDecimal amount = query.getBigDecimal("IMPORTE");
                grandUnits = grandUnits.add(units);
                grandAmount = grandAmount.add(amount);

                Object code = query.get("CODIGO");
                Object name = query.get("NOMBRE");
                if (detailMode == null) {
                    // Sin detallar, cada fila es un representante.
                    code = query.get("REPRESENTANTE");
                    // A null name shows Sin representante with an empty code.
                    if (name == null) {
                        code = null;
                        name = "Sin representante";
                    }
                }

                if ("ARTICULOS".equals(detailMode))
                    table.setValue("CAJAS", query.get("CAJAS"));
                table.setValue("CODIGO", code);
                table.setValue("NOMBRE", name);
                table.setValue("UNIDADES", units);
                table.setValue("IMPORTE", amount);
                table.setValue("PRECIO", query.get("PRECIO"));
                table.setValue("PORCENT", query.get("PORCENT"));
                table.printRow();
            }
            query.next();
        }
        // In detail mode, the open group's total closes the page whenever two lines remain, which
        // also clears currentRep.
        if (detailMode != null && table.remainingLines() >= 2)
            flushRepTotals(table);

        // The grand total and summary lines follow only once the cursor is exhausted and at least
        // two lines remain; otherwise a later call prints them.
        if (!query.hasNext() && table.remainingLines() >= 2) {
            flushGrandTotals(table);
            flushTextLines(table);
        }
        // Returns null when nothing was printed on the copy, for instance once the cursor, the
        // grand total and the summary lines are all used up.
        return nItR == table.remainingLines() ? null : box;
    }
}
