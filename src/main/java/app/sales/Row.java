package app.sales;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * One of the rows that a page holds, such as a receipt of a sheet of receipts: each row has the
 * size given, row 0 at the origin's corner when the origin is a rectangle (else at the page's),
 * and each next one below it (or beside it, with columns) after the gap. The index counts the rows
 * of one page from 0, fewer than rows.
 */
public class Row extends Bounds {

    public Row(Object origin, Dimension size, int rows, int columns, int hGap, int vGap, int index) {
        super(PageSection.slot(origin instanceof Rectangle ? (Rectangle) origin : new Rectangle(0, 0, 0, 0),
              size, columns, hGap, vGap, index));
    }

    /** Draws the row in the colours of a copy rather than of the original. */
    public void setCopyMode(boolean copy) { setColor(copy); }
}
