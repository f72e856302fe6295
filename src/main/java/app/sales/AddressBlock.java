package app.sales;

import java.awt.Rectangle;

/** The block of a document where the addressee's or the sender's lines are drawn. */
public class AddressBlock extends Bounds {

    public AddressBlock(Rectangle area) { super(area); }
}
