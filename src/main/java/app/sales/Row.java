package app.sales;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * One of the rows that a page is divided into, such as a receipt of a sheet of receipts: the
 * page's size is shared among the rows and columns, less the gaps between them.
 */
public class Row extends Bounds {

    public Row(Object origin, Dimension page, int rows, int columns, int hGap, int vGap, int index) {
        super(PageSection.slot(origin instanceof Rectangle ? (Rectangle) origin : new Rectangle(0, 0, 0, 0),
              new Dimension((page.width - (Math.max(1, columns) - 1) * hGap) / Math.max(1, columns),
                            (page.height - (Math.max(1, rows) - 1) * vGap) / Math.max(1, rows)),
              columns, hGap, vGap, index));
    }

    /** Draws the row in the colours of a copy rather than of the original. */
    public void setCopyMode(boolean copy) { setColor(copy); }
}
