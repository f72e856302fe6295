/*
 * Database import dialog that keeps the given path and hands itself to an ImportDatabaseForm
 * created in the constructor.
 */
package app.sales;

public class ImportDatabaseDialog extends BaseDialog3 {
// .......... Instance variables ...............................................
    String path;

// .......... Constructors ....................................................
    public ImportDatabaseDialog(AppContext context, String path) {
        super(context, "Importar base de datos");
        this.path = path;
        new ImportDatabaseForm(this);
    }
}
