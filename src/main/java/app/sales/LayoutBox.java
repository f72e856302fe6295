package app.sales;

import java.awt.Rectangle;

//********************************
/**
 * UI element that occupies a rectangular area
 */
public class LayoutBox {

   // Bounds of the form, in Java2D points
   private Rectangle bounds;

   //<editor-fold defaultstate="collapsed" desc="Creation">

   /**
    * Constructor
    */
   public LayoutBox() {
      // The default box has empty bounds at the origin.
      this(0, 0, 0, 0);
   }

   /**
    * Constructor
    *
    * @param bounds initial bounds of the form
    */
   public LayoutBox(Rectangle bounds) {
      // A copy is stored, so later changes to the caller's rectangle do not move this box.
      this.bounds = new Rectangle(bounds);
   }

   /**
    * Constructor
    *
    * @param x left bound of the form
    * @param y top bound of the form
    * @param width desired width of the form
    * @param height desired height of the form
    */
   public LayoutBox
      (int x, int y, int width, int height) {
      this(new Rectangle(x, y, width, height));
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Methods">

   /**
    * Set the amount of space allotted to this UI element
    *
    * @param x left boundary of the form
    * @param y top boundary of the form
    * @param width desired width of the form
    * @param height desired height of the form
    */
   public void setBounds
                  (int x, int y, int width, int height) {
      // The stored rectangle is changed in place, so anyone holding the result of getBounds sees
      // the new values.
      bounds.x = x;
      bounds.y = y;
      bounds.width = width;
      bounds.height = height;
   }

   /**
    * Set the amount of space allotted to this UI element
    *
    * @param bounds the new bounds of the form
    */
   public void setBounds(Rectangle bounds) {
      setBounds(bounds.x, bounds.y, 
                bounds.width, bounds.height);
   }

   /**
    * Get the amount of space allotted to this UI element
    *
    * @return form bounds
    */
   public Rectangle getBounds() { return bounds; }

   /**
    * (Override this)
    *
    * @return the primitive graphics form
    */
   public DrawItem build() {
      // Returning null means nothing is drawn; StackBox.build skips null results.
      return null;
   }

   /**
    * (Override this)
    */
   public void layout() {}

   //</editor-fold>
}
