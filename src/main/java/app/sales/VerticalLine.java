/*
 * Draws a vertical line down the middle of a DrawItem's area in a set color and stroke width. When
 * externalized, it writes color then width after the superclass data.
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

public class VerticalLine extends DrawItem implements Externalizable {

    private Color color;
    private float lineWidth = 0.6f;

    public VerticalLine () { }

    public VerticalLine ( int x, int y, int width, int height, Color color ) {
        super( x, y, width, height );
        this.color = color;
    }

    public VerticalLine ( int x, int y0, int y1 ) {
        this( x, y0, y1, Color.black );
    }

    /**
     * From two y values the area is 1 wide and y1 - y0 + 1 tall, so y0 10 and y1 20 give height 11
     * and a line from 0 to 10 at x 0.
     */
    public VerticalLine ( int x, int y0, int y1, Color color ) {
        this( x, y0, 1, y1 - y0 + 1, color );
    }

    @Override
    public void draw ( DrawContext ctx, Graphics2D g ) {
        Rectangle measure = getArea();

        g.setColor( color );
        g.setStroke( new BasicStroke( lineWidth ) );

        int x = measure.width / 2;
        g.drawLine( x, 0, x, measure.height - 1 );
    }

    @Override
    public void writeExternal ( ObjectOutput out ) throws IOException {
        super.writeExternal( out );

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
