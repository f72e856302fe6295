/*
 * Mouse listener that calls consultSelected on every click, whatever the button or click count.
 */
package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickListener extends MouseAdapter {

    final ManualInvoicingFrame frame;

    MouseClickListener(ManualInvoicingFrame frame) {
        this.frame = frame;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        frame.consultSelected();
    }

}
