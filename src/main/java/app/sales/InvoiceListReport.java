/*
 * Defines the invoice listing report. It holds the session and two type filters, one for client
 * types and one for invoice series, and creates its filter dialog. runQuery calls a stored
 * procedure with ten parameters in a fixed order: the dialog's values first, then the included and
 * excluded codes of each filter. Page output is delegated to PedidoDataBand and row export to
 * InvoiceListRows.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class InvoiceListReport extends ReportBase
{
    Session filter;
    TypeFilter clientFilter;
    TypeFilter seriesFilter;

    public InvoiceListReport(AppContext conf, Session filter)
    {
        super(conf, "Ventas - Listado de facturas");
        this.filter = filter;

        clientFilter = new TypeFilter(conf);
        clientFilter.setSize(6);
        clientFilter.setSource("TIPOSCLI");

        seriesFilter = new TypeFilter(conf, "Series facturas", 2, 30, "Incluir", "Excluir");
        seriesFilter.setSource("IVASREP");

        // The dialog is not stored here; it receives this report in its constructor.
        new InvoiceListDialog(this);
    }

    @Override
    public PageSource createPage(Rectangle rect, Connection conn, FieldMap params)
    {
        return new PedidoDataBand(this, rect, conn, params);
    }

    @Override
    public ReportRows createRows(ReportOutput dst, Connection conn, FieldMap params) throws IOException
    {
        return new InvoiceListRows(this, dst, conn, params);
    }


    SQLQuery runQuery(Connection conn, FieldMap p)
    {
        SQLQuery q = new SQLQuery(conn, "CALL INF_VENFACTURAS (?,?,?,?,?,?,?,?,?,?)");
        // The ten set calls fill the ten placeholders in order, so any new argument must go in the
        // procedure's matching position.
        int param = 1;

        q.set(param++, p.value("FECHAINI"));
        q.set(param++, p.value("FECHAFIN"));
        q.set(param++, p.value("CLIENTE"));
        q.set(param++, p.value("FORMAPAGO"));
        q.set(param++, p.value("DESGLOSAR"));
        q.set(param++, p.value("ORDEN"));
        q.set(param++, clientFilter.includedCodes());
        q.set(param++, clientFilter.excludedCodes());
        q.set(param++, seriesFilter.includedCodes());
        q.set(param++, seriesFilter.excludedCodes());
        q.run();

        return q;
    }
}
