/*
 * Dialog that keeps the given toolbar config and opens a DatabaseUpdateDialog on itself.
 */
package app.sales;

public class DatabaseUpdate extends BaseDialog3 {

	ToolbarBase config;

	public DatabaseUpdate(AppContext ec, ToolbarBase config) {
		super(ec, "Actualización de bases de datos");
		this.config = config;
		new DatabaseUpdateDialog(this);
	}

}
