/*
 * DateField whose preferred height is one pixel below DateField's own, e.g. 22 becomes 21; width
 * is unchanged.
 */
package app.sales;

import java.awt.Dimension;

class ReducedHeightPanelB extends DateField {
    final BrowsePanel owner;

    ReducedHeightPanelB(BrowsePanel owner) {
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        --size.height;
        return size;
    }
}
