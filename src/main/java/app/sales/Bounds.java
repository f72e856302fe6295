package app.sales;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of drawing items placed relative to this group's corner. Pages and the blocks that
 * layout boxes build are groups; items are drawn in the order they were added.
 */
public class Bounds extends DrawItem {

   private final List<DrawItem> items = new ArrayList<>();

   // False draws the group in shades of grey (the copies of a document).
   private boolean color = true;

   public Bounds() { super(); }

   public Bounds(Rectangle bounds) { super(bounds); }

   public Bounds(Dimension size) { super(0, 0, size.width, size.height); }

   public Bounds(int x, int y, int width, int height) { super(x, y, width, height); }

   public void add(DrawItem item) {
      if (item != null)
         items.add(item);
   }

   public void attach(DrawItem item) { add(item); }

   public void apply(DrawItem item) { add(item); }

   public void addTable(DrawItem item) { add(item); }

   public void addFieldSet(DrawItem item) { add(item); }

   public void setTable(DrawItem item) { add(item); }

   public void fillTable(DrawItem item) { add(item); }

   public void fill(DrawItem item) { add(item); }

   public void addComponent(DrawItem item) { add(item); }

   public void addCell(DrawItem item) { add(item); }

   public void addImage(DrawItem item) { add(item); }

   public void setContent(DrawItem item) { add(item); }

   public void setFrame(DrawItem item) { add(item); }

   public List<DrawItem> getItems() { return items; }

   /** Whether anything was put in the group. */
   public boolean hasRows() { return !items.isEmpty(); }

   /**
    * Moves an item of this group to just below the lowest of the others.
    */
   public void placeBelow(DrawItem item) {
      int bottom = 0;
      for (DrawItem other : items)
         if (other != item)
            bottom = Math.max(bottom, other.getBounds().y + other.getBounds().height);
      item.getBounds().y = bottom;
   }

   public void setColor(boolean color) { this.color = color; }

   public void setColored(boolean color) { setColor(color); }

   public void add(boolean color) { setColor(color); }

   public void apply(boolean color) { setColor(color); }

   public Dimension getExtent() { return getBounds().getSize(); }

   public Dimension getSize() { return getBounds().getSize(); }

   public Dimension getPageSize() { return getBounds().getSize(); }

   /** The area inside the group, in the group's own coordinates. */
   public Rectangle getContentBounds() { return new Rectangle(getBounds().getSize()); }

   @Override
   public void draw(DrawContext ctx, Graphics2D g) {
      DrawContext inner = color ? ctx : ctx.inGrey();
      for (DrawItem item : items)
         render(inner, g, item);
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      out.writeBoolean(color);
      out.writeInt(items.size());
      for (DrawItem item : items)
         out.writeObject(item);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      color = in.readBoolean();
      items.clear();
      for (int n = in.readInt(); n > 0; n--)
         items.add((DrawItem) in.readObject());
   }
}
