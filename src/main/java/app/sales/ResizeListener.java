package app.sales;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * On resize, cells are laid out at once and the owner's timer is restarted.
 */
class ResizeListener extends ComponentAdapter {
    final FormGrid owner;

    ResizeListener(FormGrid owner) {
        this.owner = owner;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        owner.layoutCells();
        // Restarting the timer on each resize event delays its action until events stop arriving.
        owner.resizeTimer.restart();
    }
}
