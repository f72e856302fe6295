/*
 * Extends the current stroke on each drag, but only while drawing is set and the point lies inside
 * the canvas. On a 300-pixel-wide pad, for example, x 300 is dropped, so the bounding box stays
 * within the canvas.
 */
package app.sales;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class SignatureDragListener extends MouseMotionAdapter {
   final SignatureDialog2 signatureDialog;

   SignatureDragListener(SignatureDialog2 signatureDialog) {
      this.signatureDialog = signatureDialog;
   }

   @Override
   public void mouseDragged(MouseEvent e) {
      int x = e.getX(), y = e.getY();
      if (!this.signatureDialog.drawing || x < 0 || y < 0 || x >= this.signatureDialog.canvas.getWidth() || y >= this.signatureDialog.canvas.getHeight())
         return;
      this.signatureDialog.continueStroke(x, y);
   }
}
