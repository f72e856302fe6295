package app.sales;

import java.awt.Rectangle;

import lib.util.XArray;

//****************************
/**
 * Set of forms placed one after another,
 * vertically or horizontally
 */
public class StackBox extends LayoutBox {

   //<editor-fold defaultstate="collapsed" desc="Data">

   // Collection of objects (forms or DrawItem's)
   // included in the StackBox
   private XArray children =
      new XArray();

   // Indicates whether forms are stacked vertically
   public boolean vertical;

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Creation">

   public StackBox(boolean vertical) {
      this(0, 0, 0, 0, vertical);
   }

   public StackBox
      (final Rectangle bounds, final boolean vertical) {
      this(bounds.x, bounds.y, bounds.width, 
           bounds.height, vertical); }

   public StackBox
         (int x, int y, int w, int h,
          boolean vertical) {
      super(x, y, w, h);
      this.vertical = vertical;
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Métodos Principales">

   /**
    * Add space allotted to a DrawItem
    *
    * @param item The DrawItem
    * @param weight Relative size of the space allotted
    */
   private void addWithSize(Object item, int weight) {
      // The weight is written straight into the child's size on the stacking axis; layout later
      // reads it back as a weight, where a negative value asks for a share of the leftover space.
      this.setSize(item, weight);

      this.children.add(item);
   }
   
   public void add(final DrawItem item, int weight) {
      this.addWithSize(item, weight); }

   public void add(final LayoutBox box, int weight) {
      this.addWithSize(box, weight); }

   /**
    * Inserta espacio en blanco.
    */
   public void addGap() { this.addSpacer(10); }

   /**
    * Add whitespace
    *
    * @param weight size of the gap
    */
   public void addSpacer(int weight) {
      // The gap is an empty LayoutBox, so build produces nothing for it and it only takes space.
      this.add(new LayoutBox(), weight);
   }

   /**
    * Combine all DrawItem's in one single
    *   DrawItem object
    *
    * @return the unified DrawItem
    */
   @Override public DrawItem build() {
      Rectangle box = this.getBounds();
      // Children are moved so their positions are relative to this box's origin; build is meant to
      // run once, since each run shifts them again.
      // A page layer (DocumentReport takes the content stack as its body page).
      Bounds compound = new PageLayer(box);

      for(Object item : this.children) {
         DrawItem draw = (item instanceof DrawItem) ?
            ((DrawItem)item) :
            ((LayoutBox)item).build();

         if(draw != null) {
            Rectangle rect = draw.getBounds();
            rect.x -= box.x;
            rect.y -= box.y;
            compound.add(draw);
         }
      }

      return compound;
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Internal Methods">

   /**
    * Get the amount of space allotted
    *
    * @param box Form to measure
    * @return size of the form along the stacking axis
    */
   private int getSize(Object box) {
      return measureSize(this.vertical, box);
   }

   /**
    * Get the amount of space allotted
    *
    * @param vertical Indicates whether the height is measured
    *  instead of the width
    * @param box Object to measure
    * @return Size of the object along the given axis
    */
   private static int measureSize(boolean vertical, Object box) {
      Rectangle rect = (box instanceof LayoutBox) ?
         ((LayoutBox)box).getBounds() :
         ((DrawItem)box).getBounds();

      // A size of 0 on a nested StackBox is computed from its children: they are summed along the
      // same axis and the largest is taken across it.
      int size = vertical ? rect.height : rect.width;

      if(size == 0 && box instanceof StackBox) {
         for(Object item : ((StackBox)box).children) {
            int dim = measureSize(vertical, item);
            assert(dim >= 0);

            if(vertical == ((StackBox)box).vertical)
               size += dim;
            else if(size < dim)
               size = dim;
         }

         // The computed size is stored back into the box, so the next call reads it and does not
         // recompute.
         if(vertical)
            rect.height = size;
         else
            rect.width = size;
      }

      return size;
   }

   /**
    * Posición horizontal o vertical de un objeto.
    */
   private int getPosition(Object box) {
      Rectangle rect = (box instanceof LayoutBox) ?
         ((LayoutBox)box).getBounds() :
         ((DrawItem)box).getBounds();
      return vertical ? rect.y : rect.x;
   }

   /**
    * Fija el ancho o alto de un objeto.
    */
   private void setSize(Object box, int size) {
      Rectangle rect = (box instanceof LayoutBox) ?
         ((LayoutBox)box).getBounds() :
         ((DrawItem)box).getBounds();

      if(vertical)
         rect.height = size;
      else
         rect.width  = size;
   }

   /**
    * Fija la posición horizontal o vertical 
    * de un objeto.
    */
   private void setPosition(Object box, int pos) {
      Rectangle rect = (box instanceof LayoutBox) ?
         ((LayoutBox)box).getBounds() :
         ((DrawItem)box).getBounds();
      Rectangle parent = this.getBounds();

      if(vertical) {
         // Across the stacking axis, the child takes the parent's full extent.
         rect.x = parent.x;
         rect.y = pos;
         rect.width = parent.width;
      }
      else {
         rect.x = pos;
         rect.y = parent.y;
         rect.height = parent.height;
      }
   }

   /**
    * Las cajas con una medida negativa se reparten
    * el espacio sobrante en proporción a esa medida.
    * Si no hay ninguna, las cajas con medida positiva
    * se escalan para ocupar todo el espacio disponible.
    * Luego se coloca cada caja a continuación de la anterior.
    */
   @Override public void layout() {
      int ne = this.children.size();
      int width = this.getSize(this);
      int pos = this.getPosition(this);
      int sum = 0;
      int vneg = 0;

      // Calcular el ancho total de las cajas.
      for(int i = 0; i < ne; i++) {
         int vbox = this.getSize(this.children.get(i));
         if(vbox < 0)
            vneg += vbox;
         else
            sum += vbox;
      }

      // Fixed sizes that go beyond the available space make layout fail rather than overlap.
      if(width < sum) {
         throw new IllegalStateException("No hay espacio suficiente. Es necesario reducir el margen.");
      }

      assert(vneg <= 0 && sum >= 0);

      int resto = width - sum;
      Object e0 = null;

      if(vneg < 0) {
         // Cajas que tienen una medida negativa.
         for(int i = 0; i < ne; i++) {
            Object box = this.children.get(i);
            int w = this.getSize(box);

            if(w < 0) {
               e0 = box;
               // The leftover space is split in proportion to the negative weights; leftover 90
               // with weights -1 and -2 gives 30 and 60.
               w = (width - sum) * w / vneg;
               this.setSize(box, w);
               resto -= w;
            }
         }
      }
      else if(sum > 0) {
         // Cajas que tienen una medida positiva.
         for(int i = 0; i < ne; i++) {
            Object box = this.children.get(i);
            int w = this.getSize(box);

            if(w > 0) {
               e0 = box;
               // With no negative weights, positive sizes scale to fill the whole width; width 100
               // with sizes 1 and 2 gives 33 and 66.
               int scaled = width * w / sum;
               resto += w - scaled;
               this.setSize(box, scaled);
            }
         }
      }

      // Integer rounding leaves a remainder, and the last sized box takes it, so the sizes add up
      // exactly to the width (66 becomes 67).
      if(e0 != null && resto != 0)
         this.setSize(e0, this.getSize(e0) + resto);

      // Positions are set before each child's own layout runs, so nested boxes lay out within
      // bounds that are already final.
      for(int i = 0; i < ne; i++) {
         Object box = this.children.get(i);
         this.setPosition(box, pos);
         pos += this.getSize(box);

         if(box instanceof LayoutBox)
            ((LayoutBox)box).layout();
         else if(box instanceof ReportTable) {
            ReportTable rpt = (ReportTable)box;
            rpt.layout();
         }
      }
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Other names that callers use">

   public void addSpace(int weight) { addSpacer(weight); }
   public void addFill() { addSpacer(-1); }

   //</editor-fold>
}
