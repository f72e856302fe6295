package app.sales;

/**
 * A module window whose form the subclass builds.
 */
public class BaseEditor extends BaseWindow
{
	public BaseEditor(AppContext context)
	{
		super(context);
	}
}
