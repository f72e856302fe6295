/*
 * Times each single-character insert for a BarcodeField: a key within 150 ms of the previous one
 * extends the owner's fast-typed range. A slower key starts a new range at its offset and saves
 * the field's current number.
 */
package app.sales;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

class BarcodeDocument extends FieldDocument {

  final BarcodeField owner;

  BarcodeDocument(BarcodeField field) {
    super();
    owner = field;
  }

  @Override
  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
    if (str.length() == 1) {
      long t0 = owner.lastKeyTime;
      owner.lastKeyTime = System.currentTimeMillis();
      if (owner.lastKeyTime - t0 < 150)
        owner.caretEnd = offset + 1;
      else {
        owner.caretStart = offset;
        owner.caretEnd = 0;
        owner.savedValue = owner.getNumericValue();
      }
    }
    super.insertString(offset, str, a);
  }

}
