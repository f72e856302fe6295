/*
 * Icon label whose minimum and preferred heights follow the owner's row height minus one pixel,
 * while the widths come from JLabel; with a row height of 20, both heights are 19.
 */
package app.sales;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;

class HeightAdjustedLabel extends JLabel {
    final BrowsePanel owner;

    HeightAdjustedLabel(BrowsePanel owner, Icon icon) {
        super(icon);
        this.owner = owner;
    }

    @Override
    public Dimension getMinimumSize() {
        // высота на 1 пиксель меньше высоты строки
        var size = super.getMinimumSize();
        size.height = owner.rowHeight() - 1;
        return size;
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        size.height = owner.rowHeight() - 1;
        return size;
    }
}
