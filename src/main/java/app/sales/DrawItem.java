package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A drawing primitive of a printed page. Its bounds are relative to the item that contains it;
 * render moves the origin to the item's corner before it draws, so draw and paint work from 0,0.
 */
public abstract class DrawItem implements Externalizable {

   private final Rectangle bounds;

   public DrawItem() { this(0, 0, 0, 0); }

   public DrawItem(int x, int y, int width, int height) {
      this.bounds = new Rectangle(x, y, width, height);
   }

   public DrawItem(Rectangle bounds) { this.bounds = new Rectangle(bounds); }

   /** The item's own rectangle, not a copy: changing it moves the item. */
   public Rectangle getBounds() { return bounds; }

   public Rectangle getArea() { return bounds; }

   public void setBounds(int x, int y, int width, int height) {
      bounds.setBounds(x, y, width, height);
   }

   /** Draws the item with the origin at its top left corner. */
   public void draw(DrawContext ctx, Graphics2D g) { paint(ctx, g); }

   /** (Override this) */
   public void paint(DrawContext ctx, Graphics2D g) { }

   /** Draws an item at its position, leaving the graphics state as it was. */
   public static void render(DrawContext ctx, Graphics2D g, DrawItem item) {
      AffineTransform saved = g.getTransform();
      java.awt.Paint paint = g.getPaint();
      java.awt.Font font = g.getFont();
      java.awt.Stroke stroke = g.getStroke();
      try {
         g.translate(item.bounds.x, item.bounds.y);
         item.draw(ctx, g);
      }
      finally {
         g.setTransform(saved);
         g.setPaint(paint);
         g.setFont(font);
         g.setStroke(stroke);
      }
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(bounds.x);
      out.writeInt(bounds.y);
      out.writeInt(bounds.width);
      out.writeInt(bounds.height);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      bounds.setBounds(in.readInt(), in.readInt(), in.readInt(), in.readInt());
   }
}
