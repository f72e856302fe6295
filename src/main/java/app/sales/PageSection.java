package app.sales;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * One slot of a grid of slots on a page, such as a label of a sheet of labels: the page's area is
 * cut into rows and columns less the gaps, and the label, laid out in a box of the given size, is
 * shrunk to fit its cell (MultiBox). The slots are counted from zero left to right, then top to
 * bottom.
 */
public class PageSection extends MultiBox {

    public PageSection(Rectangle area, Dimension size, int rows, int columns, int hGap, int vGap, int slot) {
        super(area, size, rows, columns, hGap, vGap, slot);
    }

    static Rectangle slot(Rectangle area, Dimension size, int columns, int hGap, int vGap, int slot) {
        int c = Math.max(1, columns);
        return new Rectangle(area.x + (slot % c) * (size.width + hGap), area.y + (slot / c) * (size.height + vGap), size.width, size.height);
    }
}
