/*
 * Draws a single-stroke horizontal line across a DrawItem's area at half its height, in a set
 * color and stroke width. When externalized, it writes that color and width after the superclass
 * data. The no-argument and boolean-only constructors leave color unset, so a color comes only
 * from the constructors that take bounds.
 */
package app.sales;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HorizontalLine extends DrawItem implements Externalizable {

    private Color color;
    private float lineWidth = 0.6f;

    private boolean centered = false;

    public HorizontalLine() { }

    public HorizontalLine( boolean centered ) { this.centered = centered; }

    public HorizontalLine( Rectangle bounds ) {
        this( bounds.x, bounds.y, bounds.width, bounds.height );
    }

    public HorizontalLine( int x, int y, int width, int height ) {
        this( x, y, width, height, Color.black );
    }

    public HorizontalLine( int x, int y, int width, int height, Color color ) {
        super( x, y, width, height );
        this.color = color;
    }

    public HorizontalLine( int x, int y, int width, int height, Color color, boolean centered ) {
        this( x, y, width, height, color );
        this.centered = centered;
    }

    public void setLineWidth( float lineWidth ) { this.lineWidth = lineWidth; }

    @Override 
    public void draw ( DrawContext ctx, Graphics2D g ) {
        Rectangle measure = getArea();

        g.setColor( color );
        g.setStroke( new BasicStroke( lineWidth ) );

        // Endpoints run from 0 to width - 1 at half the height, so an area 100 wide and 9 high
        // gives a line from x 0 to 99 at y 4.
        int 
            x0 = 0,
            x1 = measure.width - 1,
            y = measure.height / 2;

        // Only a centered line is shifted by the area's own x and y; otherwise it stays at the
        // current graphics origin.
        if (centered) {
            x0 += measure.x;
            x1 += measure.x;
            y += measure.y;
        }

        g.drawLine( x0, y, x1, y );
    }

    @Override
    public void writeExternal ( ObjectOutput out ) throws IOException {
        super.writeExternal( out );

        // readExternal reads these fields back in the same order, so the two methods must change
        // together.
        out.writeInt( color.getRGB() );
        out.writeFloat( lineWidth );
    }

    @Override
    public void readExternal ( ObjectInput in ) throws IOException, ClassNotFoundException {
        super.readExternal( in );

        color = new Color( in.readInt() );
        lineWidth = in.readFloat();
    }
}
