package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Pressing the mouse on the signature pad starts a stroke; releasing it ends the stroke, so
 * drags add points only in between.
 */
class SignatureMouseHandler extends MouseAdapter {
   final SignatureDialog2 signatureDialog;

   SignatureMouseHandler(SignatureDialog2 signatureDialog) {
      this.signatureDialog = signatureDialog;
   }

   @Override
   public void mousePressed(MouseEvent e) {
      this.signatureDialog.drawing = true;
      this.signatureDialog.beginStroke(e.getX(), e.getY());
   }

   @Override
   public void mouseReleased(MouseEvent e) {
      this.signatureDialog.drawing = false;
   }
}
