/*
 * Packing list report: stores the management profile, sets up the base layout, then builds the
 * print dialog that fillParams uses to fill the parameter map; each view is a
 * PackingListDataSource.
 */
package app.sales;

public class PackingListReport extends ReportBase {
    ManagementParams profile;
    private PackingListPrintDialog listPage;


    public PackingListReport(AppContext context, ManagementParams profile) {
        super(context, "Packing List");
        this.profile = profile;
        initLayout();
        listPage = new PackingListPrintDialog(this);
    }



    @Override
    public void fillParams(FieldMap m) {
        listPage.applyParams(m);
    }



    @Override
    public BaseDocument2 newView(FieldMap parameters) {
        return new PackingListDataSource(this, parameters);
    }



} // fin de la clase PackingListReport
