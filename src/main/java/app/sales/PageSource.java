/*
 * Base for sources that build numbered pages on demand through pageAt. It holds a private copy of
 * a bounding rectangle and a current index, and every size accessor returns that rectangle's width
 * and height as a new Dimension.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.sql.SQLException;

public abstract class PageSource  {

    private Rectangle bounds;
    private int	index;

    public PageSource( Rectangle infinite ) {
        // A null rectangle is kept as null, so getSize and copyBounds need a source built with
        // real bounds.
        if (infinite == null) bounds = null;
        else bounds = new Rectangle( infinite );

        index = 0;
    }

    public Rectangle getBounds () { return bounds; }

    public void setIndex ( int index ) { this.index = index; }

    public int getIndex () { return index; }

    public Dimension getSize () {
        final Rectangle r = getBounds();
        return new Dimension( r.width, r.height );
    }

    public Rectangle copyBounds () { return new Rectangle( getBounds() ); }

    // The size of the page under the names the page sources read it by, for their tables.
    public Dimension getContentWidth () { return getSize(); }

    public Dimension getPageArea () { return getSize(); }

    public Dimension getArea () { return getSize(); }

    public Dimension getBaseFont () { return getSize(); }

    public Dimension contentArea () { return getSize(); }

    public Dimension bounds () { return getSize(); }

    public PageBox toPageBox () { return new PageBox( getBounds() ); }

    public abstract PageBox pageAt ( int page ) throws SQLException;

    /**
     * The header and footer methods here return null and store nothing.
     */
    public DocumentFile getHeader () { return null; }
    
    public DocumentFile setHeader ( DocumentFile header ) { return null; }

    public DocumentFile getFooter () throws IOException { return null; }

    public DocumentFile setFooter ( DocumentFile footer ) throws IOException, SQLException { return null; }

    public void reset () { }
}
