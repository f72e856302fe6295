/*
 * Shows the caret only while the text area has focus. When keepCaret is false, it also selects the
 * whole text on focus and drops the selection on loss.
 */
package app.sales;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusHandler implements FocusListener
{
	final TextAreaPanel panel;

	FocusHandler(TextAreaPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		panel.textArea.getCaret().setVisible(true);
		
		if (!panel.keepCaret)
		{
			String text = panel.textArea.getText();
			
			// The caret is placed at the end and then moved to 0, which leaves all the text
			// selected.
			panel.textArea.setCaretPosition(text.length());
			panel.textArea.moveCaretPosition(0);
		}
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		panel.textArea.getCaret().setVisible(false);
		
		if (!panel.keepCaret)
		{
			// Collapses the selection to its start.
			panel.textArea.setSelectionEnd(panel.textArea.getSelectionStart());
		}
	}
}
