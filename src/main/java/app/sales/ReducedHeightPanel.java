/*
 * NumberField whose preferred height is one pixel below NumberField's own, e.g. 22 becomes 21;
 * width and minimum size are unchanged.
 */
package app.sales;

import java.awt.Dimension;

class ReducedHeightPanel extends NumberField {
    final BrowsePanel owner;

    ReducedHeightPanel(BrowsePanel owner, int width) {
        super(width);
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        --size.height;
        return size;
    }
}
