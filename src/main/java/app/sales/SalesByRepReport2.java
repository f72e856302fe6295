/*
 * Defines the client-sales-by-representative report. It holds four include/exclude filters under
 * their storage keys, opens its selection dialog, and supplies the page, title-page and row
 * sources. Both queries call INF_REPVENCLI with a single array parameter. buildQuery packs the
 * positional dialog values and the filters and returns the query without running it.
 * buildDetailQuery packs only the detail flag and the two order choices, and runs the query before
 * returning, since RepClientRows reads it right away.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Listado de ventas de clientes por representante.
 */
public class SalesByRepReport2 extends ReportBase {
    /**
     * Session that supplies the code length for the dialog's code fields.
     */
    Session params;
    /**
     * Shared with the dialog, which shows them and stores them on commit; the three series filters
     * offer Incluir and Excluir modes.
     */
    TypeFilter clientTypes, albaranSeries, departments, invoiceSeries;

    public SalesByRepReport2(AppContext context, Session params) {
        super(context, "Ventas de clientes por representante");

        this.params = params;
        clientTypes = new TypeFilter(context);
        clientTypes.setKey("TIPOSCLI");
        albaranSeries = new TypeFilter(context, "Series de albaranes\n", 2, 15, "Incluir", "Excluir");
        albaranSeries.setKey("VENSERIES");
        departments = new TypeFilter(context, "Departamentos\n", 2, 15, "Incluir", "Excluir");
        departments.setKey("DEPARTAMENTOS");
        invoiceSeries = new TypeFilter(context, "Series de facturas\n", 2, 15, "Incluir", "Excluir");
        invoiceSeries.setKey("IVASREP");

        // Creating the dialog binds the filters into its tabs; the reference is not kept here.
        new SalesByRepDialog(this);
    }

    @Override
    public SQLQuery buildQuery(Connection conn, FieldMap params) {
        XArray args = new XArray();
        // The fields bound up to TRABAJOS go in the order they were bound, as positional parameters.
        for ( int n = 1; n <= params.indexOf("TRABAJOS"); n++)
            args.add(params.get(n));
        // Each filter goes as the procedure reads it: its mode, then its list.
        args.add(clientTypes.getMode());
        args.add(clientTypes.getValues());
        args.add(albaranSeries.getMode());
        args.add(albaranSeries.getValues());
        args.add(departments.getMode());
        args.add(departments.getValues());
        args.add(invoiceSeries.getMode());
        args.add(invoiceSeries.getValues());
        SQLQuery query = new SQLQuery(conn, "CALL INF_REPVENCLI (?)");
        query.set(1, args);
        return query;
    }

    @Override
    public PageSource createPage(Rectangle margins, Connection conn, FieldMap params) {
        return new RepresentativeSalesPage(this, margins, conn, params);
    }

    @Override
    public PageSource createTitlePage(Rectangle margins, Connection conn, FieldMap params) {
        return new TitleBlock(margins, getHeaderData(), params.getString("TITULO"));
    }

    @Override
    public ReportRows createRowSource(ReportOutput output, Connection conn, FieldMap params) throws IOException {
        return new RepClientRows(this, output, conn, params);
    }

    /**
     * The array order is detail flag, then representative order, then client order.
     */
    SQLQuery buildDetailQuery(Connection conn, FieldMap params) {
        XArray args = new XArray();
        args.add(params.getBoolean("DETALLAR"));
        args.add(params.getText("ORDENREP"));
        args.add(params.getText("ORDENCLI"));
        SQLQuery query = new SQLQuery(conn, "CALL INF_REPVENCLI (?)");
        query.set(1, args);
        query.run();
        return query;
    }
}
