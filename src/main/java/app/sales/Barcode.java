package app.sales;

import com.google.zxing.oned.Code128Writer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A Code 128 bar code of a text (an article code or a serial number), stretched over its area.
 */
public class Barcode extends DrawItem {

   private String text;

   public Barcode() { this(0, 0, 0, 0, null); }

   public Barcode(int x, int y, int width, int height, String text) {
      super(x, y, width, height);
      this.text = text;
   }

   /** The modules of the code, dark ones true, with no quiet zone around them. */
   static boolean[] modules(String text) {
      return new Code128Writer().encode(text);
   }

   @Override
   public void paint(DrawContext ctx, Graphics2D g) {
      if (text == null || text.isEmpty())
         return;
      boolean[] code = modules(text);
      Rectangle r = getBounds();
      double module = r.width / (double) code.length;
      g.setColor(Color.black);
      for (int i = 0; i < code.length; i++)
         if (code[i])
            g.fill(new Rectangle2D.Double(i * module, 0, module, r.height));
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      out.writeObject(text);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      text = (String) in.readObject();
   }
}
