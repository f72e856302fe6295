/*
 * Backup dialog whose constructor immediately creates a folder picker dialog owned by it.
 */
package app.sales;

public class BackupWindow extends BaseDialog3 {

    public BackupWindow(AppContext appContext) {
        super(appContext, "Copia de seguridad de todo");
        new FolderPickerDialog(this);
    }
}
