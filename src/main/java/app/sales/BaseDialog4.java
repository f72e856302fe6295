package app.sales;

/**
 * A modal dialog of the framework (see {@link BaseDialog}).
 */
public class BaseDialog4 extends BaseDialog
{
	public BaseDialog4(Object owner)
	{
		super(owner);
	}

	public BaseDialog4(Object owner, String title)
	{
		super(owner, title);
	}
}
