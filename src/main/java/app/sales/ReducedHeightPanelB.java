package app.sales;

import java.awt.Dimension;

/**
 * Date field whose preferred height is one pixel below its default.
 */
class ReducedHeightPanelB extends DateField {
    final FormGrid owner;

    ReducedHeightPanelB(FormGrid owner) {
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        --size.height;
        return size;
    }
}
