package app.sales;

import java.awt.Dimension;

import javax.swing.JLabel;

import lib.util.ObjectHolder;

/**
 * Read-only text cell of a browse grid; its preferred height is one pixel below the default.
 */
class ReducedHeightLabelPanel extends JLabel implements ObjectHolder {
    final BrowsePanel owner;
    private Object value;

    ReducedHeightLabelPanel(BrowsePanel owner) {
        super(" ");
        this.owner = owner;
    }

    @Override
    public Object getObject() {
        return value;
    }

    @Override
    public void setObject(Object o) {
        value = o;
        setText(o == null ? " " : o.toString());
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        --size.height;
        return size;
    }
}
