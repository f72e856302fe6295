package app.sales;

/**
 * A process of the menus that runs the stored procedure of its code.
 */
public abstract class ProcessBase extends BaseDialog3
{
	protected ProcessBase(AppContext context, String title)
	{
		super(context, title);
	}

	/** The name of the procedure that the process runs, for the processes that name one. */
	protected String getCode()
	{
		return null;
	}
}
