/*
 * Ties the signature window's repaint timer to the window. Activation starts the timer when it is
 * not running, and closing stops it and saves the bounds of the owner's manual sign frame.
 */
package app.sales;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SignatureTimerWindowListener extends WindowAdapter {
   final SignatureWindow ownerPanel;
   final SignatureDialog signatureForm;

   SignatureTimerWindowListener(SignatureWindow ownerPanel, SignatureDialog signatureForm) {
      this.ownerPanel = ownerPanel;
      this.signatureForm = signatureForm;
   }

   @Override
   public void windowActivated(WindowEvent ev) {
      if (!this.ownerPanel.repaintTimer.isRunning())
         this.ownerPanel.repaintTimer.start();
   }

   @Override
   public void windowClosing(WindowEvent e) {
      this.ownerPanel.repaintTimer.stop();
      this.ownerPanel.owner.manualSignFrame.saveWindowBounds();
   }
}
