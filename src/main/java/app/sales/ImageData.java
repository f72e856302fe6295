package app.sales;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image stored in the database (logos, backgrounds, signatures), decoded once from its bytes.
 * Bytes that no image reader understands give an image of nothing.
 */
public class ImageData {

   private final byte[] bytes;
   private BufferedImage image;

   public ImageData(byte[] bytes) {
      this.bytes = bytes;
   }

   public BufferedImage getImage() {
      if (image == null && bytes != null) {
         try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
         }
         catch (IOException e) {
            image = null;
         }
      }
      return image;
   }

   public byte[] getBytes() { return bytes; }

   public int getWidth() { return getImage() == null ? 0 : image.getWidth(); }

   public int getHeight() { return getImage() == null ? 0 : image.getHeight(); }
}
