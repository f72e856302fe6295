/*
 * Opens, under its own caption, the dialog that gathers the import's company and database.
 */
package app.sales;

public class ImportContabAction extends BaseDialog3 implements Numbers
{

	/**
	 * @param ctx
	 */
	public ImportContabAction(AppContext ctx)
	{
		super(ctx, "Crear ejercicio desde contabilidad");
		new ImportContabDialog(this);
	}

}
