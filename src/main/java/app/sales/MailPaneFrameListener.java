package app.sales;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * On reactivation, refreshes the list when it is showing, as notes may have changed elsewhere.
 */
class MailPaneFrameListener extends InternalFrameAdapter
{
  final DeliveryNoteMailDialog dialog;

  final DeliveryNoteMailPane pane;


  MailPaneFrameListener (DeliveryNoteMailPane pane, DeliveryNoteMailDialog dialog)
  {
    this.pane = pane;
    this.dialog = dialog;
  }


  @Override
  public void internalFrameActivated (InternalFrameEvent event)
  {
    if (!pane.seriesField.isEnabled ()) pane.refreshTable ();
  }
}
