package app.sales;

import javax.swing.JComponent;
import javax.swing.JWindow;

/**
 * The window shown while a program starts: the panel with its name and version.
 */
public class ProgressDialog extends JWindow
{
	public ProgressDialog(JComponent panel)
	{
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(null);
	}

	public void display()
	{
		setVisible(true);
		// Painted at once: the start that follows keeps the event thread busy.
		java.awt.Graphics g = getGraphics();
		if (g != null)
			paint(g);
	}
}
