/*
 * TextField of the given width whose preferred height is one pixel below TextField's own, e.g. 22
 * becomes 21; width is unchanged.
 */
package app.sales;

import java.awt.Dimension;

class ReducedHeightTextFieldB extends TextField {
    final BrowsePanel owner;

    ReducedHeightTextFieldB(BrowsePanel owner, int width) {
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
