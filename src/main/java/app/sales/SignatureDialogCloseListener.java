/*
 * Saves the signature pad dialog's window bounds through the main frame as the window starts
 * closing.
 */
package app.sales;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SignatureDialogCloseListener extends WindowAdapter {
   final SignatureDialog signatureForm;
   final SignatureDialog2 signatureDialog;

   SignatureDialogCloseListener(SignatureDialog2 signatureDialog2, SignatureDialog signatureDialog) {
      this.signatureDialog = signatureDialog2;
      this.signatureForm = signatureDialog;
   }

   @Override
   public void windowClosing(WindowEvent ev) {
      this.signatureDialog.saveWindowBounds();
   }
}
