/*
 * Holds a page's bounds plus a set of margins, which it serializes as four shorts after the
 * superclass data.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PageBox extends Bounds {

    private Insets margins;

    public PageBox () { 
        super(); 
        margins = new Insets( 0, 0, 0, 0 );
    }

    public PageBox( Rectangle rectangle ) { 
        super( rectangle );
        margins = new Insets( 0, 0, 0, 0 );
    }

    public PageBox( Dimension size ) { 
        super( 0, 0, size.width, size.height ); 
        margins = new Insets( 0, 0, 0, 0 );
    }

    /**
     * Bounds are the size inset by the padding, which is also kept as the margins. A 600 x 800
     * size with 10 on every side gives x 10, y 10, width 580, height 780.
     */
    public PageBox( Dimension size, Insets padding ) {
        super( padding.left, padding.top, size.width - padding.left - padding.right, size.height - padding.top - padding.bottom );
        margins = new Insets( padding.top, padding.left, padding.bottom, padding.right );
    }

    public Insets getMargins () { return margins; }

    /**
     * Writes the new y into the rectangle returned by the item's getArea, so the item's bottom
     * meets this page's extent height.
     */
    public void alignBottom ( DrawItem item ) {
        final Rectangle r = item.getArea();
        r.y = getExtent().height - r.height;
    }

    @Override
    public void writeExternal ( ObjectOutput out ) throws IOException {
        super.writeExternal( out );

        out.writeShort( margins.top );
        out.writeShort( margins.left );
        out.writeShort( margins.bottom );
        out.writeShort( margins.right );
    }

    @Override
    public void readExternal ( ObjectInput in ) throws IOException, ClassNotFoundException {
        super.readExternal( in );

        // Reads back in the order writeExternal wrote (top, left, bottom, right), into the margins
        // object every constructor creates.
        margins.top = in.readShort();
        margins.left = in.readShort();
        margins.bottom = in.readShort();
        margins.right = in.readShort();
    }
}
