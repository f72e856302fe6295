/*
 * Client maintenance window. Its main panel is a CustomerForm grid obtained through
 * createMainPanel, and it adds a series panel and a follow-up panel beside it. With buildData
 * false, neither the forms nor the layout are built by this constructor.
 */
package app.sales;

public class ClientForm extends ClientForm3 {
    ManagementParams source;
    CustomerForm grid;
    ClientSeriesPanel seriesPanel;
    FollowUpPanel2 detailPanel;

    public ClientForm(final AppContext appContext, final ManagementParams source) {
        this(appContext, source, true);
    }

    public ClientForm(final AppContext appContext, final ManagementParams source, final boolean buildData) {
        super(appContext, source.getTitle(), false);
        this.source = source;
        if (buildData) {
            this.createForms();
            this.layoutForms();
        }
    }

    @Override
    protected void createForms() {
        super.createForms();
        // Both panels read this.grid, which only createGrid assigns, so the grid must exist before
        // they are built.
        this.seriesPanel = new ClientSeriesPanel(this);
        this.detailPanel = new FollowUpPanel2(this, this.grid, this.settings);
    }

    protected CustomerForm createGrid() {
        // Stores the grid in the field as well as returning it, since other panels reach it
        // through this field.
        return grid = new CustomerForm(this, true);
    }

    @Override
    protected ClientPanel createMainPanel() {
        return this.createGrid();
    }

}
