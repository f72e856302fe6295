package app.sales;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document of a {@link TextField}: an insert goes in only when the field accepts the text it
 * would give (length, digits, upper case...).
 */
public class FieldDocument extends PlainDocument {

  /** The field that owns this document; set by the field once it is built. */
  TextField field;

  public FieldDocument() {
  }

  @Override
  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    if (str == null)
      return;
    if (field != null) {
      str = field.filterInsert(getText(0, getLength()), offs, str);
      if (str == null)
        return;
    }
    super.insertString(offs, str, a);
  }
}
