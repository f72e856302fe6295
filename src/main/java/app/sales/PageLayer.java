package app.sales;

import java.awt.Rectangle;

/** A part of a document page, such as its body or its totals, that items are drawn in. */
public class PageLayer extends Bounds {

    public PageLayer(Rectangle area) { super(area); }
}
