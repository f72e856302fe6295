/*
 * Icon that decodes image bytes and letterboxes them on white at twice the requested size. It
 * reports the requested size and paints the stored image scaled down to it with the quality
 * rendering hint.
 */
package app.sales;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ScaledImageIcon extends ImageIcon {

   private final int width;
   private final int height;

   public ScaledImageIcon(int width, int height, byte[] data) throws IOException {
      // The bitmap is rendered at double size, and paintIcon draws it at half that size.
      super(renderScaled(width * 2, height * 2, data));
      this.width = width;
      this.height = height;
   }

   /* factory */

   private static BufferedImage renderScaled(int width, int height, byte[] data) throws IOException {
      BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
      // ImageIO.read returns null when no reader accepts the bytes; that case is turned into an
      // IOException, which the caller can catch.
      if (src == null)
         throw new IOException("Unsupported image format");
      int dstWidth , srcWidth = src.getWidth();
      int dstHeight, srcHeight = src.getHeight();
      int dstX1, dstY1;

      // compare aspect ratios without integer truncation
      if (srcWidth * height > srcHeight * width) {
         // For example, a 400×200 source in a 200×200 box is bound by width: height 200 × 200 /
         // 400 = 100, so it is placed at y = 50.
         dstWidth  = width;
         dstHeight = srcHeight * width / srcWidth;
         dstX1 = 0;
         dstY1 = (height - dstHeight) / 2;
      }
      else {
         dstWidth  = srcWidth * height / srcHeight;
         dstHeight = height;
         dstX1 = (width - dstWidth) / 2;
         dstY1 = 0;
      }

      // The RGB image has no alpha, and the white fill shows in the bars around the fitted image.
      BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g2 = (Graphics2D)dst.getGraphics();
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2.setColor(Color.WHITE);
      g2.fillRect(0, 0, width, height);
      g2.drawImage(src, dstX1, dstY1, dstWidth, dstHeight, null);
      g2.dispose();

      return dst;
   }

   /* public methods */

   @Override
   public int getIconWidth() {
      return width;
   }

   @Override
   public int getIconHeight() {
      return height;
   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = (Graphics2D)g;
      // The caller's rendering hint is restored after drawing, so the shared Graphics is left as
      // it was found.
      Object oldHint = g2.getRenderingHint(RenderingHints.KEY_RENDERING);

      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2.drawImage(getImage(), x, y, width, height, observerFor(c));
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, oldHint);
   }

   private ImageObserver observerFor(Component defaultObserver) {
      // The icon's own observer is used when set; otherwise the component being painted is used.
      ImageObserver obs = getImageObserver();
      if (obs == null)
         obs = defaultObserver;
      return obs;
   }

}
