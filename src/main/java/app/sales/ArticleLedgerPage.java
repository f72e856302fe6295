/*
 * Lays out the pages of an article traceability listing. The constructor builds a template table
 * with eleven columns and a title block for the requested article and series, then runs the
 * owner's trace query once. Each pageAt call copies that template and fills it with query rows
 * until the page has no room left or the query ends. It moves the shared cursor as it goes, so
 * pages must be requested in order, and the pageIndex argument is not read.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class ArticleLedgerPage extends PageSource {

    /**
     * Code and series of the requested article; every query row is compared against both to decide
     * which columns it fills and merges.
     */
    private String articleCode, seriesCode;
    /**
     * Trace query cursor, opened once in the constructor and consumed across successive pageAt
     * calls.
     */
    private SQLQuery query;
    /**
     * Template built once by buildLayout; pageAt copies it so each page starts from the same
     * columns and title rows.
     */
    private ReportTable table;

    final TraceabilityReport owner;

    ArticleLedgerPage(TraceabilityReport owner, Rectangle pageSize, Connection connection, FieldMap params) {
        super(pageSize);
        this.owner = owner;

        articleCode = params.getText("ARTICULO");
        seriesCode = params.getText("ARTSERIE");
        this.buildLayout(params);
        this.query = owner.runTraceQuery(connection);
    }

    private void buildLayout(FieldMap params) {
        ReportTable report = table = new ReportTable(getSize(), FontStyle.TABLE_BODY);

        // One formatter instance serves both the entries and the exits columns.
        AmountFormatter scaled = ColumnFactory.newScaledField(7, owner.filter);

        report.addColumn("ARTICULO", FontStyle.CODE_COLUMN, "Artículo", new TextFormat(15));
        report.endColumn();
        report.addColumn("DESCRIP", "Descripción");
        report.endColumn();
        report.addColumn("ARTSERIE", FontStyle.CODE_COLUMN, "Serie", new TextFormat(15));
        report.endColumn();
        report.addColumn("FECHA", "Fecha", new DateFormatter());
        report.endColumn();
        report.addColumn("ALMACEN", "Alm.", new IntegerFormat(3));
        report.endColumn();
        // This column has an empty caption; the name column beside it carries the label for both.
        report.addColumn("SUJETO", "", new IntegerFormat(owner.filter.getCompanyCode()));
        report.endColumn();
        report.addColumn("NOMBRE", "Sujeto");
        report.endColumn();
        report.addColumn("DOCUMENTO", "Documento", "1234.WW.123456");
        report.endColumn();
        report.addColumn("TIPO", "Tipo", "Fabricación");
        report.endColumn();
        report.addColumn("ALMENT", "Entradas", scaled);
        report.endColumn();
        report.addColumn("ALMSAL", "Salidas", scaled);

        // The header list is captured before the article title rows are added and restored at the
        // end, so the headers are the column captions alone.
        ArrayList headers = report.captureHeaders();

        report.beginRow();
        report.setValue("TEXTO", FontStyle.ITALIC_TEXT);
        report.beginRow();
        // The article name comes from params key NOMBRE; a second text on the same row gives the
        // series.
        report.setValue("TEXTO", "Artículo:  " + params.getValue("ARTICULO") + " : " + params.getValue("NOMBRE"));
        report.setValue("TEXTO", "   Serie:  " + params.getValue("ARTSERIE"));
        report.endRow();
        report.endRow();

        report.setHeaders(headers);
    }

    @Override
    public PageBox pageAt(int pageIndex) {
        PageBox page = this.toPageBox();

        ReportTable report = new ReportTable(table);
        // Records the free rows of the fresh copy so the return test can tell whether this page
        // received any data.
        int rowsBefore = report.rowsLeft();

        page.fillTable(report);
        while (query.hasNext() && report.rowsLeft() > 0) {
            // rows of the requested article leave the article columns empty
            boolean sameArticle = articleCode.equals(query.get("ARTICULO")) && seriesCode.equals(query.get("ARTSERIE"));

            if (!sameArticle) {
                report.setValue("ARTICULO", query.get("ARTICULO"));
                report.setValue("DESCRIP", query.get("DESCRIP"));
                report.setValue("ARTSERIE", query.get("ARTSERIE"));
            }
            report.setValue("FECHA", query.get("FECHA"));
            report.setValue("ALMACEN", query.get("ALMACEN"));
            report.setValue("SUJETO", query.get("SUJETO"));
            report.setValue("NOMBRE", query.get("NOMBRE"));
            report.setValue("DOCUMENTO", query.get("DOCUMENTO"));
            report.setValue("TIPO", owner.movementLabel(query));
            report.setValue("ALMENT", query.get("ALMENT"));
            report.setValue("ALMSAL", query.get("ALMSAL"));

            // The merge range follows which cells were filled: FECHA to ALMSAL for the requested
            // article, the full ARTICULO to ALMSAL range for any other article or series.
            if (sameArticle) {
                report.mergeCells("FECHA", "ALMSAL");
            }
            else {
                report.mergeCells("ARTICULO", "ALMSAL");
            }
            // The cursor moves only after a row was written, so when the page fills, the next
            // unread row stays for the following page.
            query.next();
        }

        // With the query exhausted the loop adds nothing, rowsLeft stays equal to rowsBefore, and
        // null is returned instead of an empty page.
        return report.rowsLeft() < rowsBefore ? page : null;
    }
}
