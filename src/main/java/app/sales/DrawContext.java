package app.sales;

/**
 * Where a page is being drawn: the screen preview, a printer or a PDF file. Items ask it whether
 * to draw text as plain strings (which keeps the text searchable in a PDF) or as glyph vectors,
 * and whether to smooth edges.
 */
public final class DrawContext {

   private final boolean plainText;
   private final boolean antialiased;
   private final boolean grey;

   private DrawContext(boolean plainText, boolean antialiased, boolean grey) {
      this.plainText = plainText;
      this.antialiased = antialiased;
      this.grey = grey;
   }

   private DrawContext(boolean plainText, boolean antialiased) { this(plainText, antialiased, false); }

   public static DrawContext forScreen() { return new DrawContext(false, true); }

   public static DrawContext forPrint() { return new DrawContext(false, false); }

   /** PDF output: strings stay text, so the file can be searched and read back. */
   public static DrawContext forDocument() { return new DrawContext(true, false); }

   public boolean isPlainText() { return plainText; }

   public boolean drawsPlainText() { return plainText; }

   public boolean isAntialiased() { return antialiased; }

   /** The same context for a page printed without colour. */
   DrawContext inGrey() { return new DrawContext(plainText, antialiased, true); }

   /** The colour to paint with: as given, or its grey of the same brightness. */
   public java.awt.Color paint(java.awt.Color c) {
      if (!grey || c == null) return c;
      int y = (int)Math.round(0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
      return new java.awt.Color(y, y, y, c.getAlpha());
   }

   boolean isGrey() { return grey; }
}
