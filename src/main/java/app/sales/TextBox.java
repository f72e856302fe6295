package app.sales;

import java.awt.Font;
import java.awt.Rectangle;
import java.util.LinkedList;

/**
 * A text box filled line by line. It tells how many lines of its font fit its height and how a
 * text breaks into lines of its width.
 */
public class TextBox extends TextBlock {

   public TextBox(int x, int y, int width, int height, FontStyle style) {
      super(x, y, width, height, null, style);
   }

   public TextBox(Rectangle bounds, FontStyle style) {
      super(bounds, null, style);
   }

   public void addLine(Object line) {
      String s = line == null ? "" : line.toString();
      String text = getText();
      setContent(text == null ? s : text + "\n" + s);
   }

   public void addLine(String line) { addLine((Object) line); }

   public void add(Object line) { addLine(line); }

   public void add(String line) { addLine((Object) line); }

   public void addEmptyLine() { addLine((Object) ""); }

   public void newLine() { addEmptyLine(); }

   /** Adds text at the end of the last line. */
   public void append(String more) {
      String text = getText();
      setContent(text == null ? more : text + more);
   }

   /** How many lines of the box's font fit its height. */
   public int getLineCount() {
      return (int)(getBounds().height / lineHeight(getFont()));
   }

   /** The lines that a text takes in this box; none for a null text. */
   public LinkedList splitLines(String text) {
      return new LinkedList<>(wrap(text, getFont(), getBounds().width - 2 * PADDING));
   }

   private Font getFont() { return getStyle().getFont(); }
}
