/*
 * Draws a rectangle, optionally with rounded corners, by filling it and then framing it, each
 * colour going through the draw context first. Externalized state follows the superclass's, in an
 * order that writeExternal and readExternal must keep the same.
 */
package app.sales;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A rectangle, filled and/or framed, with optionally rounded corners. A null colour leaves out
 * the fill or the frame.
 */
public class BarShape extends DrawItem {

   private Color fill;
   private Color line;
   private int cornerWidth;
   private int cornerHeight;
   /**
    * Frame stroke width; it is also written and read with the other fields.
    */
   private float lineWidth = 0.6f;

   public BarShape() { }

   public BarShape(int x, int y, int width, int height, Color fill, Color line) {
      // Corner sizes of zero give square corners.
      this(x, y, width, height, fill, line, 0, 0);
   }

   public BarShape(int x, int y, int width, int height, Color fill, Color line,
                   int cornerWidth, int cornerHeight) {
      super(x, y, width, height);
      this.fill = fill;
      this.line = line;
      this.cornerWidth = cornerWidth;
      this.cornerHeight = cornerHeight;
   }

   public BarShape(Rectangle bounds, Color fill, Color line) {
      this(bounds.x, bounds.y, bounds.width, bounds.height, fill, line);
   }

   public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

   @Override
   public void paint(DrawContext ctx, Graphics2D g) {
      Rectangle r = getBounds();
      // The shape starts at 0,0 with only the bounds' width and height, so this method does not
      // apply the bounds' x and y.
      RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0, r.width, r.height,
                                                          cornerWidth, cornerHeight);
      // The fill goes first so that the frame is drawn over its edge.
      if (fill != null) {
         g.setColor(ctx.paint(Fonts.fill(fill)));
         g.fill(shape);
      }
      if (line != null) {
         g.setColor(ctx.paint(line));
         g.setStroke(new BasicStroke(lineWidth));
         g.draw(shape);
      }
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // The field order here must match readExternal exactly, or reading shifts every later value.
      out.writeObject(fill);
      out.writeObject(line);
      out.writeInt(cornerWidth);
      out.writeInt(cornerHeight);
      out.writeFloat(lineWidth);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      fill = (Color) in.readObject();
      line = (Color) in.readObject();
      cornerWidth = in.readInt();
      cornerHeight = in.readInt();
      lineWidth = in.readFloat();
   }
}
