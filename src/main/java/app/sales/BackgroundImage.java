package app.sales;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.color.ColorSpace;

/**
 * An image stretched over its area: a page background, a logo or a scanned signature. Built
 * from the image alone, the area is the image's own size in pixels.
 */
public class BackgroundImage extends DrawItem {

   private final ImageData image;

   public BackgroundImage(ImageData image) {
      super(0, 0, image.getWidth(), image.getHeight());
      this.image = image;
   }

   public BackgroundImage(Rectangle bounds, ImageData image) {
      super(bounds);
      this.image = image;
   }

   public BackgroundImage(Dimension size, ImageData image) {
      this(new Rectangle(size), image);
   }

   @Override
   public void paint(DrawContext ctx, Graphics2D g) {
      BufferedImage img = image.getImage();
      Rectangle r = getBounds();
      if (img == null || r.width <= 0 || r.height <= 0)
         return;
      if (ctx.isGrey())
         img = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null).filter(img, null);
      g.drawImage(img, 0, 0, r.width, r.height, null);
   }
}
