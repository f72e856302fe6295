/*
 * Builds the fixed artwork of a ticket invoice from the format values in the job's params: number
 * formats, an optional background image, a letterhead, a rounded header box, a header table, the
 * detail table and optional footer lines. The constructor lays all of this out once into mainPage.
 * It then builds nextPage over the area of the detail table, where an empty placeholder box
 * reserves the space that initSummaryTable fills with the summary table and the total row.
 * createPage supplies the blank page that mainPage is drawn on, with or without margins depending
 * on the background image.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

class InvoicePageLayout {
   /**
    * Set in createContentArea, which the constructor calls, and read again by createPage for every
    * page.
    */
   private Dimension pageSize;
   private Insets margins;
   FontStyle font;
   String sumNext;
   String sum;
   String observations;
   String copies;
   boolean originalColor;
   boolean copyColor;
   private AmountFormatter percentFormat;
   AmountFormatter amountFormat;
   AmountFormatter baseFormat;
   private BackgroundImage backgroundImage;
   BorderedBox headerGrid;
   BorderedBox totalGrid;
   KeyValueTable headerTable;
   KeyValueTable detailTable;
   KeyValueTable summaryTable;
   private FieldSource pageFrame;
   /**
    * Built once and added by InvoicePrintPage to each page it returns.
    */
   Bounds mainPage;
   /**
    * Holds the summary table, the total label and the total box, laid out inside the detail
    * table's bounds.
    */
   Bounds nextPage;
   final InvoicePrintJob owner;

   /**
    * Order matters: readFields must run first because the detail and summary tables use its
    * formats, and loadBackground must run before createContentArea, which offsets the content only
    * when an image was loaded.
    */
   InvoicePageLayout(InvoicePrintJob job) {
      this.owner = job;
      this.readFields();
      this.loadBackground();
      this.initHeaderGrid();
      this.initHeaderTable();
      this.initDetailTable();
      this.initPageFrame();
      StackBox stackBox2 = new StackBox(false);
      stackBox2.add(this.createHeaderInfo(), -1);
      stackBox2.addGap();
      stackBox2.add(this.headerGrid, -1);
      // layoutBox2 holds nothing; it only reserves space, and its bounds after stackBox5.layout()
      // become the summary area.
      LayoutBox layoutBox2 = new LayoutBox();
      StackBox stackBox3 = new StackBox(false);
      stackBox3.add(this.pageFrame, -7);
      stackBox3.add(layoutBox2, -8);
      StackBox stackBox4 = this.createContentArea();
      stackBox4.add(stackBox2, 110);
      stackBox4.addGap();
      // The header table gets two row heights plus one, e.g. 29 when getRowHeight() returns 14.
      stackBox4.add(this.headerTable, 1 + this.headerTable.getRowHeight() * 2);
      stackBox4.addGap();
      stackBox4.add(this.detailTable, -1);
      this.addFooterNotes(stackBox4);
      stackBox4.layout();
      ReportBase.applyFont(this.detailTable, this.font);
      // Without a background image the built content is the page itself; with one, a page-sized
      // Bounds gets the image first and the content second.
      if(this.backgroundImage == null) {
         this.mainPage = (Bounds)stackBox4.build();
      } else {
         this.mainPage = new Bounds(job.getPageSize());
         this.mainPage.add(this.backgroundImage);
         this.mainPage.add(stackBox4.build());
      }

      // Building this stack inside the detail table's bounds keeps nextPage aligned with the
      // detail area of mainPage.
      StackBox stackBox5 = new StackBox(this.detailTable.getBounds(), true);
      stackBox5.addSpacer(-1);
      stackBox5.add(stackBox3, 95);
      stackBox5.layout();
      this.nextPage = new Bounds(this.mainPage.getPageSize());
      this.nextPage.add(stackBox5.build());
      // Must stay last: initSummaryTable adds to nextPage, which is null until the line above, and
      // needs layoutBox2's bounds as fixed by stackBox5.layout().
      this.initSummaryTable(layoutBox2.getBounds());
   }

   /**
    * Example: a 600x800 page with 20 top and bottom and 30 left and right margins gives a 540x760
    * area, placed at (30,20) when a background image exists and at (0,0) otherwise, where
    * createPage hands the margins to the PageBox instead.
    */
   private StackBox createContentArea() {
      this.pageSize = new Dimension(this.owner.getPageSize().width, this.owner.getPageSize().height);
      // Insets takes top, left, bottom and right, so the four F.PAGMAR* values are read in that
      // order.
      this.margins = new Insets(Fonts.toPixels(this.owner.params.getNumber("F.PAGMARSUP")), Fonts.toPixels(this.owner.params.getNumber("F.PAGMARIZQ")), Fonts.toPixels(this.owner.params.getNumber("F.PAGMARINF")), Fonts.toPixels(this.owner.params.getNumber("F.PAGMARDER")));
      Rectangle rectangle = new Rectangle(this.pageSize);
      if(this.backgroundImage != null) {
         rectangle.x = this.margins.left;
         rectangle.y = this.margins.top;
      }

      rectangle.width -= this.margins.left + this.margins.right;
      rectangle.height -= this.margins.top + this.margins.bottom;
      return new StackBox(rectangle, true);
   }

   private void readFields() {
      this.sumNext = this.owner.params.getString("F.SUMAYSIGUE");
      this.sum = this.owner.params.getString("F.SUMA");
      // percentFormat serves the IVAPOR and RECPOR columns, amountFormat serves IMPORTE, IVAIMP
      // and RECIMP, and baseFormat serves BASE.
      this.percentFormat = this.createNumberFormat(4, 2, false);
      this.amountFormat = this.createNumberFormat(8, 2, true);
      this.baseFormat = this.createNumberFormat(9, 2, true);
      this.font = BaseForm2.parseFont(this.owner.params.getString("F.FONTOBSERV"));
      this.observations = this.owner.params.getString("F.OBSERV");
      this.copies = this.owner.params.getString("F.COPIA");
      this.originalColor = this.owner.params.getBoolean("F.COLORORG");
      this.copyColor = this.owner.params.getBoolean("F.COLORCOP");
   }

   private void loadBackground() {
      byte[] imageBytes = this.owner.params.getBytes("IF.IMAGEN");
      // When IF.IMAGEN holds no bytes the image stays null, which selects the margin-based layout
      // in createContentArea and createPage.
      if(imageBytes != null) {
         this.backgroundImage = new BackgroundImage(this.owner.getPageSize(), new ImageData(imageBytes));
      }

   }

   private LayoutBox createHeaderInfo() {
      ImageData logo = null;
      byte[] logoBytes = this.owner.params.getBytes("L.IMAGEN");
      if(logoBytes != null) {
         logo = new ImageData(logoBytes);
      }

      // Letterhead receives null for the title unless F.XTITULO is set, and null for the logo when
      // L.IMAGEN is empty.
      String headerTitle = null;
      if (this.owner.params.getBoolean("F.XTITULO"))
         headerTitle = this.owner.params.getString("F.TITULO");
      String punto_venta = this.owner.params.getString("M.MEMBRETN");
      String direcc_pv = this.owner.params.getString("M.MEMBRETR");
      return new Letterhead(punto_venta, direcc_pv, logo, headerTitle);
   }

   private void initHeaderGrid() {
      this.headerGrid = new BorderedBox();
      this.headerGrid.setBorder(2, 2, 2, 2);
      this.headerGrid.setMargin(4, 7, 4, 7);
      this.headerGrid.setCorner(10, 10);
      this.headerGrid.setFont(Fonts.boxStyle());
   }

   private void initHeaderTable() {
      this.headerTable = new KeyValueTable();
      this.headerTable.addColumn("FACTURA", this.owner.params.getString("F.FACTURA"), "2004 - WW . 123456", Alignment.CENTER, VerticalAlignment.CENTER);
      this.headerTable.addColumn("FECHA", this.owner.params.getString("F.FECHA"), -1, Alignment.CENTER, VerticalAlignment.CENTER);
      // createDateFormat prefixes "F.", so "FFECHA" reads F.FFECHA.
      this.headerTable.setRowValue("FECHA", this.createDateFormat("FFECHA"));
      // PROVEEDOR and DNICIF appear only when their F.X flags are set; FACTURA, FECHA and PAGINA
      // are always present.
      if(this.owner.params.getBoolean("F.XPROVEEDOR")) {
         this.headerTable.addColumn("PROVEEDOR", FontStyle.CODE_COLUMN, this.owner.params.getString("F.PROVEEDOR"), new TextFormat(15), Alignment.CENTER, VerticalAlignment.CENTER);
      }

      if(this.owner.params.getBoolean("F.XDNICIF")) {
         this.headerTable.addColumn("DNICIF", this.owner.params.getString("F.DNICIF"), "123456789012345", Alignment.CENTER, VerticalAlignment.CENTER);
      }

      this.headerTable.addColumn("PAGINA", FontStyle.TABLE_BODY, this.owner.params.getString("F.PAGINA"), "123  /  123", Alignment.CENTER, VerticalAlignment.CENTER);
   }

   private void initDetailTable() {
      this.detailTable = new KeyValueTable(FontStyle.TABLE_BODY);
      this.detailTable.setHeaderVisible(this.owner.params.getBoolean("F.PAUTADO"));
      this.detailTable.setTransparent(true);
      // ARTICULO and MEDIDA call addColumn directly because they need the CODE_COLUMN style, which
      // addDetailColumn cannot pass on.
      if(this.owner.params.getBoolean("F.XARTICULO")) {
         this.detailTable.addColumn("ARTICULO", FontStyle.CODE_COLUMN, this.owner.params.getString("F.ARTICULO"), new TextFormat(15));
      }

      this.detailTable.addColumn("NOMBRE", this.owner.params.getString("F.CONCEPTO"), -1);
      if(this.owner.params.getBoolean("F.XCAJAS")) {
         this.addDetailColumn("CAJAS", new IntegerFormat(6));
      }

      if(this.owner.params.getBoolean("F.XUNIDADES")) {
         this.addDetailColumn("UNIDADES", this.createQuantityFormat());
      }

      // MEDIDA needs both F.XUNIDADES and F.XMEDIDA, so it never appears without the units column.
      if(this.owner.params.getBoolean("F.XUNIDADES") && this.owner.params.getBoolean("F.XMEDIDA")) {
         this.detailTable.addColumn("MEDIDA", FontStyle.CODE_COLUMN, this.owner.params.getString("F.MEDIDA"), new TextFormat(this.owner.owner.context.getMeasureWeight()));
      }

      this.addDetailColumn("PRECIO", this.createNumberFormat(10, 4, true));
      this.detailTable.addColumn("IMPORTE", this.owner.params.getString("F.IMPORTE"), this.amountFormat);
      this.addDetailColumn("IVAPOR", this.percentFormat);
   }

   // Adds the column only when the format enables its "F.X..." flag.
   private void addDetailColumn(String name, ColumnFormat format) {
      // For example "CAJAS" checks F.XCAJAS and takes its label from F.CAJAS.
      if(this.owner.params.getBoolean("F.X" + name)) {
         this.detailTable.addColumn(name, this.owner.params.getString("F." + name), format);
      }

   }

   private void initPageFrame() {
      this.pageFrame = new FieldSource(FontStyle.TABLE_BODY);
   }

   /**
    * Example: an area at (40,500) sized 500x100 with a 14-pixel default row gives a 500x86 summary
    * table; if getCellBounds("RECPOR").x is 300, the label spans x 40 to 340 and the total box 340
    * to 540 on the row starting at y 586.
    */
   private void initSummaryTable(Rectangle area) {
      int x = area.x;
      int y = area.y;
      int width = area.width;
      int height = area.height;
      int rowHeight = KeyValueTable.heightFor(FontStyle.DEFAULT);
      // The last rowHeight of the area is left free for the total row.
      this.summaryTable = new KeyValueTable(x, y, width, height - rowHeight, FontStyle.TABLE_BODY);
      this.summaryTable.addColumn("BASE", this.owner.params.getString("F.BASE"), this.baseFormat);
      this.summaryTable.addColumn("IVAPOR", this.owner.params.getString("F.IVAPOR"), this.percentFormat);
      this.summaryTable.addColumn("IVAIMP", this.owner.params.getString("F.IVAIMP"), this.amountFormat);
      this.summaryTable.addColumn("RECPOR", this.owner.params.getString("F.RECPOR"), this.percentFormat);
      this.summaryTable.addColumn("RECIMP", this.owner.params.getString("F.RECIMP"), this.amountFormat);
      this.summaryTable.layout();
      this.nextPage.add(this.summaryTable.build());
      // totalX serves both as the label width and as the total box offset, so label and box
      // together cover the full width.
      int totalX = this.summaryTable.getCellBounds("RECPOR").x;
      TextBlock totalLabel = new TextBlock(x, y + height - rowHeight, totalX, rowHeight, this.owner.params.getString("F.TOTALF") + ": ", FontStyle.DEFAULT, Fonts.fillStyle(), Color.black, Fonts.textStyle());
      totalLabel.setAlignment(Alignment.RIGHT, VerticalAlignment.CENTER);
      this.totalGrid = new BorderedBox(x + totalX, y + height - rowHeight, width - totalX, rowHeight);
      this.totalGrid.setAlignment(Alignment.CENTER, VerticalAlignment.CENTER);
      this.totalGrid.setFont(FontStyle.TOTAL);
      this.nextPage.add(new BarShape(totalLabel.getBounds(), Fonts.fillStyle(), Color.black));
      this.nextPage.add(totalLabel);
      this.nextPage.add(this.totalGrid.build());
   }

   private void addFooterNotes(StackBox stackBox) {
      String footer1 = this.owner.params.getString("F.PIE1");
      // A null F.PIE1 or F.PIE2 adds nothing; each present one adds a spacer of 1 and a text block
      // sized 19.
      if(footer1 != null) {
         TextBlock textBlock = new TextBlock(footer1, FontStyle.DEFAULT);
         stackBox.addSpacer(1);
         stackBox.add(textBlock, 19);
      }

      String footer2 = this.owner.params.getString("F.PIE2");
      if(footer2 != null) {
         TextBlock textBlock = new TextBlock(footer2, FontStyle.DEFAULT, Fonts.fillStyle());
         stackBox.addSpacer(1);
         stackBox.add(textBlock, 19);
      }

   }

   private AmountFormatter createNumberFormat(int dig_int, int dig_dec, boolean signo) {
      AmountFormatter formatter = new AmountFormatter(dig_int, dig_dec, signo);
      // Every AmountFormatter built here or in createQuantityFormat follows F.COMADECIMAL.
      formatter.setDecimalComma(this.owner.params.getBoolean("F.COMADECIMAL"));
      return formatter;
   }

   private AmountFormatter createQuantityFormat() {
      AmountFormatter formatter = ColumnFactory.quantityFormat(6, this.owner.owner.context);
      formatter.setDecimalComma(this.owner.params.getBoolean("F.COMADECIMAL"));
      return formatter;
   }

   private DateFormatter createDateFormat(String name) {
      return new DateFormatter(this.owner.params.getString("F." + name), this.owner.params.getString("F.LENGUAJE"));
   }

   final PageBox createPage() {
      // With a background image the margins were already applied as an offset in
      // createContentArea, so the page gets none.
      return this.backgroundImage == null?new PageBox(this.pageSize, this.margins):new PageBox(this.pageSize);
   }
}
