package app.sales;

/**
 * Clase ventana base de ventas con su diálogo de importación de ficheros CSV.
 */
public abstract class SalesWindow extends BaseDialog3 {

	Session params;
	String entityLabel;
	String tableName;
	String procedureName;
	ImportDialog importDialog;

	public SalesWindow(AppContext appCtx, Session params, String entityLabel, String tableName, String procedureName,
		String label) {

		super(appCtx, "Ventas - " + label);
		this.params = params;
		this.entityLabel = entityLabel;
		this.tableName = tableName;
		this.procedureName = procedureName;
		importDialog = new ImportDialog(this);
	}
}
