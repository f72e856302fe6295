package app.sales;

/**
 * A window of the main frame with a title.
 */
public class BaseInternalFrame extends BaseWindow
{
	public BaseInternalFrame(String title)
	{
		super(title);
	}
}
