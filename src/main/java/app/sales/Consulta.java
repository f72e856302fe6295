package app.sales;

/**
 * A query window of the main frame, over a window of its owner.
 */
public class Consulta extends BaseWindow
{
	public Consulta(Object owner, String title)
	{
		super(owner, title);
	}

	/** Shows the window, sized to its contents, on the desktop of the main frame (unless it is on one). */
	public void display()
	{
		pack();
		setVisible(true);
		FormSupport.showLater(this, formSupport.context);
	}

	public void showWindow()
	{
		display();
	}

	/** Empties the query's fields. */
	public void clear()
	{
		formSupport.fields.clear();
	}
}
