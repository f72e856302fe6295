/*
 * Defines the maximum and minimum stock report. Its dialog, printed pages and exported rows all
 * share the article classification panel created here. StockReportPage and StockReportRowSource
 * each call buildQuery, which passes the dialog parameters and the classification filter to the
 * INF_STOCK_MAX_MIN procedure and runs it. The TIPO parameter chooses between the above-maximum
 * and the below-minimum listing.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class StockLevelReport extends ReportBase {

    ManagementParams owner;

    protected TypeFilter classPanel;

    public StockLevelReport(AppContext context, ManagementParams owner) {
        this(context, owner, true);
    }

    /**
     * Passing false builds the report without opening the dialog, so openParamDialog can be called
     * later.
     */
    public StockLevelReport(AppContext context, ManagementParams owner,
                            boolean runAtInit) {
        super(context, "Listado de stocks m\u00e1ximos y m\u00ednimos");
        this.owner = owner;

        classPanel = new TypeFilter(context);
        classPanel.setVisibleRows(7);
        classPanel.setTypeTable("TIPOSART");

        if (runAtInit)
            openParamDialog();
    }

    protected void openParamDialog() {
        new StockReportDialog(this, true);
    }

    @Override
    public PageSource createPage(Rectangle bounds, Connection channel, FieldMap parameters) {
        return new StockReportPage(this,
                bounds, channel, parameters);
    }

    @Override
    public PageSource createTitledPage(Rectangle bounds, Connection channel,
                                       FieldMap parameters) {
        // TIPO must be set. Any value other than STOCKMAX gives the below-minimum title.
        String stype = parameters.getString("TIPO").equals("STOCKMAX")
                ? "sobre máximos" : "bajo m\u00ednimos";
        return new TitleBlock(bounds, getHeader(), "Listado de stocks " + stype);
    }

    @Override
    public ReportRows createRowSource(ReportOutput output,
                                      Connection channel, FieldMap parameters)
            throws IOException {
        return new StockReportRowSource(this,
                output, channel, parameters);
    }

    /**
     * Binds the eight arguments in the procedure's order, then runs the query before returning it,
     * so callers can read rows at once. Both the page and the row source rely on this.
     */
    protected SQLQuery buildQuery(Connection channel, FieldMap parameters) {
        SQLQuery query = new SQLQuery(channel,
                "CALL INF_STOCK_MAX_MIN (?,?,?,?,?,?,?,?)");
        int k = 1;
        query.set(k++, parameters.getValue("ARTINI"));
        query.set(k++, parameters.getValue("ARTFIN"));
        query.set(k++, parameters.getValue("FAMILIA"));
        query.set(k++, parameters.getValue("ALMACEN"));
        query.set(k++, parameters.getValue("AGRUPAR"));
        query.set(k++, parameters.getValue("TIPO"));
        query.set(k++, classPanel.getFilterMode());
        query.set(k++, classPanel.getFilterTypes());

        query.run();

        return query;
    }

}
