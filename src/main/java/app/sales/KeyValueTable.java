/*
 * Draws a titled header row above a ReportTable. Each column is registered twice: in an ordered
 * name-to-title map, which supplies the titles and decides whether a header band exists, and in
 * the table, which holds widths, formats, styles and cell wrapping. Each column added with a title
 * gets 4 points of table spacing on each side, and most query methods pass their calls straight to
 * the table. layout() copies this box's bounds and the header height into the table and then lays
 * the table out. build() then reads each column's rectangle from the table to draw a background, a
 * shaded title band, an outline, the titles and the separator lines.
 */
package app.sales;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

//*****************************
/**
 * UI element that shows a table of titled columns
 */
public class KeyValueTable extends LayoutBox {

   // MEMBER DATA

   // Collection of strings. The keys specify/name
   // each column of the report.
   // The values are the corresponding column titles
   private Map entries = new LinkedHashMap();

   // Tabla del reporte que contiene las columnas
   private ReportTable table;

   // Estilo de fuente de las columnas
   private FontStyle keyStyle;

   // Estilo de fuente de los títulos
   private FontStyle valueStyle;

   // Indica si el fondo es transparente
   private boolean transparent;

   //<editor-fold defaultstate="collapsed" desc="Creation">


   public KeyValueTable() { this(0, 0, 0, 0); }

   /**
    * The single font becomes both the table's default column style and the title style.
    */
   public
   KeyValueTable(final FontStyle font) {
   this(0, 0, 0, 0, font); }

   /**
    * Both styles default to FontStyle.NORMAL; the no-argument constructor ends up here with an
    * empty zero-size box.
    */
   public KeyValueTable(int x,  int y,
                        int dx, int dy)
   {this(x, y, dx, dy, FontStyle.NORMAL,
         FontStyle.NORMAL); }

   public KeyValueTable
   (int x, int y, int dx, int dy,
    final FontStyle font)
   {this(x, y, dx, dy, font, font); }

   public KeyValueTable
   (int x, int y, int dx, int dy,
    final FontStyle keyStyle,
    final FontStyle valueStyle) {
      super(x, y, dx, dy);
      this.keyStyle = keyStyle;
      this.valueStyle = valueStyle;
      // keyStyle becomes the table's default column style, while valueStyle stays here for the
      // titles and the row height.
      this.table = new ReportTable(keyStyle);

      // The table's own grid is turned off; build draws its own outline and separators instead.
      this.table.setGridVisible(false);
      // No entries exist yet, so this sets the header height to 0; layout() must run again after
      // columns are added for the header band to get its height.
      this.syncBounds();
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Public Methods">

   public void setHeaderVisible(boolean visible) {
      this.table.setHeaderVisible(visible);
   }

   public void setTransparent(boolean transparent) {
      this.transparent = transparent;
   }

   public static int rowHeight(FontStyle font) {
      // Integer arithmetic gives a quarter more than the font height: height 12 gives 60/4 = 15,
      // and height 10 gives 50/4 = 12.
      return 5 * font.getHeight() / 4;
   }

   public int getRowHeight() {
      // Measured with the title font, not the key font.
      return rowHeight(this.valueStyle);
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Override">

   @Override public DrawItem build() {
      Rectangle bounds = this.getBounds();
      // With no titled columns there is no header band, and the title cells have zero height.
      int rowHeight = this.entries.isEmpty() ?
         0 : this.getRowHeight();
      Bounds compound = new Bounds(bounds);

      // A transparent box skips the white fill, so whatever lies beneath shows through.
      if(!this.transparent) {
         compound.add(new BarShape
                              (0, 0,
                               bounds.width, bounds.height,
                               Color.white, null));
      }

      if(rowHeight > 0) {
         // The shaded band covers only the top rowHeight points, behind the titles.
         compound.add(new BarShape(0, 0,
                                       bounds.width, rowHeight,
                                       Fonts.headerBackground(),
                                       Fonts.lineColor()));
      }

      // This outline has no fill and is added after both fills.
      compound.add(new BarShape(0, 0,
                                    bounds.width, bounds.height,
                                    null, Fonts.lineColor()));

      // Walks the titles in the order their names were first added and takes each column's
      // rectangle from the table, so the table needs to have been laid out with the current
      // columns first.
      for(Iterator it = this.entries.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry record = (Map.Entry)it.next();
         String name = (String)record.getKey();
         String text = (String)record.getValue();
         Rectangle cbox = this.table.getColumnBounds(name);

         // A null title leaves its header cell empty, but the separator after it is still drawn.
         if(text != null) {
            compound.add(new TextBlock
               (cbox.x, 0, cbox.width, rowHeight,
                 text, this.valueStyle));
         }

         // A separator follows every column except the last, at the column's right edge and one
         // point taller than the box; the outline closes off the last column.
         if(it.hasNext()) {
            compound.add(new VerticalLine(cbox.x +
                                             cbox.width,
                                             0, 8, bounds.height + 1,
                                             Fonts.lineColor()));
         }
      }

      return compound;
   }

   // Return a copy of table
   public ReportTable copyTable() {
      return new ReportTable(this.table);
   }

   // Indicates whether the column exists
   public boolean hasRow(String name) {
      // What this class calls a row is a column of the table; the name is passed straight on.
      return this.table.hasColumn(name);
   }

   // Get the number of columns
   public int getRowCount() { return this.table.getColumnCount(); }

   // Get the width of the column
   public int getColumnWidth(int column) {
      return this.table.getColumnWidth(column);
   }

   // Get the index of the column
   public int getRowIndex(String name) {
      return this.table.getColumnIndex(name);
   }

   // Get the style of the column
   public FontStyle getStyle(String name) {
      return this.table.getColumnStyle(name);
   }

   /**
    * Reports the table's line count, not its column count.
    */
   public int getCount() { return this.table.getLineCount(); }

   public boolean hasCell(String column, String row) {
      return this.table.hasCell(column, row);
   }

   public LinkedList
      getCellChain(String column, String row) {
      // The wrap, split and related aliases below all end up here.
      return this.table.getCellChain(column, row);
   }

   // Get the width of the column, in points
   public int getCellWidth(String row) {
      return this.table.getColumnBounds(row).width;
   }

   // Query the position of the cell, in points
   public Rectangle getCellBounds(String name) {
      Rectangle bounds = this.getBounds();
      // The column is widened by the 4 points of spacing on each side and spans this box's full
      // height at its own y: a column at x 100 with width 50 gives x 96 with width 58.
      Rectangle rect = this.table.getColumnBounds(name);
      return new Rectangle(rect.x - 4, bounds.y,
                           rect.width + 8, bounds.height);
   }

   // AGREGAR COLUMNAS         

   public void addColumn(String name, FontStyle valueStyle,
                         String title)
   { this.putEntry(name, title);
     // putEntry records the title and adds 4 points of spacing before the column; refresh adds 4
     // after it.
     this.table.addColumn(name, valueStyle);
     this.refresh(); }

   public void addColumn(String name,
                         FontStyle valueStyle,
                         String title, int width) {
      this.putEntry(name, title);
      this.table.addColumn(name, valueStyle, width);
      this.refresh();
   }

   public void addColumn(String name, FontStyle valueStyle,
                         String title, int width,
                         Alignment alignment) {
      this.putEntry(name, title);
      this.table.addColumn(name, valueStyle, width, alignment);
      this.refresh();
   }

   public void addColumn(String name,
                         FontStyle valueStyle,
                         String title, int width,
                         Alignment alignment,
                         VerticalAlignment verticalAlign) {
      // The vertical alignment is set only after the column exists, because setVerticalAlignment
      // looks it up by name.
      this.addColumn(name, valueStyle, title, width, alignment);
      this.table.setVerticalAlignment(name, verticalAlign);
   }

   public void addColumn(String name, FontStyle valueStyle,
                         String title, String value,
                         Alignment alignment) {
      this.putEntry(name, title);
      // The column is sized to the sample value in the column font, and the cast drops any
      // fraction: 57.8 becomes 57.
      this.table.addColumn(name, valueStyle, (int)valueStyle.stringWidth(value),
                    alignment);
      this.refresh();
   }

   public void addColumn(String name, FontStyle valueStyle,
                         String title, String value,
                         Alignment alignment,
                         VerticalAlignment verticalAlign) {
      this.addColumn(name, valueStyle, title, value, alignment);
      this.table.setVerticalAlignment(name, verticalAlign);
   }

   public void addColumn(String name, FontStyle
                         keyStyle, String title,
                         ColumnFormat format) {
      // Integer and amount formats are right-aligned; any other format is left-aligned.
      this.addColumn
         (name, keyStyle, title, format,
          (format instanceof IntegerFormat) ||
          (format instanceof AmountFormatter) ?
          Alignment.RIGHT : Alignment.LEFT);
   }

   public void addColumn
      (String name, FontStyle keyStyle, String title,
       ColumnFormat format, Alignment alignment) {
      // The format's toString() is the sample text that sizes the column, and the format itself is
      // attached afterwards.
      this.addColumn
         (name, keyStyle, title,
          format.toString(), alignment);
      this.table.setFormat(name, format);
   }

   public void addColumn(String name,
                         FontStyle keyStyle,
                         String title,
                         ColumnFormat format,
                         Alignment alignment,
                         VerticalAlignment verticalAlign) {
      this.addColumn(name, keyStyle, title, format, alignment);
      this.table.setVerticalAlignment(name, verticalAlign);
   }

   public void addColumn(String name, String title) {
      // These short overloads fill in the key style given at construction.
      this.addColumn(name, this.keyStyle, title);
   }

   public void addColumn(String name, String title, int width) {
      this.addColumn(name, this.keyStyle, title, width);
   }

   public void addColumn(String name,
                         String title, int width,
                         Alignment alignment,
                         VerticalAlignment verticalAlign) {
      this.addColumn(name, this.keyStyle, title,
                      width, alignment, verticalAlign);
   }

   public void addColumn(String name, String title,
                         String value, Alignment alignment) {
      this.addColumn(name, this.keyStyle, title, value, alignment);
   }

   public void addColumn(String name, String title,
                         String value, Alignment alignment,
                         VerticalAlignment verticalAlign) {
      this.addColumn(name, this.keyStyle, title, value,
                      alignment, verticalAlign);
   }

   public void addColumn(String name, String title,
                         ColumnFormat format) {
      this.addColumn(name, this.keyStyle, title, format);
   }

   public void addColumn
      (String name, String title,
       ColumnFormat format, Alignment alignment) {
      this.addColumn(name, this.keyStyle, title, format, alignment);
   }

   public void addColumn(String name,
                         String title,
                         ColumnFormat format,
                         Alignment alignment,
                         VerticalAlignment verticalAlign) {
      this.addColumn(name, this.keyStyle, title,
                      format, alignment, verticalAlign);
   }

   // CAMBIAR COLUMNAS        

   public void setRowStyle(String name, FontStyle font) {
      // Adds the column to the table with its own spacing but no entry, so build draws no title or
      // separator for it, and it has no effect on whether a header band appears.
      this.table.addSpacing(4);
      this.table.addColumn(name, font);
      this.table.addSpacing(4);
   }

   // A second addColumn with the same name attaches a format to the column.
   public void addColumn(String name, ColumnFormat format) {
      this.table.setFormat(name, format); }

   public void setRowValue(String name, ColumnFormat data) {
      this.table.setFormat(name, data); }

   private void putEntry(String name, String label) {
      // If a name is put again, LinkedHashMap keeps its first position and only replaces the
      // title.
      this.entries.put(name, label);
      this.table.addSpacing(4); }

   private void refresh() {
      this.table.addSpacing(4);
   }

   public void setRowVisible(String name, boolean visible) {
      this.table.setColumnVisible(name, visible);
   }

   private void syncBounds() {
      int rowHeight = this.entries.isEmpty() ?
         0 : this.getRowHeight();
      Rectangle bounds = this.getBounds();
      Rectangle tableBounds = this.table.getBounds();

      // The bounds are copied field by field into the rectangle returned by table.getBounds().
      tableBounds.x = bounds.x;
      tableBounds.y = bounds.y;
      tableBounds.width = bounds.width;
      tableBounds.height = bounds.height;

      this.table.setHeaderHeight(rowHeight);
   }

   @Override public void layout() {
      // Bounds and header height are synced first, so the table lays out its columns within the
      // current area.
      this.syncBounds();
      this.table.layout();
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Other names that callers use">

   public ReportTable create() { return copyTable(); }
   public ReportTable newRow() { return copyTable(); }
   public ReportTable newTable() { return copyTable(); }
   public ReportTable toTable() { return copyTable(); }
   /**
    * All four of these aliases report the table's line count through getCount.
    */
   public int rowCount() { return getCount(); }
   public int lineCount() { return getCount(); }
   public int getLineCount() { return getCount(); }
   public int columnCount() { return getCount(); }
   public LinkedList wrap(String column, String text) { return getCellChain(column, text); }
   public LinkedList wrapText(String column, String text) { return getCellChain(column, text); }
   public LinkedList split(String column, String text) { return getCellChain(column, text); }
   public LinkedList splitText(String column, String text) { return getCellChain(column, text); }
   public LinkedList wrapValues(String column, String text) { return getCellChain(column, text); }
   public boolean fits(String column, String text) { return hasCell(column, text); }
   public boolean hasValue(String column, String text) { return hasCell(column, text); }
   public boolean hasColumn(String name) { return hasRow(name); }
   public static int heightFor(FontStyle font) { return rowHeight(font); }
   public Rectangle getWidth() { return getBounds(); }
   /**
    * Passes a width of -1 to the table, using the key style.
    */
   public void addMainColumn(String name, String title) { addColumn(name, title, -1); }
   public void addFlexColumn(String name, String title, int width, Alignment alignment,
                             VerticalAlignment verticalAlign) {
      addColumn(name, title, width, alignment, verticalAlign);
   }
   public void setFormat(String name, ColumnFormat format) { setRowValue(name, format); }
   public void setRuled(boolean ruled) { setHeaderVisible(ruled); }

   //</editor-fold>
}
