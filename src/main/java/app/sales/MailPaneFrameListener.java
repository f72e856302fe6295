/*
 * Window listener that reloads the mail pane's grid each time the window is activated while the
 * pane is in grid mode, that is, while its series field is disabled.
 */
package app.sales;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MailPaneFrameListener extends WindowAdapter
{
  final DeliveryNoteMailDialog dialog;

  final DeliveryNoteMailPane pane;


  MailPaneFrameListener (DeliveryNoteMailPane pane, DeliveryNoteMailDialog dialog)
  {
    this.pane = pane;
    this.dialog = dialog;
  }


  @Override
  public void windowActivated (WindowEvent event)
  {
    if (!pane.seriesField.isEnabled ()) pane.refreshTable ();
  }
}
