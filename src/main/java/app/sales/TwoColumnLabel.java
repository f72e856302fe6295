package app.sales;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.util.ArrayList;

//******************************
/**
 * Representa en papel dos bloques de líneas
 * de texto centradas, uno debajo del otro.
 */
class TwoColumnLabel extends DrawItem {

   //<editor-fold defaultstate="collapsed" desc="Datos">

   // Fuente del texto del primer bloque.
   private FontStyle firstStyle;

   // Fuente del texto del segundo bloque.
   private FontStyle secondStyle;

   // Distancia entre las líneas del primer bloque.
   private float firstLineHeight;

   // Distancia entre las líneas del segundo bloque.
   private float secondLineHeight;

   // Altura total.
   private float totalHeight;

   // Posición vertical del segundo bloque.
   private float secondBaseline;

   // Texto a representar.
   final Letterhead source;

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Ciclo de Vida">

   TwoColumnLabel(Letterhead source) {
      // Nulls in either line list count as zero lines, so an absent block adds no height and no
      // width.
      this.source = source;
      int nl1 = source.upperLines == null ?
                0 : source.upperLines.size();
      int nl2 = source.lowerLines == null ?
                0 : source.lowerLines.size();

      // The title font shrinks as lines grow: at most 1 upper and 5 lower lines gives the large
      // font, at most 2 and 6 the medium one, and anything more the small one.
      if(nl1 <= 2 && nl2 <= 6) {
         if(nl1 <= 1 && nl2 <= 5) {
            // Pocas líneas: fuente grande.
            this.firstStyle = FontStyle.TITLE_LARGE;
         }
         else {
            // Fuente mediana.
            this.firstStyle = FontStyle.TITLE_MEDIUM;
         }
      }
      else {
         // Muchas líneas: fuente pequeña.
         this.firstStyle = FontStyle.TITLE_SMALL;
      }

      this.secondStyle = FontStyle.NORMAL;
      // Lines are spaced at 85% of the font height; a height of 20 gives a step of 17 points.
      this.firstLineHeight = firstStyle.getHeight() * 85f / 100;
      this.secondLineHeight = secondStyle.getHeight() * 85f / 100;
      float h1 = firstLineHeight * nl1;
      float h2 = secondLineHeight * nl2;
      Rectangle bounds = getBounds();
      bounds.width = (int)Math.max(measureWidth(firstStyle,  source.upperLines),
                                   measureWidth(secondStyle, source.lowerLines));
      // The block pair gets half of the two fonts' padding as bottom room; paddings of 4 and 2 add
      // 3 points.
      float descent = (firstStyle.getPadding() +
                       secondStyle.getPadding()) / 2;
      this.totalHeight = h1 + h2 + descent;
      bounds.height = (int)this.totalHeight;
      // The second block's baseline starts after the whole first block plus half of the second
      // font's padding.
      this.secondBaseline = h1 + secondStyle.getPadding() / 2;
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Métodos">

   // Método DrawItem.

   @Override
   public void paint(DrawContext ctx, Graphics2D g) {
      // The width is measured again here with the same lists, so it matches the width stored in
      // the constructor unless the lines changed.
      float labelWidth = Math.max(measureWidth(firstStyle,  source.upperLines),
                                  measureWidth(secondStyle, source.lowerLines));
      Rectangle bounds = getBounds();
      // One factor scales both axes so the text keeps its aspect ratio; the smaller ratio makes
      // sure it fits in both directions.
      float factor = Math.min(bounds.width  / labelWidth,
                              bounds.height / totalHeight);
      // Limitar el aumento de la fuente.
      if(factor > 1.5f) factor = 1.5f;
      // Márgenes en caso de sobrar espacio.
      int dx;
      // With side content, the text stays at the left whatever the alignment.
      if(source.sideContent != null ||
         source.alignment == Alignment.LEFT)
         dx = 0;
      else if(source.alignment == Alignment.CENTER)
         dx = (int)((bounds.width / factor - labelWidth) / 2);
      else if(source.alignment == Alignment.RIGHT)
         dx = (int)(bounds.width / factor - labelWidth);
      else
         throw new AssertionError();

      int dy = (int)((bounds.height / factor -
                        totalHeight) / 2);

      // Everything drawn after this call is scaled, so dx, dy and the line heights stay in
      // unscaled units.
      g.scale(factor, factor);
      g.setColor(Color.black);
      drawLines(ctx, g, labelWidth, dx, dy,
                firstStyle,  firstLineHeight,  source.upperLines);
      drawLines(ctx, g, labelWidth, dx, dy + secondBaseline,
                secondStyle, secondLineHeight, source.lowerLines);
   }

   private float measureWidth(FontStyle font,
                              ArrayList lines) {
      // An absent list gives width 0; an empty list still returns the font padding.
      if(lines == null) return 0;
      float maxWidth = 0;

      for(String line : (ArrayList<String>)lines) {
         float lineWidth = (float) font.stringWidth(line);
         if(maxWidth < lineWidth)
            maxWidth = lineWidth;
      }

      // Agrega el relleno de la fuente.
      return maxWidth + font.getPadding();
   }

   private void drawLines(DrawContext ctx, Graphics2D g,
                          float width, float dx, float dy,
                          FontStyle font, float dvert,
                          ArrayList lines) {
      if(lines == null) return;
      g.setFont(font.getFont());

      for (String text : (ArrayList<String>)lines) {
         // The step comes before drawing, so dy is the baseline of each line and the first line
         // sits one step below the block top.
         dy += dvert;

         // Empty lines draw nothing but still take up their vertical step.
         if(text.length() > 0) {
            // Each line is centred within the shared block width.
            float dhoriz =
               (float) (width - font.stringWidth(text)) / 2;

            if(ctx.drawsPlainText())
               g.drawString(text, dx + dhoriz, dy);
            else {
               GlyphVector glyphs = FontStyle.createGlyphs(g, text);
               g.drawGlyphVector(glyphs, dx + dhoriz, dy);
            }
         }
      }
   }

   //</editor-fold>
}
