package app.sales;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lib.util.ObjectHolder;

/**
 * Flag cell of a browse grid: shows the mark icon while its value is true. Its preferred height
 * is one pixel below the default.
 */
class ReducedHeightIndicatorPanel extends JLabel implements ObjectHolder {
    final BrowsePanel owner;
    private Boolean value;

    ReducedHeightIndicatorPanel(BrowsePanel owner) {
        this.owner = owner;
        setHorizontalAlignment(SwingConstants.CENTER);
        setPreferredSize(new Dimension(AppIcons.MARK.getIconWidth() + 4, new JLabel("X").getPreferredSize().height));
    }

    @Override
    public Object getObject() {
        return value;
    }

    @Override
    public void setObject(Object o) {
        value = (Boolean) o;
        setIcon(Boolean.TRUE.equals(value) ? AppIcons.MARK : null);
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        --size.height;
        return size;
    }
}
