package app.sales;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * One label of a sheet of labels: the sheet's area is cut into rows and columns, with the given
 * spacing between them, and the label of the given index (row by row) takes its cell. The
 * label's own drawing has the given size; when that is larger than the cell it is shrunk to fit,
 * and it is centred in the cell.
 */
public class MultiBox extends Bounds {

   private final Dimension labelSize;

   public MultiBox(Rectangle area, Dimension labelSize, int rows, int columns,
                   int hSpacing, int vSpacing, int index) {
      super(cell(area, rows, columns, hSpacing, vSpacing, index));
      this.labelSize = new Dimension(labelSize);
   }

   static Rectangle cell(Rectangle area, int rows, int columns, int hSpacing, int vSpacing, int index) {
      int width = (area.width - (columns - 1) * hSpacing) / columns;
      int height = (area.height - (rows - 1) * vSpacing) / rows;
      int row = index / columns;
      int column = index % columns;
      return new Rectangle(column * (width + hSpacing), row * (height + vSpacing), width, height);
   }

   /** The scale that makes the label fit its cell; never above 1. */
   double scale() {
      Rectangle r = getBounds();
      double s = Math.min(r.width / (double) labelSize.width, r.height / (double) labelSize.height);
      return Math.min(1.0, s);
   }

   @Override
   public void draw(DrawContext ctx, Graphics2D g) {
      Rectangle r = getBounds();
      double s = scale();
      g.translate((r.width - labelSize.width * s) / 2, (r.height - labelSize.height * s) / 2);
      g.scale(s, s);
      super.draw(ctx, g);
   }
}
