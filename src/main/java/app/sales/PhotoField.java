package app.sales;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lib.util.ImageCompressor;
import lib.util.ObjectHolder;

/**
 * Shows a picture held as the bytes of an image file; the picture is loaded from a file chosen
 * by the user and can be saved to a file.
 */
public class PhotoField extends JLabel implements ObjectHolder {

  private final int viewWidth;
  private final int viewHeight;
  private byte[] data;
  private BufferedImage image;

  public PhotoField() {
    this(0, 0);
  }

  /**
   * @param viewWidth width the picture is shown at, 0 to follow the height
   * @param viewHeight height the picture is shown at, 0 to follow the width
   */
  public PhotoField(int viewWidth, int viewHeight) {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
    setHorizontalAlignment(SwingConstants.CENTER);
    if (viewWidth > 0 || viewHeight > 0)
      setPreferredSize(new Dimension(viewWidth > 0 ? viewWidth : viewHeight, viewHeight > 0 ? viewHeight : viewWidth));
  }

  @Override
  public Object getObject() {
    return data;
  }

  @Override
  public void setObject(Object o) {
    data = (byte[]) o;
    image = null;
    if (data != null)
      try {
        image = ImageIO.read(new ByteArrayInputStream(data));
      } catch (IOException x) {
        image = null;
      }
    setIcon(image == null ? null : new ImageIcon(scaled(image)));
  }

  private Image scaled(BufferedImage img) {
    if (viewWidth == 0 && viewHeight == 0)
      return img;
    int w = viewWidth > 0 ? viewWidth : img.getWidth() * viewHeight / img.getHeight();
    int h = viewHeight > 0 ? viewHeight : img.getHeight() * viewWidth / img.getWidth();
    if (viewWidth > 0 && viewHeight > 0) {
      // Fits inside the box keeping the proportions.
      double f = Math.min(viewWidth / (double) img.getWidth(), viewHeight / (double) img.getHeight());
      w = (int) (img.getWidth() * f);
      h = (int) (img.getHeight() * f);
    }
    return img.getScaledInstance(Math.max(w, 1), Math.max(h, 1), Image.SCALE_SMOOTH);
  }

  public void setValue(Object o) {
    setObject(o);
  }

  public Image getImage() {
    return image;
  }

  /**
   * Asks for an image file and takes it, reduced to fit the width and height (0 for no limit).
   * Cancelling leaves the field empty.
   */
  public void load(int maxWidth, int maxHeight) {
    setObject(null);
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Seleccionar imagen");
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      try {
        setObject(ImageCompressor.compressFile(chooser.getSelectedFile(), maxWidth, maxHeight));
      } catch (IOException x) {
        Dialogs.showError(this, x);
      }
  }

  /** Asks for a file and writes the picture to it; the name is offered by default. */
  public void save(String name) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Guardar imagen");
    chooser.setSelectedFile(new File(name));
    if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
      try {
        Files.write(chooser.getSelectedFile().toPath(), data);
      } catch (IOException x) {
        Dialogs.showError(this, x);
      }
  }
}
