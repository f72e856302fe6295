package app.sales;

/**
 * A modal dialog of the framework (see {@link BaseDialog}).
 */
public class DialogBase extends BaseDialog
{
	public DialogBase(Object owner)
	{
		super(owner);
	}

	public DialogBase(Object owner, String title)
	{
		super(owner, title);
	}
}
