/*
 * Drawable item showing a caption above a QR code of its data string, written and read through
 * Externalizable. refresh builds the module matrix from data at error correction level M. When the
 * label is "BORRADOR" it uses a fixed 13×13 pattern instead, and empty data leaves the matrix
 * null. paint draws the caption band, then scales the matrix into the space left below it.
 * readExternal restores label and data, then rebuilds the matrix.
 */
package app.sales;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import lib.util.SystemUtil;

public class QrLabel extends DrawItem implements Externalizable {

   private String label;
   private String data;
   private BitMatrix matrix;

   /**
    * No-argument constructor needed by Externalizable. With empty data it leaves matrix null, so
    * readExternal can call refresh afterwards.
    */
   public QrLabel() {
      this(0, 0, 0, 0, "", "");
   }

   public QrLabel(int x, int y, int width, int height, String label, String data) {
      super(new Rectangle(x, y, width, height));
      this.label = label;
      this.data = data;
      refresh();
   }

   public void refresh() {
      // refresh must run at most once per object; a second call fails this check when assertions
      // are enabled.
      assert(matrix == null);
      // paint reads matrix without a check, so an item with empty data must not be painted.
      if (data.isEmpty())
         return;

      if ("BORRADOR".equals(label)) {
         buildDraftPattern();
         return;
      }

      try {
         QRCodeWriter qrwriter = new QRCodeWriter();
         Map<EncodeHintType, Object> hints = new HashMap<>();
         hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
         // With 0×0 requested, the writer returns its smallest output, one cell per module.
         matrix = qrwriter.encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
      }
      catch (WriterException x) {
         // WriterException is rethrown unchecked, so constructors and readExternal need no extra
         // throws clause.
         throw SystemUtil.toRuntimeException(x);
      }
   }

   /**
    * Fills a fixed set of cells in a 13×13 matrix, used in place of an encoded code for draft
    * labels.
    */
   private void buildDraftPattern() {
      matrix = new BitMatrix(13);
      for (int b = 2; b <= 4; ++b) {
         matrix.set(b, 1);
         matrix.set(11, 12 - b);
      }
      for (int b = 2; b <= 10; ++b) {
         matrix.set(1, b);
         matrix.set(b, 11);
      }
      for (int b = 0; b < 3; ++b) {
         matrix.set(4, 6 + b);
         matrix.set(4 + b, 8);
         matrix.set(7 + b, 3 + b);
         matrix.set(9 + b, 1 + b);
      }
      for (int b = 0; b < 6; ++b) {
         matrix.set(4 + b, 6 - b);
         matrix.set(6 + b, 8 - b);
      }
   }

   @Override
   public void paint(DrawContext cx, Graphics2D g2) {
      // height tracks the caption band: one line takes baseline + 3 and two lines take 2 ×
      // baseline + 3.
      FontStyle style = FontStyle.body;
      g2.setFont(style.getFont());
      int baseline = style.getBaseline();
      int height = baseline;

      Rectangle bounds = getBounds();
      if ("BORRADOR".equals(label)) {
         g2.setColor(Fonts.getDraftColor());
         height *= 2;
         height += 3;
         drawDraftWatermark(g2);
      }
      else if (bounds.width < bounds.height) {
         g2.setColor(Color.black);
         height *= 2;
         height += 3;
         drawTextLine(cx, g2, baseline, label.substring(0, Math.min(22, label.length())));
         drawTextLine(cx, g2, baseline * 2, label.substring(Math.min(22, label.length())));
      }
      else {
         g2.setColor(Color.black);
         height += 3;
         drawTextLine(cx, g2, baseline, label);
      }

      int qrsize = matrix.getWidth();
      assert(qrsize == matrix.getHeight());

      // The code is scaled to whichever is smaller, the width or the space left under the caption.
      // For example, 100×160 bounds with a 27-pixel band leave 133. Width wins, so it is drawn 100
      // pixels tall at y = 27 + 133 − 100 = 60, on the bottom edge; otherwise it is centred
      // horizontally just under the caption.
      double width = bounds.width;
      double vspace = bounds.height - height;
      double scale;

      if (width < vspace) {
         scale = width / (double)qrsize;
         g2.translate(0, (double)height + vspace - scale * (double)qrsize);
      }
      else {
         scale = vspace / (double)qrsize;
         g2.translate((width - scale * (double)qrsize) / 2, height);
      }

      g2.scale(scale, scale);

      // The row buffer is reused for each row, and each set bit becomes a one-unit square in the
      // scaled space.
      BitArray row = new BitArray(qrsize);
      for (int j = 0; j < qrsize; ++j) {
         row = matrix.getRow(j, row);
         for (int i = 0; i < qrsize; ++i)
            if (row.get(i))
               g2.fillRect(i, j, 1, 1);
      }
   }

   private void drawTextLine(DrawContext cx, Graphics2D g2, int y, String string) {
      FontStyle style = FontStyle.body;
      Font font = style.getFont();
      Rectangle bounds = getBounds();

      float swidth = style.measure(string);
      float awidth = bounds.width;
      // In tall bounds the caption width is reduced by 8 module widths, using int division. For
      // example, width 100 and 25 modules give 100 − 32 = 68.
      if (bounds.width < bounds.height)
         awidth -= (float)(8 * bounds.width / matrix.getWidth());
      if (awidth < swidth) {
         // Over-wide text is squeezed horizontally only, and the scale is combined with any
         // transform the font already has.
         AffineTransform af = AffineTransform.getScaleInstance(awidth / swidth, 1.0);
         if (font.isTransformed())
            af.concatenate(font.getTransform());
         font = font.deriveFont(af);
         swidth = awidth;
      }

      // Antialiasing is switched on only when the context asks for it, and it stays on for the QR
      // drawing that follows.
      if (cx.isAntialiased())
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g2.setFont(font);

      float x = (bounds.width - swidth) / 2;
      if (cx.isPlainText())
         g2.drawString(string, x, y);
      else
         g2.drawGlyphVector(FontStyle.createGlyphVector(g2, string), x, y);
   }

   private void drawDraftWatermark(Graphics2D g2) {
      String string = "BORRADOR";
      FontStyle style = FontStyle.header;
      Font font = style.getFont();
      Rectangle bounds = getBounds();

      float swidth = style.measure(string);
      float awidth = bounds.width;
      // Same fitting as drawTextLine, but the watermark uses the header style and reserves only 2
      // module widths.
      if (bounds.width < bounds.height)
         awidth -= (float)(2 * bounds.width / matrix.getWidth());
      if (awidth < swidth) {
         AffineTransform af = AffineTransform.getScaleInstance(awidth / swidth, 1.0);
         if (font.isTransformed())
            af.concatenate(font.getTransform());
         font = font.deriveFont(af);
         swidth = awidth;
      }

      g2.setFont(font);

      float x = (bounds.width - swidth) / 2;
      g2.drawString(string, x, style.getBaseline());
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Fields are written after the parent's, in the order label then data, and readExternal must
      // read them in that order. The matrix is never written; it is rebuilt from data.
      super.writeExternal(out);
      out.writeUTF(label);
      out.writeUTF(data);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      label = in.readUTF();
      data = in.readUTF();
      refresh();
   }

}
