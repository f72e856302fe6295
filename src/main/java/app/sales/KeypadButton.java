/*
 * Keypad key using the shared button font, with extra height from a margin under the system look
 * or from a padded compound border otherwise. The icon constructor applies none of this styling.
 */
package app.sales;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class KeypadButton extends ActionButton {

   private static final Border BUTTON_BORDER = new CompoundBorder(outerBorder, new CompoundBorder(innerBorder, new EmptyBorder(9, 20, 8, 20)));

   protected KeypadButton(String text) {
      super(padLabel(text));
      setFont(FormUtils.buttonFont);
      if (FormUtils.usesSystemLook())
         setMargin(new Insets(6, 0, 6, 0));
      else
         setBorder(BUTTON_BORDER);
   }

   protected KeypadButton(ImageIcon icon) {
      super(icon);
   }

   private static String padLabel(String text) {
      // "." and "," get a space on each side to widen their narrow labels; KeypadBase trims this
      // back off.
      return ".".equals(text) || ",".equals(text) ? ' ' + text + ' ' : text;
   }

}
