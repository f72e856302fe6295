/*
 * TimeField whose preferred height is one pixel below TimeField's own, e.g. 22 becomes 21; width
 * is unchanged.
 */
package app.sales;

import java.awt.Dimension;

class ReducedHeightPanelC extends TimeField {
    final BrowsePanel owner;

    ReducedHeightPanelC(BrowsePanel owner) {
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        --size.height;
        return size;
    }
}
