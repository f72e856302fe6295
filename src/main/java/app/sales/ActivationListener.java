/*
 * Internal-frame listener that, when the invoicing frame is activated after a record was opened
 * for consultation, reloads both grids and zeroes the running total.
 */
package app.sales;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class ActivationListener extends InternalFrameAdapter {

    final ManualInvoicingFrame frame;
    final ManualInvoicingDialog context;

    ActivationListener(ManualInvoicingFrame frame, ManualInvoicingDialog context) {
        this.frame = frame;
        this.context = context;
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent e) {
        if (!frame.consultRequested)
            return;

        // With both grids empty the flag stays set, so the reset is tried again at the next
        // activation.
        if ((frame.jobsGrid.hasRows() || frame.albaranesGrid.hasRows())) {
            frame.consultRequested = false;

            // Resetear selección
            frame.jobsGrid.reload();
            frame.albaranesGrid.reload();
            frame.total.setDecimal(Numbers.ZERO);
        }
    }

}
