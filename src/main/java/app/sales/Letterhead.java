package app.sales;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The head of a printed document, a row of boxes: the company's name lines in a title font over
 * its address lines, the logo at their left, and the document's title along the bottom. With a
 * logo and no text, the logo fills the whole area.
 */
public class Letterhead extends StackBox {

   // Name lines (MEMBRETN) and address lines (MEMBRETR); null when the text is absent.
   ArrayList upperLines;
   ArrayList lowerLines;

   // The logo drawn at the left of the text, when there is one.
   DrawItem sideContent;

   Alignment alignment = Alignment.CENTER;

   private final ImageData image;
   private final String title;

   public Letterhead(String upper, String lower, ImageData image) {
      this(upper, lower, image, null);
   }

   public Letterhead(String upper, String lower, ImageData image, String title) {
      super(false);
      this.upperLines = splitLines(upper);
      this.lowerLines = splitLines(lower);
      this.image = image;
      this.title = title;
   }

   private static ArrayList splitLines(String text) {
      return text == null ? null : new ArrayList<>(Arrays.asList(text.split("\r?\n")));
   }

   public void setAlignment(Alignment alignment) { this.alignment = alignment; }

   @Override
   public DrawItem build() {
      Rectangle box = getBounds();
      Bounds group = new Bounds(box);
      int width = box.width;
      int height = box.height;

      if (title != null) {
         FontStyle style = FontStyle.TITLE_MEDIUM;
         int titleHeight = Math.min(height, style.getHeight() + 4);
         height -= titleHeight;
         group.add(new TextBlock(0, height, width, titleHeight, title, style));
      }

      boolean hasText = upperLines != null || lowerLines != null;
      int textLeft = 0;
      sideContent = null;
      if (image != null && image.getWidth() > 0 && height > 0) {
         // The logo keeps its proportions; beside text it takes at most half the width.
         int room = hasText ? width / 2 : width;
         double scale = Math.min(room / (double)image.getWidth(), height / (double)image.getHeight());
         int w = (int)(image.getWidth() * scale);
         int h = (int)(image.getHeight() * scale);
         int x = hasText ? 0 : (width - w) / 2;
         sideContent = new BackgroundImage(new Rectangle(x, (height - h) / 2, w, h), image);
         group.add(sideContent);
         if (hasText)
            textLeft = w + 6;
         else
            sideContent = null;
      }

      if (hasText && width - textLeft > 0 && height > 0) {
         TwoColumnLabel label = new TwoColumnLabel(this);
         label.getBounds().setBounds(textLeft, 0, width - textLeft, height);
         group.add(label);
      }
      return group;
   }
}
