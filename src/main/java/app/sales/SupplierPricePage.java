/*
 * Lays out the printed pages of the supplier price report, with one line per supplier price
 * grouped under article headings. The constructor builds a template table and runs the report's
 * query. Each pageAt call copies the template and keeps reading the same query. lastArticle
 * carries over between calls, so a continued article gets no new heading. The net price is
 * computed on each row from the price and the discount.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class SupplierPricePage extends PageSource {

    private SQLQuery query;
    private ReportTable columns;
    private ArrayList totals;

    final SupplierPriceReport2 report;

    private String lastArticle;

    SupplierPricePage(SupplierPriceReport2 report, Rectangle bounds
            , Connection channel, FieldMap parameters) {
        super(bounds);
        this.report = report;

        buildHeader(parameters);

        this.query = report.buildQuery(channel, parameters);
    }

    private void buildHeader(FieldMap parameters) {
        columns = new ReportTable(
                getSize(), FontStyle.NORMAL);
        columns.addColumn("PROVEEDOR", "Código",
                new IntegerFormat(report.owner.getCodeLength()));
        columns.addSeparator();
        columns.addColumn("C.NOMBREF", "Nombre", -1);
        columns.addSeparator();
        columns.addColumn("PRECIO", "Precio", new AmountFormatter(6));
        columns.addSeparator();
        columns.addColumn("M.SIMBOLO", FontStyle.CONDENSED,
                "", "123");
        columns.addSeparator();
        columns.addColumn("DESCUENTO", "% Dto", new AmountFormatter(4, 2));
        columns.addSeparator();
        columns.addColumn("NETO", "Neto", new AmountFormatter(9, 2));
        columns.addSeparator();
        columns.addColumn("FECHA", "Fecha", new DateFormatter());
        columns.addSeparator();
        columns.addColumn("REFERENCIA", FontStyle.TEXT,
                "Referencia", new TextFormat(15));

        totals = columns.getColumnKeys();
        columns.newLayoutRow();

        // The article heading is indented to line up with the supplier name column.
        columns.setIndent(columns.getColumnBounds("C.NOMBREF").x);
        columns.addColumn("ARTICULO", FontStyle.GROUP_HEADER, -1);
        columns.newLayoutRow();
        // A chosen family is printed once above the rows.
        if (!parameters.isNull("FAMILIA")) {
            columns.addColumn("TEXTO", FontStyle.TEXT, -1);
            columns.newLayoutRow();
            columns.setValue("TEXTO", (Object) ("Familia:  "
                    + parameters.getValue("FAMILIA") + " : "
                    + parameters.getValue("F.NOMBRE")));
            columns.printLine();
            columns.printLine();
        }
        columns.useColumns(totals);
        // the net price is computed per row, not copied from the query
        totals.remove("NETO");
    }

    @Override
    public PageBox pageAt(int n) {
        PageBox page = toPageBox();
        ReportTable table = new ReportTable(columns);
        // Lines left on an empty table, used at the end to tell whether anything was printed.
        int initial = table.getRemainingLines();
        page.addTable(table);

        while (query.hasNext() && table.getRemainingLines() >= 1) {
            if (!lib.util.ObjectEquality.isEqual(
                    lastArticle, query.get("ARTICULO"))) {
                // A new article needs four lines, three for its heading and one for a price, or
                // else it moves to the next page.
                if (table.getRemainingLines() < 4)
                    break;
                lastArticle = query.getString("ARTICULO");
                table.printLine();
                table.setValue("ARTICULO", (Object) ("Artículo:  " + lastArticle
                        + "  :  " + query.get("A.NOMBRE")));
                table.printLine();
                table.printLine();
            }

            // The net value is set on the table before fillRow copies the other columns from the
            // query.
            BigDecimal total = ArticlePricing.applyDiscount(
                    query.getBigDecimal("PRECIO")
                    , query.getBigDecimal("DESCUENTO"));
            table.setValue("NETO", total);

            ReportBase.fillRow(query, totals, table);
            query.next();
        }

        // If no line was used the page is empty, and null ends the report.
        return table.getRemainingLines() < initial ? page : null;
    }

}
