package app.sales;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * A text box whose text is given after it is placed, such as the inner area of a bordered box or
 * a cell of a table.
 */
public class Cell extends TextBox {

   public Cell(Rectangle bounds) {
      this(bounds, FontStyle.NORMAL, Alignment.LEFT, VerticalAlignment.TOP);
   }

   public Cell(int x, int y, int width, int height, FontStyle style) {
      super(x, y, width, height, style);
   }

   public Cell(int x, int y, int width, int height, FontStyle style, Alignment alignment,
               VerticalAlignment verticalAlignment) {
      this(new Rectangle(x, y, width, height), style, alignment, verticalAlignment);
   }

   public Cell(Rectangle bounds, FontStyle style, Alignment alignment, VerticalAlignment verticalAlignment) {
      super(bounds, style);
      setAlignment(alignment, verticalAlignment);
   }

   /** Sets the text; on a cell that already holds some, the text goes on a line of its own below. */
   public void setText(Object text) {
      if (text == null || getText() == null) setContent(text == null ? null : text.toString());
      else addLine(text);
   }

   public void setValue(Object text) { setText(text); }

   @Override
   public void setTextColor(Color color) { super.setTextColor(color); }
}
