/*
 * Text area that offers each key event to its TextAreaPanel's handleKey first; Swing's own
 * handling runs only for events handleKey left unconsumed.
 */
package app.sales;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.text.Document;

class KeyAwareTextArea extends JTextArea
{
	final TextAreaPanel panel;

	KeyAwareTextArea(TextAreaPanel panel, Document doc, String text, int rows, int cols)
	{
		super(doc, text, rows, cols);
		this.panel = panel;
	}

	@Override
	protected void processKeyEvent(KeyEvent e)
	{
		panel.handleKey(e);
		
		if (!e.isConsumed())
			super.processKeyEvent(e);
	}
}
