/*
 * Button that shades its face while pressed, plus a factory that makes fixed-size, unfocusable
 * buttons. Those buttons show image bytes scaled to fit, or fall back to centred HTML text when
 * there is no image or it cannot be read.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.Icon;

import lib.util.SystemUtil;

public class PressableButton extends SearchField {

   public PressableButton(String text) {
      super(text);
   }

   public PressableButton(Icon icon) {
      super(icon);
   }

   /* factory */

   public static SearchField createImageButton(Dimension size, String tooltip, String defaultText, byte[] image) {
      Icon icon;
      Insets margin;

      // The icon area is the button size minus an allowance for each look: 8 for flat, 12×14 on
      // Mac, 10 otherwise. For example, 100×80 under the flat look gives a 92×72 icon.
      int width = size.width;
      int height = size.height;
      if (FormUtils.isFlatLook()) {
         width -= 8;
         height -= 8;
         margin = new Insets(0, 4, 0, 4);
      }
      else if (SystemUtil.mac) {
         width -= 12;
         height -= 14;
         margin = new Insets(0, -10, 0, -10);
      }
      else {
         width -= 10;
         height -= 10;
         margin = new Insets(0, 8, 0, 8);
      }

      // Missing or unreadable image bytes both leave icon null, which selects the text button
      // below.
      if (image == null)
         icon = null;
      else {
         try {
            icon = new ScaledImageIcon(width, height, image);
         }
         catch (IOException x) {
            icon = null;
         }
      }

      SearchField btn;
      if (icon == null)
         btn = new PressableButton("<html><center>" + defaultText + "</center></html>");
      else
         btn = new PressableButton(icon);
      btn.setMargin(margin);
      // The button never takes keyboard focus, so clicking it leaves focus where it was.
      btn.setFocusable(false);
      btn.setRequestFocusEnabled(false);
      btn.setPreferredSize(size);

      return btn;
   }

   /* public methods */

   @Override
   public void paintComponent(Graphics g) {
      super.paintComponent(g);
      // While pressed, a translucent black rectangle inset 4 pixels on every side darkens the
      // face.
      if (model.isPressed()) {
         g.setColor(new Color(0, 0, 0, 24));
         g.fillRect(4, 4, getWidth() - 8, getHeight() - 8);
      }
   }

}
