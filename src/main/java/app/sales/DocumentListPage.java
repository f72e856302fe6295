/*
 * Builds the printed pages of the document listing. The constructor reads the detail flag, builds
 * a column template and the filter summary lines, then runs the query. Each pageAt call copies the
 * template, prints any remaining summary lines and the headers, then fills rows from the query
 * until the page is full. Rows with a FECHA are documents and add to runningTotal; rows without
 * one are their detail lines. The query cursor, grouper and runningTotal are shared across calls,
 * so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;

import lib.util.XMap;

class DocumentListPage extends PageSource {
// .......... Instance variables ...............................................
    private SQLQuery query;
    private ReportTable table;
    private boolean detailed;
    /**
     * Columns of the document row; detailColumns stays null unless the listing is detailed.
     */
    private ArrayList summaryColumns;
    private ArrayList detailColumns;

    /**
     * Holds the filter summary lines until fillGroups prints them.
     */
    private AddressLines grouper = new AddressLines();
    /**
     * Set to null once the grand total is printed, which keeps the total from printing twice.
     */
    private BigDecimal runningTotal = Numbers.ZERO;

    final DocumentListReport owner;

// .......... Constructor ......................................................
    DocumentListPage(DocumentListReport report, Rectangle rectangle, XMap map) {
        super(rectangle);
        owner = report;

        // Read before buildColumns, which uses it to pick the document row's font.
        detailed = map.getBoolean("DETALLAR");
        buildColumns(map);
        buildGroups(map);
        query = owner.buildQuery(map);
    }

// .......... fun--- --- buildColumns .........................................
    private void buildColumns(XMap map) {
        // In detailed mode the document rows are highlighted so they stand apart from their detail
        // lines.
        FontStyle style = detailed ? FontStyle.HIGHLIGHT : FontStyle.DEFAULT;
        TextFormat textFormat = new TextFormat(15);
        IntegerFormat idFormat = new IntegerFormat(owner.database.getCompanyCode());
        AmountFormatter amountFormat = new AmountFormatter(10, 2);
        table = new ReportTable(getSize(), FontStyle.DEFAULT);

        table.addColumn("FECHA", style, "Fecha", new DateFormatter());
        table.addGap();
        table.addColumn("ALMACEN", style, "Alm.", new IntegerFormat(3));
        table.addColumn("CAJA", style, " Caja", new IntegerFormat(2));
        table.addGap();
        table.addColumn("TIPO", style, "Tipo", "Aparcado");
        table.addGap();
        table.addColumn("NUMERO", style, "Número", new IntegerFormat(6));
        table.addGap();
        table.addColumn("CLIENTE", style, "Cliente", idFormat);
        table.addGap();
        table.addColumn("NOMBRE", style, "Nombre");
        table.addGap();
        table.addColumn("VENDEDOR", style, "Vendedor", idFormat);
        table.addGap();
        table.addColumn("IMPORTE", style, "Importe", amountFormat);
        table.addGap();
        table.addColumn("TARJETA", style, "T", "X");
        // Captured before newLine, so it holds only the first template line's columns.
        summaryColumns = table.getRowColumns();

        // The second template line holds the TOTAL label and the TEXTO column, positioned from
        // IMPORTE's x; it carries the summary text and the grand total.
        table.newLine();
        table.addColumn("TOTAL", style, -1, Alignment.RIGHT);
        table.addGap();
        table.moveTo(0, table.getColumnBounds("IMPORTE").x);
        table.addColumn("TEXTO", FontStyle.GROUP);
        table.newLine();

        // The detail line is indented by the date column's width, so article data starts under the
        // second column.
        if (detailed) {
            table.indent(table.getColumnBounds("FECHA").width);
            table.addColumn("L.ARTICULO", FontStyle.CODE, "Artículo", textFormat);
            table.addGap();
            table.addColumn("L.NOMBRE", FontStyle.DETAIL, "Descripción");
            table.addGap();
            table.addColumn("L.ARTSERIE", FontStyle.CODE, "Serie", textFormat);
            table.addGap();
            table.addColumn("L.CAJAS", FontStyle.NUMBER, "Cajas", new IntegerFormat(5));
            table.addGap();
            table.addColumn("L.UNIDADES", FontStyle.NUMBER, "Unidades", ScaledNumberField.newScaledField(5, owner.database));
            table.addGap();
            table.addColumn("L.PRECIO", FontStyle.NUMBER, "Precio", new AmountFormatter(7, 2));
            table.addGap();
            table.addColumn("L.IMPORTE", FontStyle.NUMBER, "Importe", amountFormat);
            table.addGap();
            detailColumns = table.getRowColumns();
            table.moveTo(0, table.getColumnBounds("TARJETA").x);
        }
    }

// .......... fun--- --- buildGroups ..........................................
    private void buildGroups(XMap map) {
        grouper.addRange("Fecha",
                map.get("FECHAINI"),
                map.get("FECHAFIN"));
        // Cash is listed only together with a warehouse, since a cash register is identified
        // within its warehouse.
        if (map.get("ALMACEN") != null) {
            grouper.addItem("Almacén",
                    map.get("ALMACEN"),
                    map.get("ALMACEN_NOM"));
            grouper.addItem("Caja",
                    map.get("CAJA"),
                    map.get("CAJA_NOM"));
        }
        grouper.addItem("Cliente",
                map.get("CLIENTE"),
                map.get("CLIENTE_NOM"));
        grouper.addItem("Vendedor",
                map.get("VENDEDOR"),
                map.get("VENDEDOR_NOM"));

        // Each checked type adds ", name"; with TICKET and NOTA checked this gives ", ticket,
        // nota", and substring(2) yields "ticket, nota". With nothing checked, no Tipos line is
        // added.
        StringBuilder tipos = new StringBuilder();
        if (map.getBoolean("TICKET")) {
            tipos.append(", ticket");
        }
        if (map.getBoolean("FACTURA")) {
            tipos.append(", factura");
        }
        if (map.getBoolean("NOTA")) {
            tipos.append(", nota");
        }
        if (map.getBoolean("APARCADO")) {
            tipos.append(", aparcado");
        }
        if (tipos.length() > 0) {
            grouper.addItem("Tipos",
                    tipos.substring(2));
        }

        grouper.finish();
    }

// .......... fun--- --- fillGroups ............................................
    private void fillGroups(ReportTable table) {
        // grouper is shared, so its lines are printed on the first page; once isDone reports true,
        // later pages get only the headers.
        while (!grouper.isDone()) {
            table.setValue("TEXTO", (Object) grouper.nextLine());
            table.nextRow();
        }
        table.addHeaders(summaryColumns);
        if (detailed) {
            table.addHeaders(detailColumns);
        }
    }

// .......... fun--- --- pageAt ................................................
    @Override
    public PageBox pageAt(int pageNumber) {
        PageBox page = toPageBox();
        // Each page fills a copy so the template in the table field stays empty for the next page.
        ReportTable pageTable = new ReportTable(table);
        fillGroups(pageTable);

        // Measured after the summary and header rows, so those rows also count as page output.
        int startRows = pageTable.remainingRows();
        page.add(pageTable);
        while (pageTable.remainingRows() > 0 && query.hasNext()) {
            if (query.get("FECHA") != null) {
                ReportBase.fillRow(query, summaryColumns, pageTable);
                // Only document rows add to the total, so detail line amounts are not counted
                // twice.
                runningTotal = runningTotal.add(query.getBigDecimal("IMPORTE"));
            } else {
                ReportBase.fillRow(query, 2, detailColumns, pageTable);
            }
            query.next();
        }
        // The total is printed only when the data is exhausted and the page still has a free row.
        // Otherwise the next page prints it, under its own headers.
        if (pageTable.remainingRows() > 0 && !query.hasNext()
                && runningTotal != null) {
            pageTable.setValue("TOTAL", (Object) "Total General:");
            pageTable.setValue("IMPORTE", runningTotal);
            pageTable.markTotal("IMPORTE", "IMPORTE");
            runningTotal = null;
        }

        // Returning null when nothing was added ends the page sequence.
        return pageTable.remainingRows() < startRows ? page : null;
    }
}
