/*
 * Checks the printing path from data to PDF. A one-row query built from noteRow feeds
 * DeliveryNoteLayout, its boxes go onto a PageBox, and DocumentFile writes that page, which
 * PdfReader reads back for its text. Other tests check single parts in isolation: table columns
 * and cells, how DocumentFile.write splits pages between files as SplitSource asks, text wrapping
 * and alignment, label cells, Code 128 bar codes read back with ZXing, grey printing, serialized
 * pages, and the tax-agency XML helpers. Each test writes only into its own temporary directory.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import data.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;
import lib.util.XMap;

/**
 * Printed documents: a delivery note laid out by DeliveryNoteLayout and written to a PDF, the
 * rules of the layout boxes, bar codes and the XML of the tax agencies.
 */
class DocumentsTest {

   /**
    * JUnit gives each test a fresh empty directory; every PDF the tests write goes here.
    */
   @TempDir
   Path dir;

   // Every column that DeliveryNoteLayout reads; those not given below are empty.
   private static final String COLUMNS = "F.AGENCIA F.AHORRAR F.ALBARAN F.ARTICULO F.ARTSERIE F.BASE F.BULTOS "
         + "F.CLIENTE F.COLORCOP F.COLORORG F.COMADECIMAL F.CONCEPTO F.COPIA F.DESCUENTO F.DIRFISCAL F.DNICIF "
         + "F.DTOCOM F.DTOESP F.DTOPPAG F.DUPLEX F.EMBALAJES F.FECHA F.FFECHA F.FIRMA F.FONTOBSERV F.IVAIMP "
         + "F.IVAINCL F.IVAPOR F.MAILTEXT F.MEDIDA F.OBSERV F.PAGINA F.PAGMARDER F.PAGMARINF F.PAGMARIZQ "
         + "F.PAGMARSUP F.PAUTADO F.PEDIDOS F.PEDIDOSPOS F.PESO F.PORTES F.PROVEEDOR F.RECIBIDO F.RECIMP "
         + "F.RECPOR F.REFERENCIA F.RUTA F.SUMA F.SUMAYSIGUE F.SUREFERENCIA F.TELEFONO F.TIPO F.TITULO F.TOTALB "
         + "F.TPORTES F.UBICACION F.VOLUMEN F.XAGENCIA F.XARTICULO F.XARTSERIE F.XBULTOS F.XCAJAS F.XDESCUENTO "
         + "F.XDIRFISCAL F.XDNICIF F.XFORMAPAGO F.XFPOBSERV F.XGRUPO F.XMEDIDA F.XPESO F.XPROVEEDOR "
         + "F.XREFERENCIA F.XRUTA F.XSUREFERENCIA F.XTELEFONO F.XTITULO F.XTOTCAJAS F.XTOTGRUPO F.XTOTUNIDADES "
         + "F.XTPORTES F.XUBICACION F.XUNICAJA F.XUNIDADES F.XVOLUMEN F.YARTSERIE F.YSUREFERENCIA F.XPRECIO "
         + "F.XNETO F.XIMPORTE F.XIVAPOR F.XREPRESENTANTE F.PRECIO F.NETO F.IMPORTE F.UNIDADES F.FORMAPAGO "
         + "F.REPRESENTANTE F.PIE1 F.PIE2 F.LOGOTIPO F.IMAGENFONDO F.LENGUAJE M.MEMBRETN M.MEMBRETR";

   /** The header row of a delivery note, as the print procedure hands it over. */
   private static Map<String, Object> noteRow() {
      // Insertion order is kept so the SELECT columns come out in the order of COLUMNS.
      Map<String, Object> r = new LinkedHashMap<>();
      // Each name that starts with F.X or F.Y, and each listed switch, becomes a false flag; every
      // other column is null. "COLOR..." matches both COLORCOP and COLORORG.
      for (String name : COLUMNS.split(" "))
         r.put(name, name.matches("F\\.[XY].*|F\\.(AHORRAR|COLOR...|COMADECIMAL|DUPLEX|IVAINCL|PAUTADO)") ? false : null);
      // These switches are turned on after the defaults above, so true replaces false. Among them
      // are the title and the article, units, price and amount columns.
      for (String flag : new String[] { "XTITULO", "PAUTADO", "XARTICULO", "XUNIDADES", "XPRECIO", "XIMPORTE",
            "XAGENCIA", "XFORMAPAGO", "COMADECIMAL" })
         r.put("F." + flag, true);
      // These are the captions and settings in text form; FFECHA is the date pattern and LENGUAJE
      // the language code.
      String[][] texts = {
         { "TIPO", "N" }, { "ALBARAN", "Albarán" }, { "FECHA", "Fecha" }, { "CLIENTE", "Cliente" },
         { "PAGINA", "Página" }, { "CONCEPTO", "Concepto" }, { "ARTICULO", "Artículo" },
         { "UNIDADES", "Unidades" }, { "PRECIO", "Precio" }, { "IMPORTE", "Importe" }, { "IVAPOR", "% IVA" },
         { "AGENCIA", "Agencia" }, { "FORMAPAGO", "Forma de pago" }, { "TITULO", "ALBARÁN DE ENTREGA" },
         { "RECIBIDO", "Recibido" }, { "FIRMA", "Firma" }, { "BASE", "Base" }, { "IVAIMP", "Cuota" },
         { "RECPOR", "% Rec." }, { "RECIMP", "Recargo" }, { "TOTALB", "Total" }, { "FFECHA", "dd/MM/yyyy" },
         { "LENGUAJE", "es" }, { "PIE1", "Gracias por su confianza" } };
      // Keys are written without the "F." prefix and get it here.
      for (String[] t : texts)
         r.put("F." + t[0], t[1]);
      // All four page margins are the Integer 10, so query casts them as INT.
      for (String m : new String[] { "PAGMARSUP", "PAGMARIZQ", "PAGMARINF", "PAGMARDER" })
         r.put("F." + m, 10);
      r.put("M.MEMBRETN", "Suministros Norte S.L.");
      r.put("M.MEMBRETR", "Calle Mayor 1\n48001 Bilbao");
      return r;
   }

   /** A one-row query over an in-memory database, with the given labelled values. */
   private static SQLQuery query(Connection conn, Map<String, Object> row) {
      // "SELECT " is 7 characters long, so the length check further down puts a comma before every
      // column except the first.
      StringBuilder sql = new StringBuilder("SELECT ");
      List<Object> values = new ArrayList<>();
      for (Map.Entry<String, Object> e : row.entrySet()) {
         if (sql.length() > 7)
            sql.append(',');
         Object v = e.getValue();
         // The SQL type comes from the Java value: Boolean gives BOOLEAN, Integer gives INT, and
         // anything else, null included, gives VARCHAR. For example, {"A": true, "B": 10} gives
         // SELECT CAST(? AS BOOLEAN) AS "A",CAST(? AS INT) AS "B". The quoted alias keeps the dot
         // inside names such as F.TIPO.
         sql.append("CAST(? AS ").append(v instanceof Boolean ? "BOOLEAN" : v instanceof Integer ? "INT" : "VARCHAR")
            .append(") AS \"").append(e.getKey()).append('"');
         values.add(v);
      }
      SQLQuery q = new SQLQuery(conn, sql.toString());
      // JDBC parameters count from 1, in the same order the placeholders were added.
      for (int i = 0; i < values.size(); i++)
         q.set(i + 1, values.get(i));
      // The query is run before it is returned, so the layout gets a result that is ready to read.
      q.run();
      return q;
   }

   @Test
   void deliveryNoteIsWrittenToPdfWithItsLines() throws Exception {
      File pdf = dir.resolve("albaran.pdf").toFile();
      // The in-memory database only serves the one-row SELECT and goes away when the connection
      // closes.
      try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:documents")) {
         SQLQuery q = query(conn, noteRow());
         DeliveryNoteLayout layout = new DeliveryNoteLayout(new DeliveryNoteReport2(),
               new Rectangle(0, 0, 595, 842), q) {
            // The scale of units comes from the company's settings; here it is two decimals.
            @Override
            protected AmountFormatter createNumericField(int digits) {
               // Two places are added for the decimals: a request for 8 digits gives a formatter
               // of 10 digits with 2 decimals.
               return new AmountFormatter(digits + 2, 2);
            }
         };
         // The false argument is passed through to PrintAreaBuilder as it stands; the page it
         // builds holds the note's fixed boxes.
         PageBox page = new PrintAreaBuilder(layout, false).buildPrintArea();
         // The page gets its own copy of the layout's line table, so filling it leaves the
         // template alone.
         ReportTable lines = layout.lineTable.copyTable();
         page.add(lines);
         // Each cell is set by column name; endRow then closes the line, one article with 12 ×
         // 0.35 = 4.20.
         lines.setText("ARTICULO", "TOR-08");
         lines.setText("NOMBRE", "Tornillo hexagonal M8");
         lines.setText("UNIDADES", new BigDecimal("12"));
         lines.setText("PRECIO", new BigDecimal("0.35"));
         lines.setText("IMPORTE", new BigDecimal("4.20"));
         lines.endRow();
         // The page panel is added after the lines.
         page.add(layout.pagePanel);

         // Try-with-resources closes the file, which completes the PDF before PdfReader opens it.
         try (DocumentFile file = new DocumentFile(pdf)) {
            file.addPage(page, null);
         }
      }
      PdfReader reader = new PdfReader(pdf.getPath());
      assertEquals(1, reader.getNumberOfPages());
      String text = new PdfTextExtractor(reader).getTextFromPage(1);
      reader.close();
      // The texts come from the filled line, the letterhead, the title, the footer and the
      // signature caption, so both the query row and the line table reach the page.
      for (String expected : new String[] { "Tornillo hexagonal M8", "TOR-08", "Suministros Norte",
            "ALBARÁN DE ENTREGA", "Gracias por su confianza", "Recibido" })
         assertTrue(text.contains(expected), expected + " in " + text);
   }

   /**
    * The tables of a printed document: a header filled in place shows its values, the columns
    * that a page adds to its copy of the line table are laid over the others and print on the
    * same line, and a cell given several texts shows them one under another.
    */
   @Test
   void documentTablesShowWhatThePagesPutInThem() throws Exception {
      // The template holds three columns, two of 60 points and NOMBRE at -1, which appears to take
      // the width left over.
      ReportTable template = new ReportTable(new Rectangle(0, 0, 400, 200), FontStyle.NORMAL);
      template.addColumn("ARTICULO", "Código", 60).addColumn("NOMBRE", "Concepto", -1).addColumn("IMPORTE", "Importe", 60);
      // The header and the lines are separate copies built from the same template.
      ReportTable header = new ReportTable(template);
      header.setValue("NOMBRE", "Albarán 2026-V.1");

      ReportTable lines = new ReportTable(template);
      Rectangle name = lines.getColumnBounds("NOMBRE");
      Rectangle amount = lines.getColumnBounds("IMPORTE");
      // TITULO is placed at NOMBRE's x and width, so it lies over NOMBRE instead of pushing the
      // other columns aside.
      lines.addColumn("TITULO", name.x, name.width, Alignment.RIGHT);
      lines.addColumn("VENCIMIENTO", FontStyle.BOLD, -1, Alignment.RIGHT);
      lines.setTextBounds(name);
      lines.layout();
      // After layout, IMPORTE keeps its bounds and the table keeps its rectangle, so the added
      // columns moved nothing.
      assertEquals(amount, lines.getColumnBounds("IMPORTE"));
      assertEquals(new Rectangle(0, 0, 400, 200), lines.getBounds());
      lines.setValue("TITULO", "Suma:").setValue("IMPORTE", "4,20").emit();
      assertEquals(1, lines.getPrintedLines());

      Cell address = new Cell(new Rectangle(0, 0, 200, 60));
      // A second setText adds to the cell's text instead of replacing it, with a line break
      // between the two texts.
      address.setText("FERRETERIA IBARRA S.L.");
      address.setText("CALLE MAYOR 5");
      assertEquals("FERRETERIA IBARRA S.L.\nCALLE MAYOR 5", address.getText());

      File pdf = dir.resolve("tablas.pdf").toFile();
      // The 10-point insets leave a 400 × 480 content area inside the 420 × 500 page.
      PageBox page = new PageBox(new Dimension(420, 500), new Insets(10, 10, 10, 10));
      page.add(header);
      page.add(address);
      try (DocumentFile file = new DocumentFile(pdf)) {
         file.addPage(page, null);
      }
      PdfReader reader = new PdfReader(pdf.getPath());
      String text = new PdfTextExtractor(reader).getTextFromPage(1);
      reader.close();
      for (String expected : new String[] { "Albarán 2026-V.1", "FERRETERIA IBARRA", "CALLE MAYOR 5" })
         assertTrue(text.contains(expected), expected + " in " + text);
   }

   /** An invoice format gives its lines through createPageView and the frame under them through createPrintView. */
   @Test
   void theFrameOfAFormatGoesUnderItsPages() {
      // Each source has only one page; the test only checks which source goes in which slot.
      PageSource lines = new SplitSource(dir, 1), frame = new SplitSource(dir, 1);
      ExportFormat format = new ExportFormat() {
         @Override
         public PageSource createPageView(Rectangle area, XMap map) { return lines; }

         @Override
         public PageSource createPrintView(Rectangle area, XMap map) { return frame; }
      };
      // pageSources returns the page view at index 0 and the frame from createPrintView at index
      // 1.
      PageSource[] sources = format.pageSources(new Rectangle(0, 0, 200, 100), new FieldMap());
      assertEquals(lines, sources[0]);
      assertEquals(frame, sources[1]);
   }

   /** A source of as many pages as given, that starts a new file every two pages. */
   private static class SplitSource extends PageSource {
      /**
       * This is the number of pages the source gives; pageAt returns null after it.
       */
      final int pages;
      /**
       * getHeader adds each file it creates here, so the test can count the files and open them.
       */
      final List<File> files = new ArrayList<>();
      final Path dir;

      SplitSource(Path dir, int pages) {
         super(new Rectangle(0, 0, 200, 100));
         this.dir = dir;
         this.pages = pages;
      }

      @Override
      public PageBox pageAt(int page) {
         // A null page tells the caller that there are no more pages.
         if (page > pages)
            return null;
         // The page being given is recorded here, and setHeader reads it back through getIndex.
         setIndex(page);
         PageBox box = new PageBox(new Dimension(200, 100), new Insets(5, 5, 5, 5));
         box.add(new TextBlock(0, 0, 190, 90, "Página " + page, FontStyle.NORMAL));
         return box;
      }

      @Override
      public DocumentFile getHeader() {
         // File names follow the count: parte1.pdf, then parte2.pdf.
         File f = dir.resolve("parte" + (files.size() + 1) + ".pdf").toFile();
         files.add(f);
         return new DocumentFile(f);
      }

      @Override
      public DocumentFile setHeader(DocumentFile header) {
         // After an odd page that is not the last one, the same file is kept. With 3 pages: after
         // page 1 the file is kept, after page 2 it is closed and parte2 is opened, and after page
         // 3 it is closed and null is returned.
         if (getIndex() % 2 != 0 && getIndex() < pages)
            return header;
         // The current file is closed before a new one is opened, so each file is complete on
         // disk.
         header.close();
         return getIndex() < pages ? getHeader() : null;
      }
   }

   @Test
   void pagesGoToOneFileOrToTheFilesTheSourceAsksFor() throws Exception {
      File all = dir.resolve("todo.pdf").toFile();
      // When the caller gives a file, all three pages are expected in that one file, and write
      // returns the number of pages.
      assertEquals(3, DocumentFile.write(new DocumentFile(all), new SplitSource(dir, 3), null));
      assertEquals(3, new PdfReader(all.getPath()).getNumberOfPages());

      SplitSource split = new SplitSource(dir, 3);
      // With no file given, the files come from the source's getHeader and setHeader: pages 1–2 go
      // to the first file and page 3 to the second.
      assertEquals(3, DocumentFile.write(null, split, null));
      assertEquals(2, split.files.size());
      PdfReader second = new PdfReader(split.files.get(1).getPath());
      assertEquals(1, second.getNumberOfPages());
      assertTrue(new PdfTextExtractor(second).getTextFromPage(1).contains("Página 3"));
   }

   @Test
   void textBoxesWrapAndAlign() {
      Font font = FontStyle.NORMAL.getFont();
      // The width of one word is the unit for the widths below.
      float word = TextBlock.measure(font, "palabra");
      // Line breaks always split; words move down only when the line would be too wide.
      assertEquals(List.of("uno dos", "tres"), TextBlock.wrap("uno dos\ntres", font, 1000));
      // A width of 1.5 words fits only one "palabra", so the second word moves to the next line.
      assertEquals(List.of("palabra", "palabra"), TextBlock.wrap("palabra palabra", font, word * 1.5f));
      // A single word wider than the line is not broken; it stays on one line.
      assertEquals(List.of("palabralarguísima"), TextBlock.wrap("palabralarguísima", font, word));
      // Null text gives an empty list rather than an error.
      assertEquals(List.of(), TextBlock.wrap(null, font, 100));

      // A 40-wide line in a 100-wide box: LEFT starts at PADDING, CENTER at (100−40)/2 = 30, and
      // RIGHT at 60 minus PADDING.
      assertEquals(TextBlock.PADDING, TextBlock.lineStart(Alignment.LEFT, 100, 40));
      assertEquals(30f, TextBlock.lineStart(Alignment.CENTER, 100, 40));
      assertEquals(60f - TextBlock.PADDING, TextBlock.lineStart(Alignment.RIGHT, 100, 40));
      // The same rule applies vertically for a 20-high block in a 50-high box: TOP at 0, CENTER at
      // (50−20)/2 = 15, BOTTOM at 50−20 = 30.
      assertEquals(0f, TextBlock.blockTop(VerticalAlignment.TOP, 50, 20));
      assertEquals(15f, TextBlock.blockTop(VerticalAlignment.CENTER, 50, 20));
      assertEquals(30f, TextBlock.blockTop(VerticalAlignment.BOTTOM, 50, 20));

      // A box tells how many lines of its font it holds and how a text breaks in it.
      float step = TextBlock.lineHeight(font);
      // The width is the 1.5-word width plus padding on both sides, so the text area matches the
      // wrap test above. The height of 3.5 lines holds only 3 whole lines.
      TextBox box = new TextBox(0, 0, (int)(word * 1.5f + 2 * TextBlock.PADDING), (int)(step * 3.5f), FontStyle.NORMAL);
      assertEquals(3, box.getLineCount());
      assertEquals(2, box.splitLines("palabra palabra").size());
   }

   @Test
   void labelsTakeTheirCellOfTheSheet() {
      Rectangle area = new Rectangle(10, 10, 310, 210);
      // Three rows and two columns with 10 points between them: cells of 150 x 63, row by row.
      assertEquals(new Rectangle(160, 146, 150, 63), MultiBox.cell(area, 3, 2, 10, 10, 5));
      // A 100 × 50 label fits the 150 × 63 cell, so it is not scaled.
      assertEquals(1.0, new MultiBox(area, new Dimension(100, 50), 3, 2, 10, 10, 0).scale());
      // A 300-wide label is scaled to 0.5, which is the width ratio 150/300; its height of 60
      // would already fit.
      assertEquals(0.5, new MultiBox(area, new Dimension(300, 60), 3, 2, 10, 10, 0).scale());
   }

   @Test
   void barcodesAndCopiesDrawAsTheyShould() throws Exception {
      // The image is painted white first so that the bars stand out for the decoder.
      BufferedImage image = new BufferedImage(400, 80, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 400, 80);
      DrawItem.render(DrawContext.forScreen(), g, new Barcode(20, 10, 360, 60, "ART-0042"));
      g.dispose();
      // The ARGB pixels are read row by row, with a stride of 400, in the form RGBLuminanceSource
      // expects.
      int[] pixels = image.getRGB(0, 0, 400, 80, null, 0, 400);
      // ZXing's Code 128 reader decodes the drawn bars, so the test checks the encoding itself and
      // not just that something was drawn.
      String read = new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(400, 80, pixels)))).getText();
      assertEquals("ART-0042", read);

      // Copies print without colour: a red fill turns into the grey of the same brightness.
      Color grey = DrawContext.forPrint().inGrey().paint(Color.red);
      // Equal red and blue show that the colour is a grey. 76 is 255 × 0.299 rounded down, the
      // weight of red in the usual luma formula.
      assertEquals(grey.getRed(), grey.getBlue());
      assertEquals(76, grey.getGreen());
      // Without inGrey, the print context leaves colours as they are.
      assertEquals(Color.red, DrawContext.forPrint().paint(Color.red));
   }

   @Test
   void labelPageWithBarcodeReadsBackAsItWasWritten() throws Exception {
      Bounds page = new Bounds(0, 0, 400, 80);
      page.add(new Barcode(20, 10, 360, 60, "ART-0042"));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The page is written with Java serialization and read back, so the Bounds and the Barcode
      // inside it must both be serializable.
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(page);
      }
      Bounds read;
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
         read = (Bounds) in.readObject();
      }
      BufferedImage image = new BufferedImage(400, 80, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 400, 80);
      // The page read back is drawn and decoded the same way as above, so the bar code must still
      // draw correctly after the round trip.
      DrawItem.render(DrawContext.forScreen(), g, read);
      g.dispose();
      int[] pixels = image.getRGB(0, 0, 400, 80, null, 0, 400);
      assertEquals("ART-0042", new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(400, 80, pixels)))).getText());
   }

   @Test
   void xmlIsReadAndWrittenAsTheTaxAgenciesExpect() throws Exception {
      String xml = "<T:TicketBai xmlns:T='urn:tbai'><Factura><CabeceraFactura>"
            + "<SerieFactura>2024-A</SerieFactura><NumFactura>17</NumFactura>"
            + "</CabeceraFactura></Factura></T:TicketBai>";
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      // The XML is gzip-compressed before it is given to XmlDocument, so the constructor is
      // expected to handle compressed bytes.
      try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
         out.write(xml.getBytes(StandardCharsets.UTF_8));
      }
      XmlDocument doc = new XmlDocument(XmlDocument.newDocumentBuilder(), zipped.toByteArray());
      // The path uses local names: "TicketBai" matches the prefixed T:TicketBai root.
      assertEquals("2024-A", doc.findValue(new String[] { "TicketBai", "Factura", "CabeceraFactura", "SerieFactura" }));
      // A path that is not in the document gives null rather than an exception.
      assertNull(doc.findValue(new String[] { "AnulaTicketBai", "IDFactura" }));
      // The invoice number is made of the series and the number joined by a dot.
      assertEquals("2024-A.17", TbaiUtil2.getNumero(doc));

      // Dates are written as day, month and year joined by hyphens.
      assertEquals("05-03-2024", XmlElement.format(new XDate(20240305)));
      // The exponent is expanded into plain digits with the scale kept: 1.20050E+3 is written as
      // 1200.50.
      assertEquals("1200.50", XmlElement.format(new BigDecimal("1.20050E+3")));
   }
}
