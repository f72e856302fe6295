package app.sales;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;

/**
 * A PDF file that printed pages are drawn into, one PDF page for each page of a document. Pages
 * go through Java2D (OpenPDF's PdfGraphics2D), with text kept as text.
 */
public class DocumentFile implements AutoCloseable {

   private final File file;
   private final Dimension paper;
   private Document document;
   private PdfWriter writer;
   private int pageCount;

   public DocumentFile(File file) {
      this(file, null);
   }

   /**
    * A file whose pages all have the given paper size; without one, each page's size is its area
    * plus its margins.
    */
   public DocumentFile(File file, Dimension paper) {
      this.file = file;
      this.paper = paper;
   }

   public File getFile() { return file; }

   public int getPageCount() { return pageCount; }

   /**
    * Draws a page, and under it the overlay page when there is one; the overlay's area and
    * margins, when present, give the paper size, as on the printer.
    */
   public void addPage(PageBox page, PageBox overlay) {
      PageBox frame = overlay == null ? page : overlay;
      Rectangle area = frame.getArea();
      Insets margins = frame.getMargins();
      float width = paper != null ? paper.width : area.x + area.width + margins.right;
      float height = paper != null ? paper.height : area.y + area.height + margins.bottom;
      com.lowagie.text.Rectangle size = new com.lowagie.text.Rectangle(width, height);
      try {
         if (document == null) {
            document = new Document(size, 0, 0, 0, 0);
            writer = PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();
         }
         else {
            document.setPageSize(size);
            document.newPage();
         }
      }
      catch (DocumentException | IOException e) {
         throw new IllegalStateException("No se puede crear el archivo " + file, e);
      }

      PdfContentByte cb = writer.getDirectContent();
      Graphics2D g = cb.createGraphics(width, height);
      try {
         g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
         DrawContext ctx = DrawContext.forDocument();
         if (overlay != null) DrawItem.render(ctx, g, overlay);
         DrawItem.render(ctx, g, page);
      }
      finally {
         g.dispose();
      }
      pageCount++;
   }

   /** Ends the file. A file that got no page is left empty. */
   @Override
   public void close() {
      if (document != null) {
         document.close();
         document = null;
      }
      else {
         try {
            new FileOutputStream(file).close();
         }
         catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
   }

   /**
    * Writes every page of a source, with the pages of a second source under them, as the printer
    * would. With a file, all pages go into it. Without one, the source hands out its own files:
    * through getHeader/setHeader (one file for each customer) or, when it has none of those,
    * through getFooter/setFooter (one file for each document sent by mail, its pages numbered
    * from 1).
    *
    * @return the number of pages written
    */
   public static int write(DocumentFile target, PageSource primary, PageSource secondary)
         throws IOException, SQLException {
      DocumentFile header = target == null ? primary.getHeader() : null;
      DocumentFile footer = target == null && header == null ? primary.getFooter() : null;
      int count = 0;
      try {
         for (int index = 1; ; index++) {
            PageBox page = primary.pageAt(index);
            if (page == null)
               break;
            PageBox overlay = secondary == null ? null : secondary.pageAt(index);
            DocumentFile out = target != null ? target : header != null ? header : footer;
            if (out != null)
               out.addPage(page, overlay);
            count++;
            if (header != null)
               header = primary.setHeader(header);
            else if (footer != null) {
               DocumentFile next = primary.setFooter(footer);
               // A new document (the next one mailed) numbers its pages from 1 again: the source
               // has dropped the pages of the one sent.
               if (next != footer)
                  index = 0;
               footer = next;
            }
         }
      }
      finally {
         if (target != null) target.close();
         if (header != null) header.close();
         if (footer != null) footer.close();
      }
      return count;
   }
}
