/*
 * Text model for NumericField that, while the field's filterInput flag is on, accepts only inserts
 * made entirely of ASCII digits that keep the text within the field's column count.
 */
package app.sales;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

class NumericDocument extends javax.swing.text.PlainDocument
{
	final NumericField owner;
	
	 NumericDocument(NumericField owner) { this.owner = owner; }

	@Override public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException 
	{
		if (owner.filterInput)
		{
			for (int i=0, n=str.length(); i<n; i++) 
			{
			    // One non-digit rejects the whole insert, so a pasted "12a" adds nothing.
			    if (str.charAt(i) < '0' || str.charAt(i) > '9') return;
			}
			
			// The end offset is the length plus one; with 5 columns and 4 characters present,
			// adding 1 gives 6 and is allowed, while adding 2 gives 7 and is refused.
			if (getEndPosition().getOffset() + str.length() > owner.getColumns()+1) return;
		}
		super.insertString(offs, str, a);
	}
}
