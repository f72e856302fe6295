/*
 * Key listener that calls consultSelected when Enter is pressed; every other key is ignored.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyListener extends KeyAdapter {

    final ManualInvoicingFrame frame;

    EnterKeyListener(ManualInvoicingFrame frame) {
        this.frame = frame;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            frame.consultSelected();
    }

}
