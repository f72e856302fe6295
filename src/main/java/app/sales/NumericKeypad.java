/*
 * Grid of twelve keys (digits, comma and minus) wired to onButton. The extended variant adds
 * escape, backspace and enter keys, which call the matching KeypadBase handlers.
 */
package app.sales;

import java.awt.GridLayout;

public class NumericKeypad extends KeypadBase {

   public NumericKeypad() {
      this(true);
   }

   public NumericKeypad(boolean extended) {
      // Three columns: 4 rows hold the 12 basic keys and 5 rows hold the 15 extended keys. The
      // vertical gap comes from gap.
      super(new GridLayout(extended ? 5 : 4, 3, 0, gap));
      buildKeys(extended);
   }

   /* key creation */

   private KeypadButton createButton(String text) {
      KeypadButton btn = new KeypadButton(text);
      btn.addListener(ev -> onButton(ev));
      return btn;
   }

   private void buildKeys(boolean extended) {
      add(createButton("7"));
      add(createButton("8"));
      add(createButton("9"));
      add(createButton("4"));
      add(createButton("5"));
      add(createButton("6"));
      add(createButton("1"));
      add(createButton("2"));
      add(createButton("3"));
      add(createButton("0"));
      add(createButton(","));
      add(createButton("-"));

      if (extended) {
         KeypadButton btn;

         // Escape, backspace and enter use their own handlers instead of onButton, so their labels
         // are never inserted as text.
         btn = new KeypadButton("esc");
         btn.addListener(this::pressEscape);
         add(btn);

         btn = new KeypadButton(AppIcons.backspace);
         btn.addListener(this::pressBackspace);
         add(btn);

         btn = new KeypadButton(AppIcons.enter);
         btn.addListener(this::pressEnter);
         add(btn);
      }
   }

}
