package app.sales;

import java.awt.Dimension;
import java.awt.Rectangle;

/** An address block placed at the given point with the given size. */
public class PageFrame extends AddressBlock {

    public PageFrame(Rectangle place, Dimension size) { super(new Rectangle(place.x, place.y, size.width, size.height)); }
}
