/*
 * Reloads the panel's pending-invoice list whenever the internal frame is activated, so the list
 * reflects changes made while the frame was in the background.
 */
package app.sales;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class EmailInvoicesFrameListener extends InternalFrameAdapter {
	
	final EmailInvoicesFrame frame;
	final EmailInvoicesPanel panel;
	
	EmailInvoicesFrameListener(EmailInvoicesPanel panel, EmailInvoicesFrame frame) {
		this.panel = panel;
		this.frame = frame;
	}
	
	
	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
		panel.refreshPendingInvoices();
	}
	
}
