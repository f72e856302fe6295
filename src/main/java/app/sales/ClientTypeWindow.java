/*
 * Window for client types. With buildData false, initialize is skipped, so an overriding
 * createGrid can supply another grid and initialize can be called later. createTypesCatalog builds
 * a descriptor over CLIENTEST.
 */
package app.sales;

public class ClientTypeWindow extends BaseWindow {
    protected ClientTypeWindow2 grid;

    public ClientTypeWindow(final AppContext appContext) {
        this(appContext, true);
    }

    public ClientTypeWindow(final AppContext appContext, final boolean buildData) {
        super(appContext);
        if (buildData)
            initialize();
    }

    protected void initialize() {
        // The grid is stored first and then laid out, so buildLayout runs on whatever createGrid
        // returned.
        grid = createGrid();
        grid.buildLayout();
    }

    public static FormDescriptor createTypesCatalog(final AppContext appContext) {
        return new FormDescriptor(appContext, "Tipos de clientes", "CLIENTEST", 3, 40);
    }

    protected ClientTypeWindow2 createGrid() {
        return new ClientTypeWindow2(this);
    }
}
