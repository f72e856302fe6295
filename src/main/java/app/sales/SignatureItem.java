package app.sales;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The customer's signature on a printed delivery note. The signature data (the FIRMA column) is
 * the moment of signing, the NIF of who signed and, for a hand-written signature, its strokes:
 * "yyyyMMddHHmm;NIF;points", where each coordinate is two base-36 digits of the value plus 500
 * and a negative x starts a new stroke. The item prints the strokes scaled into the inner
 * rectangle and, under them, the NIF and the date.
 */
public class SignatureItem extends DrawItem {

   private final int textX, textY;
   private final Rectangle strokeArea;
   private final String data;

   public SignatureItem(Rectangle bounds, int textX, int textY, Rectangle strokeArea, String data) {
      super(bounds);
      this.textX = textX;
      this.textY = textY;
      this.strokeArea = new Rectangle(strokeArea);
      this.data = data;
   }

   /** Signature data of a document marked as signed without a drawn signature. */
   public static String dateCode() {
      return new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
   }

   public static String buildSignData(String nif, String points) {
      return dateCode() + ";" + (nif == null ? "" : nif.trim()) + ";" + points;
   }

   /** The strokes of the data, in signature coordinates. */
   static Path2D.Float strokes(String points) {
      Path2D.Float path = new Path2D.Float();
      for (int i = 0; i + 4 <= points.length(); i += 4) {
         int x = Integer.parseInt(points.substring(i, i + 2), 36) - 500;
         int y = Integer.parseInt(points.substring(i + 2, i + 4), 36) - 500;
         if (x < 0 || path.getCurrentPoint() == null)
            path.moveTo(Math.abs(x), y);
         else
            path.lineTo(x, y);
      }
      return path;
   }

   @Override
   public void paint(DrawContext ctx, Graphics2D g) {
      String[] parts = data.split(";", 3);
      g.setColor(Color.black);
      if (parts.length == 3 && !parts[2].isEmpty()) {
         Path2D.Float path = strokes(parts[2]);
         Rectangle r = path.getBounds();
         double scale = Math.min(strokeArea.width / Math.max(1.0, r.width), strokeArea.height / Math.max(1.0, r.height));
         Graphics2D g2 = (Graphics2D) g.create();
         g2.translate(strokeArea.x, strokeArea.y);
         g2.scale(scale, scale);
         g2.translate(-r.x, -r.y);
         g2.setStroke(new BasicStroke((float) (1 / scale)));
         g2.draw(path);
         g2.dispose();
      }
      String when = parts[0].length() >= 8
            ? parts[0].substring(6, 8) + "-" + parts[0].substring(4, 6) + "-" + parts[0].substring(0, 4) : parts[0];
      g.setFont(FontStyle.NORMAL.getFont());
      g.drawString((parts.length > 1 && !parts[1].isEmpty() ? "NIF: " + parts[1] + "   " : "") + "Firmado: " + when,
            textX, getBounds().height - textY + FontStyle.NORMAL.getAscent());
   }
}
