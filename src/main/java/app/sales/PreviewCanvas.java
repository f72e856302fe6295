/*
 * Paints the preview panel's page pair at the panel's scale, and reports the panel's canvas size
 * as its preferred size so layout follows each scale change.
 */
package app.sales;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

class PreviewCanvas extends JComponent {

    final PreviewPanel owner;

    PreviewCanvas ( PreviewPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override 
    public void paint ( Graphics context ) {
        // Scale starts at 0 in the panel, so nothing is painted until a scale of at least 0.01 is
        // set.
        if (owner.scale < 0.01) return;

        final DrawContext ctx = DrawContext.forScreen();

        Graphics2D g = (Graphics2D)context;
        g.scale( owner.scale, owner.scale );
        // The 2-unit shift matches the 4 units getContentWidth and getContentHeight add, leaving a
        // border on each side.
        g.translate( 2 - owner.contentRect.x, 2 - owner.contentRect.y );

        g.setStroke( new BasicStroke( 1.0f ) );
        g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );

        if (owner.overlayPage != null) DrawItem.render( ctx, g, owner.overlayPage );
        if (owner.mainPage != null) DrawItem.render( ctx, g, owner.mainPage );
    }

    @Override
    public Dimension getPreferredSize () {
        if (owner.canvasSize == null) return super.getPreferredSize();
        return owner.canvasSize;
    }
}
