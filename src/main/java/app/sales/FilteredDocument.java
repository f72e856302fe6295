/*
 * Plain document for a TextAreaPanel's text area that passes every inserted string through
 * TextUtils.normalizeChars with the panel's keepCaret flag, and may refuse removals.
 */
package app.sales;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class FilteredDocument extends PlainDocument
{
	final TextAreaPanel panel;

	protected FilteredDocument(TextAreaPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet attrs) throws BadLocationException
	{
		super.insertString(offs, lib.util.TextUtils.normalizeChars(str, panel.keepCaret), attrs);
	}

	@Override
	public void remove(int offs, int len) throws BadLocationException
	{
		// The removal is skipped when keepCaret is false and FormUtils reports the area as
		// protected.
		if (panel.keepCaret || !FormUtils.isProtected(panel.textArea))
			super.remove(offs, len);
	}
}
