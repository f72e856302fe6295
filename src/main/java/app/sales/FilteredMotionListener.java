/*
 * Wraps a mouse motion listener so that only plain mouse moves with a click count of zero reach
 * it. Drags are not forwarded because mouseDragged is left as the adapter's empty method, so drag
 * handling stays with the kinetic scroll listener.
 */
package app.sales;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

class FilteredMotionListener extends MouseMotionAdapter
{
	final MouseMotionListener delegate;
	final SmoothScrollPane pane;
	
	FilteredMotionListener(SmoothScrollPane pane, MouseMotionListener delegate) 
	{
		this.pane = pane;
		this.delegate = delegate;
	}
	
	@Override
	public void mouseMoved(MouseEvent e) 
	{ 
		if (0 == e.getClickCount()) delegate.mouseMoved(e); 
	}
}
