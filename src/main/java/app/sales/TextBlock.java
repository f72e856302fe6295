package app.sales;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.List;

/**
 * Text in a box: broken into lines at its line breaks and, where a line is wider than a box with
 * room for more than one line, between words; aligned in the box horizontally and vertically (centred by default), over an
 * optional background and inside an optional frame.
 */
public class TextBlock extends DrawItem {

   // Room kept between the text and the left and right edges of the box.
   static final float PADDING = 2f;

   private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

   private String text;
   private FontStyle style;
   private Color background;
   private Color textColor = Color.black;
   private Color border;
   private Alignment alignment = Alignment.CENTER;
   private VerticalAlignment verticalAlignment = VerticalAlignment.CENTER;

   public TextBlock(String text, FontStyle style) { this(0, 0, 0, 0, text, style); }

   public TextBlock(String text, FontStyle style, Color background) {
      this(text, style);
      this.background = background;
   }

   public TextBlock(String text, FontStyle style, Color background, Color textColor, Color border) {
      this(new Rectangle(), text, style, background, textColor, border);
   }

   public TextBlock(Rectangle bounds, String text, FontStyle style) {
      this(bounds.x, bounds.y, bounds.width, bounds.height, text, style);
   }

   public TextBlock(Rectangle bounds, String text, FontStyle style, Color background, Color textColor) {
      this(bounds, text, style, background, textColor, null);
   }

   public TextBlock(Rectangle bounds, String text, FontStyle style, Color background,
                    Color textColor, Color border) {
      this(bounds, text, style);
      this.background = background;
      this.textColor = textColor;
      this.border = border;
   }

   public TextBlock(int x, int y, int width, int height, String text, FontStyle style) {
      super(x, y, width, height);
      this.text = text;
      this.style = style;
   }

   public TextBlock(int x, int y, int width, int height, String text, FontStyle style,
                    Color background, Color textColor) {
      this(x, y, width, height, text, style);
      this.background = background;
      this.textColor = textColor;
   }

   public TextBlock(int x, int y, int width, int height, String text, FontStyle style,
                    Color background, Color textColor, Color border) {
      this(x, y, width, height, text, style, background, textColor);
      this.border = border;
   }

   public void setAlignment(Alignment alignment) { this.alignment = alignment; }

   public void setAlignment(Alignment alignment, VerticalAlignment verticalAlignment) {
      this.alignment = alignment;
      this.verticalAlignment = verticalAlignment;
   }

   public void align(Alignment alignment, VerticalAlignment verticalAlignment) {
      setAlignment(alignment, verticalAlignment);
   }

   void setContent(String text) { this.text = text; }

   void setStyle(FontStyle style) { this.style = style; }

   void setTextColor(Color color) { this.textColor = color; }

   String getText() { return text; }

   FontStyle getStyle() { return style; }

   /**
    * Breaks the text into the lines that fit a width: at each line break, and between words where
    * a line would be wider. A single word wider than the width stays whole on its own line.
    */
   static List<String> wrap(String text, Font font, float width) {
      List<String> lines = new ArrayList<>();
      if (text == null)
         return lines;
      for (String paragraph : text.split("\r?\n", -1)) {
         if (width <= 0 || measure(font, paragraph) <= width) {
            lines.add(paragraph);
            continue;
         }
         StringBuilder line = new StringBuilder();
         for (String word : paragraph.split(" ")) {
            if (line.length() > 0 && measure(font, line + " " + word) > width) {
               lines.add(line.toString());
               line.setLength(0);
            }
            if (line.length() > 0)
               line.append(' ');
            line.append(word);
         }
         lines.add(line.toString());
      }
      return lines;
   }

   static float measure(Font font, String s) {
      return (float)font.getStringBounds(s, FRC).getWidth();
   }

   /** Distance from one baseline to the next. */
   static float lineHeight(Font font) {
      LineMetrics lm = font.getLineMetrics("Ag", FRC);
      return lm.getAscent() + lm.getDescent() + lm.getLeading();
   }

   /**
    * The left end of a line in a box of the given width, for an alignment.
    */
   static float lineStart(Alignment alignment, float boxWidth, float lineWidth) {
      if (alignment == Alignment.RIGHT)
         return boxWidth - PADDING - lineWidth;
      if (alignment == Alignment.CENTER)
         return (boxWidth - lineWidth) / 2;
      return PADDING;
   }

   /**
    * The top of the text block in a box of the given height, for an alignment.
    */
   static float blockTop(VerticalAlignment alignment, float boxHeight, float textHeight) {
      if (alignment == VerticalAlignment.BOTTOM)
         return boxHeight - textHeight;
      if (alignment == VerticalAlignment.CENTER)
         return (boxHeight - textHeight) / 2;
      return 0;
   }

   @Override
   public void paint(DrawContext ctx, Graphics2D g) {
      Rectangle r = getBounds();
      if (background != null) {
         g.setColor(ctx.paint(Fonts.fill(background)));
         g.fillRect(0, 0, r.width, r.height);
      }
      if (border != null) {
         g.setColor(ctx.paint(border));
         g.setStroke(new BasicStroke(0.6f));
         g.drawRect(0, 0, r.width, r.height);
      }
      if (text == null || text.isEmpty() || style == null)
         return;

      Font font = style.getFont();
      LineMetrics lm = font.getLineMetrics("Ag", FRC);
      float step = lineHeight(font);
      // A box of one line's height keeps each line whole rather than break it out of the box.
      List<String> lines = wrap(text, font, r.height < 2 * step ? 0 : r.width - 2 * PADDING);
      float y = blockTop(verticalAlignment, r.height, step * lines.size()) + lm.getAscent();

      g.setFont(font);
      g.setColor(ctx.paint(textColor == null ? Color.black : textColor));
      for (String line : lines) {
         if (!line.isEmpty()) {
            float x = lineStart(alignment, r.width, measure(font, line));
            if (ctx.isPlainText())
               g.drawString(line, x, y);
            else
               g.drawGlyphVector(font.createGlyphVector(g.getFontRenderContext(), line), x, y);
         }
         y += step;
      }
   }
}
