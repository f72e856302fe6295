/*
 * Window whose only content is a CategoryForm, which lays itself out while it is constructed.
 */
package app.sales;

public class CategoryWindow extends BaseWindow {
    public CategoryWindow(final AppContext appContext) {
        super(appContext);
        new CategoryForm(this);
    }
}
