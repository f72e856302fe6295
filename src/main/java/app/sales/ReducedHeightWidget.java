/*
 * DecimalField with the given width, precision and sign flag, whose preferred height is one pixel
 * below DecimalField's own, e.g. 22 becomes 21; width is unchanged.
 */
package app.sales;

import java.awt.Dimension;

class ReducedHeightWidget extends DecimalField {
    final BrowsePanel owner;

    ReducedHeightWidget(BrowsePanel owner, int width, int prec, boolean positiveOnly) {
        super(width, prec, positiveOnly);
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        --size.height;
        return size;
    }
}
