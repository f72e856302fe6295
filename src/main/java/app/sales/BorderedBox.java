package app.sales;

import java.awt.Color;
import java.awt.Rectangle;

//**********************************
/**
 * A UI element with a border, margins and
 * default values for each property.
 */
public class BorderedBox extends LayoutBox {

   // MEMBER DATA

   // Font to draw the text
   private FontStyle font      = FontStyle.NORMAL;

   // Alignment of the text
   private Alignment alignment = Alignment.LEFT;
   private VerticalAlignment verticalAlign =
      VerticalAlignment.TOP;

   // Color of the background
   private Color background    = Color.white;

   // Color of the border
   private Color borderColor   = Fonts.lineColor();

   // Color of the text
   private Color textColor     = Color.black;

   // Border size, in points
   private int borderTop    = 1;
   private int borderLeft   = 1;
   private int borderBottom = 1;
   private int borderRight  = 1;

   // Margin size, in points
   private int marginTop    = 0;
   private int marginLeft   = 0;
   private int marginBottom = 0;
   private int marginRight  = 0;

   // Corner size (for a rounded border)
   private int cornerWidth  = 0;
   private int cornerHeight = 0;

   //<editor-fold defaultstate="collapsed" desc="Creación">

   // Creates a box with zero height and width
   public BorderedBox() { this(0, 0, 0, 0); }

   public BorderedBox(final Rectangle bounds) {
      this(bounds.x, bounds.y, 
           bounds.width, bounds.height); }

   public BorderedBox
      (int x, int y, int w, int h) {
      super(x, y, w, h);
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Methods">

   public void setFont(FontStyle font) {
      this.font = font;
   }

   public void setAlignment(Alignment horizontal,
                            VerticalAlignment vertical) {
      this.alignment = horizontal;
      this.verticalAlign = vertical;
   }

   public void setBackground(Color color) {
      this.background = color;
   }

   public void setBorderColor(Color color) {
      this.borderColor = color;
   }

   public void setBorder
      (int top, int left,
       int bottom, int right)
   { this.borderTop = top; this.borderLeft = left;
     this.borderBottom = bottom;
     this.borderRight = right; }

   public void setMargin(int top, int left,
                         int bottom, int right)
   {
      this.marginTop = top; this.marginLeft = left;
      this.marginBottom = bottom;
      this.marginRight = right;
   }

   public void setCorner(int dx, int dy) {
      this.cornerWidth = dx;
      this.cornerHeight = dy;
   }


   /**
    * Indica la ubicación de las líneas de
    * texto, tablas, imágenes, etc.
    * situadas dentro de este objeto.
    */
   public Rectangle getInnerBounds() {
      Rectangle rt = new Rectangle(this.getBounds());
      final int dy = this.marginTop    + this.borderTop;
      final int dx = this.marginLeft   + this.borderLeft;
      final int ny = this.marginBottom + this.borderBottom;
      final int nx = this.marginRight  + this.borderRight;

      rt.x += dx;
      rt.y += dy;
      // Margins or borders larger than the box give a negative width or height.
      rt.width -= dx + nx;
      rt.height -= dy + ny;
      return rt;
   }

   public Cell toTextBox() {
      Cell box = new Cell
                                (this.getInnerBounds(),
                                 this.font,
                                 this.alignment,
                                 this.verticalAlign);
      box.setTextColor(this.textColor);
      return box;
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Override">

   @Override public DrawItem build() {
      Rectangle bounds = this.getBounds();

      // A plain one-point border on every side is drawn as a single shape, at this box's absolute
      // position.
      if(this.borderTop == 1 && this.borderLeft == 1 &&
         this.borderBottom == 1 &&
         this.borderRight == 1) {
         return new BarShape(bounds.x, bounds.y,
                             bounds.width, bounds.height,
                             this.background,
                             this.borderColor,
                             this.cornerWidth, this.cornerHeight);
      }

      // Wider borders are built from two layered shapes with positions relative to the box.
      Bounds compound = new Bounds(bounds);

      // Generar el marco con las esquinas redondeadas.
      // Se dibuja un rectangulo del color de la línea del borde,
      // el cual posteriormente se cubre parcialmente con otro
      // rectangulo interior, reducido en el tamaño del borde.
      compound.add(new BarShape(0, 0, bounds.width,
                                    bounds.height,
                                    this.borderColor,
                                    this.borderColor,
                                    this.cornerWidth,
                                    this.cornerHeight));
      // The inner corner shrinks by the border sizes, down to a minimum of 0.
      int ddx = this.cornerWidth  - this.borderLeft - this.borderRight;

      if(ddx < 0)
         ddx = 0;

      int ddy = this.cornerHeight - this.borderTop - this.borderBottom;

      if(ddy < 0)
         ddy = 0;

      compound.add(new BarShape(this.borderLeft,  this.borderTop,
                                    bounds.width  - this.borderLeft - this.borderRight,
                                    bounds.height - this.borderTop - this.borderBottom,
                                    this.background, this.background,
                                    ddx, ddy));
      return compound;
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Other names that callers use">

   public Cell create() { return toTextBox(); }
   public Cell createCell() { return toTextBox(); }
   public Cell newCell() { return toTextBox(); }
   public void setPadding(int top, int left, int bottom, int right) { setMargin(top, left, bottom, right); }
   public void setArc(int dx, int dy) { setCorner(dx, dy); }
   public void applyStyle(FontStyle font) { setFont(font); }
   public Rectangle getFrame() { return getBounds(); }
   public Rectangle getSize() { return getBounds(); }

   //</editor-fold>
}
