package app.sales;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * One slot of a grid of equal slots on a page, such as a label of a sheet of labels: the slots
 * have the given size and gaps, and are counted from zero left to right, then top to bottom.
 */
public class PageSection extends Bounds {

    public PageSection(Rectangle area, Dimension size, int rows, int columns, int hGap, int vGap, int slot) {
        super(slot(area, size, columns, hGap, vGap, slot));
    }

    static Rectangle slot(Rectangle area, Dimension size, int columns, int hGap, int vGap, int slot) {
        int c = Math.max(1, columns);
        return new Rectangle(area.x + (slot % c) * (size.width + hGap), area.y + (slot / c) * (size.height + vGap), size.width, size.height);
    }
}
