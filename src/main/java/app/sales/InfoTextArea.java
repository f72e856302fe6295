/*
 * Shows multi-line text that cannot be edited and does not wrap, drawn in black on the normal
 * panel background with the default cursor.
 */
package app.sales;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class InfoTextArea extends JTextArea
{
	/**
	 * Read once from a new JPanel when the class loads, so the text area blends into the
	 * surrounding panels.
	 */
	private static Color background = new JPanel().getBackground();

	public InfoTextArea(String text)
	{
		super(text);
		setLineWrap(false);
		// Disabling the area makes it read-only, and the disabled text color set below keeps the
		// text black instead of grayed out.
		setEnabled(false);
		setBorder(null);
		setBackground(background);
		setDisabledTextColor(Color.black);
		setCursor(FormUtils.defaultCursor);
	}
}
