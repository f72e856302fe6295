package app.sales;

/**
 * A modal dialog of the framework (see {@link BaseDialog}) that builds its own buttons.
 */
public class BaseDialog4 extends BaseDialog
{
	public BaseDialog4(Object owner)
	{
		this(owner, null);
	}

	public BaseDialog4(Object owner, String title)
	{
		super(owner, title);
		// The dialog lays out its own Aceptar and Cancelar (SignatureWindow): the framework's row goes.
		java.awt.Container pane = getRootPane().getContentPane();
		pane.remove(((java.awt.BorderLayout) pane.getLayout()).getLayoutComponent(java.awt.BorderLayout.SOUTH));
	}
}
