/*
 * Shows a scaled preview of a primary page and optional overlay inside a scroll pane, with arrow,
 * Home and End keys bound to scroll actions. setPages and setScale update the shared contentRect
 * and canvasSize that PreviewCanvas reads while painting, and mark a repaint. refresh then
 * revalidates after a size change, or otherwise just repaints the canvas. The canvas and scroll
 * actions read the package-private fields directly.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

public final class PreviewPanel extends JPanel {

    PageBox mainPage;
    PageBox overlayPage;

    private JComponent canvas;
    JScrollBar horizontalBar, verticalBar;
    private JViewport viewport;

    Rectangle contentRect;
    Dimension canvasSize;

    /**
     * Zero until setScale is called, which keeps the canvas from painting.
     */
    double scale = 0;
    /**
     * Set when the canvas size changes and cleared by refresh, which then does a full revalidate
     * instead of a plain canvas repaint.
     */
    private volatile boolean needsRepaint = false;

    public PreviewPanel ( Dimension contentSize ) {
        super( new BorderLayout() );

        contentRect = new Rectangle( contentSize );
        canvasSize = new Dimension( contentSize );

        canvas = new PreviewCanvas( this );

        JPanel p = new JPanel( new FlowLayout( FlowLayout.CENTER, 4, 4 ) );
        p.setBackground( Color.white );
        p.add( canvas );

        ScrollPane sp = new ScrollPane( p );
        sp.setBorder( null );
        sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        sp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );

        viewport = sp.getViewport();

        add( sp, BorderLayout.CENTER );

        horizontalBar = sp.getHorizontalScrollBar();
        horizontalBar.setFocusable( false );
        horizontalBar.setUnitIncrement( 30 );

        String name = "izquierda";
        Action action = new ScrollLeftAction( this );
        // Bindings use WHEN_IN_FOCUSED_WINDOW because the scroll bars are not focusable, so the
        // keys work while any component in the window has focus.
        horizontalBar.getInputMap( WHEN_IN_FOCUSED_WINDOW )
                    .put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), name );

        horizontalBar.getActionMap().put( name, action );

        name = "derecha";
        action = new ScrollRightAction( this );
        horizontalBar.getInputMap( WHEN_IN_FOCUSED_WINDOW )
                    .put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), name );

        horizontalBar.getActionMap().put( name, action );

        verticalBar = sp.getVerticalScrollBar();
        verticalBar.setFocusable( false );
        verticalBar.setUnitIncrement( 30 );

        name = "arriba";
        action = new ScrollUpAction( this );
        verticalBar.getInputMap( WHEN_IN_FOCUSED_WINDOW )
                    .put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), name );

        verticalBar.getActionMap().put( name, action );

        name = "abajo";
        action = new ScrollDownAction( this );
        verticalBar.getInputMap( WHEN_IN_FOCUSED_WINDOW )
                    .put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), name );

        verticalBar.getActionMap().put( name, action );

        name = "inicio";
        action = new ScrollTopAction( this );
        verticalBar.getInputMap( WHEN_IN_FOCUSED_WINDOW )
                    .put( KeyStroke.getKeyStroke( KeyEvent.VK_HOME, 0 ), name );

        verticalBar.getActionMap().put( name, action );

        name = "fin";
        action = new ScrollBottomAction( this );
        verticalBar.getInputMap( WHEN_IN_FOCUSED_WINDOW )
                    .put( KeyStroke.getKeyStroke( KeyEvent.VK_END, 0 ), name );

        verticalBar.getActionMap().put( name, action );
    }

    public void setPages ( PageBox pagePrimary, PageBox pageSecondary ) {
        // Content covers the union of both page areas, so an overlay larger than the primary page
        // widens the preview.
        contentRect = new Rectangle( pagePrimary.getArea() );
        if (pageSecondary != null) contentRect.add( pageSecondary.getArea() );

        mainPage = pagePrimary;
        overlayPage = pageSecondary;

        horizontalBar.setValue( 0 );
        verticalBar.setValue( 0 );

        // Canvas size is the content plus its 4-unit border, times the scale; at scale 0.5 a
        // 596-wide area gives 600 * 0.5 = 300.
        int w = (int)( getContentWidth() * scale ), h = (int)( getContentHeight() * scale );
        if (( w != canvasSize.width )
                ||	( h != canvasSize.height )) {

            canvasSize.width = w; canvasSize.height = h;

            canvas.setSize( canvasSize );
            needsRepaint = true;
        }
    }

    public int getContentWidth () { return contentRect.width + 4; }

    public int getContentHeight () { return contentRect.height + 4; }

    public int getViewportWidth () { return viewport.getWidth() - 12; }

    public int getViewportHeight () { return viewport.getHeight() - 12; }

    public void setScale ( double newScale ) {

        // Changes smaller than 0.01 are ignored, so repeated calls with nearly equal values leave
        // the canvas untouched.
        if (Math.abs( newScale - scale ) < 0.01) return;
        scale = newScale;

        canvasSize.width = (int)( getContentWidth() * scale );
        canvasSize.height = (int)( getContentHeight() * scale );

        // canvasSize is the same object PreviewCanvas returns as its preferred size, so changing
        // it in place changes what layout sees.
        canvas.setSize( canvasSize );
        needsRepaint = true;
    }

    public void refresh () {
        if (needsRepaint) {
            needsRepaint = false;

            // Revalidating lets the flow panel and scroll pane take the canvas's new preferred
            // size before repainting.
            revalidate();
            repaint();
        }
        else canvas.repaint();
    }
}
