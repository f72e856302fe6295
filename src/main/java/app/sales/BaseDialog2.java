package app.sales;

/**
 * A modal dialog of the framework (see {@link BaseDialog}).
 */
public class BaseDialog2 extends BaseDialog
{
	public BaseDialog2(Object owner)
	{
		super(owner);
	}

	public BaseDialog2(Object owner, String title)
	{
		super(owner, title);
	}
}
