/*
 * Builds the point-of-sale document list. The constructor opens the filter form on this report,
 * and createView returns a document list view that carries the report header.
 */
package app.sales;

public class PosDocumentReport extends ReportBase {

    ManagementParams database;

    public PosDocumentReport(AppContext context, ManagementParams owner) {
        super(context, "TPV - Listado de documentos");
        this.database = owner;

        new DocumentFilterForm(this);
    }

    @Override
    public ExportFormat createView() {
        ExportFormat view = new DocumentListReport(this);
        view.setHeader(getHeader());

        return view;
    }

}
