/*
 * Lays out the printed pages of the stock level report. The constructor reads the options, builds
 * a template table and then runs the report's query. Each pageAt call copies the template and
 * keeps reading the same query from where the previous page stopped, so pages must be requested in
 * order. Rows are grouped under family headings. lastFamily persists between calls, so a family
 * that continues on the next page gets no new heading.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class StockReportPage extends PageSource {

    private SQLQuery query;
    private ReportTable columns;
    private String type;
    private String lastFamily;
    private boolean groupStocks;
    private boolean splitPages;
    /**
     * Keys of the detail columns, which are passed to fillRow for each row.
     */
    private ArrayList totals;

    final StockLevelReport report;

    StockReportPage(StockLevelReport report,
                    Rectangle bounds, Connection channel, FieldMap parameters) {
        super(bounds);

        this.report = report;
        this.type = parameters.getString("TIPO");
        this.groupStocks = parameters.getBoolean("AGRUPAR");
        this.splitPages = parameters.getBoolean("PAGINA");

        buildHeader(parameters);

        this.query = report.buildQuery(channel, parameters);
    }

    private void buildHeader(FieldMap parameters) {
        String id;

        AmountFormatter sf =
                ScaledNumberField.newScaledField(7, report.owner);
        // warehouse columns only when stocks are not grouped and no warehouse was chosen
        boolean showWarehouses = !groupStocks && parameters.isNull("ALMACEN");

        // Warehouse columns make the row wider, so the table switches to the small font.
        columns = new ReportTable(getSize(), showWarehouses
                ? FontStyle.SMALL : FontStyle.NORMAL);
        id = "ARTICULO";
        columns.addColumn(id, showWarehouses ? FontStyle.CONDENSED :
                        FontStyle.TEXT,
                "Artículo", new TextFormat(15));
        columns.addSeparator();
        columns.addColumn("A.NOMBRE", "Nombre", -3);
        columns.addSeparator();
        if (showWarehouses) {
            columns.addColumn("ALMACEN", "", new IntegerFormat(3));
            columns.addSeparator();
            columns.addColumn("M.NOMBRE", "Almac\u00e9n", -2);
            columns.addSeparator();
        }
        columns.addColumn("STOCKUNI", "Stock", sf);
        columns.addSeparator();
        columns.addColumn(type, type.equals("STOCKMAX") ? "Máximo" : "M\u00ednimo", sf);

        // Taken before the heading rows are added, so only the detail columns are filled from the
        // query.
        totals = columns.getColumnKeys();
        columns.newLayoutRow();

        // The family heading starts after the width of the article column.
        columns.setIndent(columns.getColumnBounds(id).width);
        columns.addSeparator();
        columns.addColumn("FAMILIA", FontStyle.GROUP_HEADER, -1);
        columns.newLayoutRow();
        // When one warehouse is chosen, its code and name are printed once at the top instead of
        // in a column.
        if (!parameters.isNull("ALMACEN")) {
            columns.addColumn("TEXTO", FontStyle.TEXT, -1);
            columns.newLayoutRow();
            columns.setValue("TEXTO", (Object) ("Almacén:  "
                    + parameters.getValue("ALMACEN") + " : "
                    + parameters.getValue("A.NOMBRE")));
            columns.printLine();
            columns.printLine();
        }
        columns.useColumns(totals);
    }

    @Override
    public PageBox pageAt(int n) {
        boolean rows = false;

        PageBox page = toPageBox();
        ReportTable table = new ReportTable(columns);
        page.addTable(table);

        // Reads on from where the last page stopped; n is not used.
        while (query.hasNext() && table.getRemainingLines() >= 1) {
            if (!lib.util.ObjectEquality.isEqual(
                    lastFamily, query.get("FAMILIA"))) {
                // A new family needs four lines: three for its heading and one for a row. With
                // three lines left the page ends and the heading moves to the next page. With page
                // splitting on, a new family also ends any page that already has rows.
                if (table.getRemainingLines() < 4 || (rows && splitPages))
                    break;
                lastFamily = query.getString("FAMILIA");
                table.printLine();
                table.setValue("FAMILIA", (Object) ("Familia:  " + lastFamily
                        + "  :  " + query.get("F.NOMBRE")));
                table.printLine();
                table.printLine();
            }
            ReportBase.fillRow(query, totals, table);
            query.next();
            rows = true;
        }
        // Null tells the caller that no rows were left.
        return rows ? page : null;
    }

}
