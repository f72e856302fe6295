package app.sales;

import javax.swing.JFrame;

/**
 * A top-level window of the program.
 */
public class BaseFrame extends JFrame
{
	public BaseFrame()
	{
	}

	public BaseFrame(String title)
	{
		super(title);
	}

	/** Lays out and paints the window again after its contents changed. */
	public void refreshView()
	{
		getContentPane().revalidate();
		repaint();
	}
}
