/*
 * On each resize, re-lays out the owner's rows at once and then restarts resizeTimer from the
 * latest resize event.
 */
package app.sales;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
    final BrowsePanel owner;

    ResizeListener(BrowsePanel owner) {
        this.owner = owner;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        owner.resizeRows();
        owner.resizeTimer.restart();
    }
}
