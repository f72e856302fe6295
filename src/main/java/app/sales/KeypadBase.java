/*
 * Base panel for on-screen keypads that act on whatever text component holds focus in the panel's
 * window. Typed keys are filtered by field type and inserted at the caret or replace a full
 * selection. Enter and Escape are replayed as synthetic key presses on the focus owner.
 */
package app.sales;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class KeypadBase extends JPanel {

   /**
    * Grid gap used by subclasses: 0 under the system look, 1 otherwise.
    */
   protected static final int gap = FormUtils.usesSystemLook() ? 0 : 1;

   public KeypadBase(LayoutManager m) {
      super(m);
   }

   /* event handlers */

   protected void onButton(ActionEvent e) {
      // trim() removes the spaces KeypadButton pads around "." and ",", so the single-character
      // check below passes.
      String text = ((KeypadButton)e.getSource()).getText().trim();
      insertText(text);
   }

   protected void insertText(String text) {
      JTextComponent textComp = getTargetField();
      // Only single characters are inserted, so multi-character labels such as "esc" are ignored
      // here.
      if (textComp == null || text.length() != 1)
         return;

      // A NumberField accepts digits and "-", and a DecimalField accepts digits, "," and "-". The
      // next check drops "-" for fields that disallow negatives.
      if (textComp instanceof NumberField && !Character.isDigit(text.charAt(0)) && !"-".equals(text))
         return;

      if (textComp instanceof DecimalField && !Character.isDigit(text.charAt(0)) && !",".equals(text) && !"-".equals(text))
         return;

      if ("-".equals(text) &&
          (textComp instanceof NumberField && !((NumberField)textComp).allowsNegative() ||
           textComp instanceof DecimalField && !((DecimalField)textComp).allowsNegative()))
         return;

      String fullText = textComp.getText();
      // If the whole text is selected it is replaced, for example "12" fully selected plus "5"
      // gives "5". Otherwise the character is inserted at the caret and any partial selection is
      // kept.
      if (fullText.equals(textComp.getSelectedText())) {
         textComp.setText(text);
         textComp.setCaretPosition(text.length());
      }
      else {
         int pos = textComp.getCaretPosition();
         String before = fullText.substring(0, pos);
         String after = fullText.substring(pos);
         textComp.setText(before + text + after);
         textComp.setCaretPosition(pos + 1);
      }
   }

   protected void pressEnter(ActionEvent e) {
      Component owner = SwingUtilities.windowForComponent(this).getFocusOwner();
      if (owner != null) {
         // A KEY_PRESSED for Enter is dispatched straight to the focused component, so its own key
         // handling runs as if the key were typed.
         KeyEvent ke = new KeyEvent(owner, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
         owner.dispatchEvent(ke);
      }
   }

   protected void pressBackspace(ActionEvent e) {
      JTextComponent textComp = getTargetField();
      if (textComp == null)
         return;

      String fullText = textComp.getText();
      // A full selection is cleared. Otherwise the character before the caret is removed, for
      // example "123" with the caret at 2 gives "13" with the caret at 1. A caret at 0 changes
      // nothing.
      if (fullText.equals(textComp.getSelectedText()))
         textComp.setText("");
      else if (fullText.length() > 0) {
         int pos = textComp.getCaretPosition();
         if (pos > 0) {
            String before = fullText.substring(0, pos - 1);
            String after = fullText.substring(pos);
            textComp.setText(before + after);
            textComp.setCaretPosition(pos - 1);
         }
      }
   }

   protected void pressEscape(ActionEvent ev) {
      java.awt.Component owner = SwingUtilities.windowForComponent(this).getFocusOwner();
      if (owner != null) {
         KeyEvent ke = new KeyEvent(owner, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
         owner.dispatchEvent(ke);
      }
   }

   /**
    * Returns null when the focus owner is not a text component, which makes the key handlers do
    * nothing.
    */
   private JTextComponent getTargetField() {
      java.awt.Component c = SwingUtilities.windowForComponent(this).getFocusOwner();
      return c instanceof JTextComponent ? (JTextComponent)c : null;
   }

}
