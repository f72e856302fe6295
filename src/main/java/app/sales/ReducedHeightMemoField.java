package app.sales;

import java.awt.Dimension;

/**
 * Long text cell of a browse grid: any length, case kept, preferred height one pixel below the
 * default. With auto-grow the preferred width follows the text.
 */
class ReducedHeightMemoField extends TextField {
    final BrowsePanel owner;
    private boolean autoGrow = true;

    ReducedHeightMemoField(BrowsePanel owner, int width) {
        super(width);
        this.owner = owner;
        setLimitLength(false);
        setUppercase(false);
    }

    void setAutoGrow(boolean b) {
        autoGrow = b;
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        if (!autoGrow) {
            // The width stays that of the columns whatever the text.
            size.width = getColumns() * getColumnWidth() + getInsets().left + getInsets().right;
        }
        --size.height;
        return size;
    }
}
