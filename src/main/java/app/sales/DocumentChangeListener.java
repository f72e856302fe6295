/*
 * Keeps panel.hasContent in step with the text area's document and calls notifyParent only when
 * the area turns from empty to non-empty or back.
 */
package app.sales;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener implements DocumentListener
{
	final TextAreaPanel panel;

	DocumentChangeListener(TextAreaPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		// The flag makes a run of inserts notify the parent only once.
		if (!panel.hasContent)
		{
			panel.hasContent = true;
			panel.notifyParent(true);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		// A removal reports false only when the document length reaches zero.
		if (panel.textArea.getDocument().getLength() == 0)
		{
			panel.hasContent = false;
			panel.notifyParent(false);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
	}
}
