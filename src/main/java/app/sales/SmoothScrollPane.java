/*
 * Scroll pane that scrolls its view by dragging. It strips the view's wheel and mouse listeners,
 * wraps its motion listeners, and installs one KineticScrollListener on every component in the
 * view's tree.
 */
package app.sales;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

public class SmoothScrollPane extends ScrollPane
{
	public SmoothScrollPane(Component component) 
	{
		super(component);

		JScrollBar vsb = getVerticalScrollBar();
		vsb.setFocusable(false);
		// Each wheel or arrow step moves 30 px.
		vsb.setUnitIncrement(30);
		getHorizontalScrollBar().setFocusable(false);
		
		// A null view gets no listeners until setViewportView supplies one.
		if (component != null) 
		{
			setBackground(component.getBackground());
			installListeners(component, new KineticScrollListener(this)); 
		} 
	}
	
	@Override
	public void setViewportView(Component component) 
	{
		super.setViewportView(component);
		setBackground(component.getBackground());
		// Each new view gets its own KineticScrollListener, so drag state is not shared with a
		// previous view.
		installListeners(component, new KineticScrollListener(this));
	}
	
	// Replaces the mouse handling of the whole component tree with drag scrolling
	private void installListeners(Component component, KineticScrollListener listener) 
	{
		MouseWheelListener[] wheelListeners = component.getMouseWheelListeners();
		// With its own wheel listeners gone, wheel events reach the scroll pane instead of being
		// taken by the component.
		for (MouseWheelListener wl : wheelListeners)
			component.removeMouseWheelListener(wl);

		MouseMotionListener[] motionListeners = component.getMouseMotionListeners();
		for (MouseMotionListener mml : motionListeners)
		{
			component.removeMouseMotionListener(mml);
			// Existing motion handlers still see plain moves through the filter, but not drags.
			component.addMouseMotionListener(new FilteredMotionListener(this, mml));
		}
		
		MouseListener[] mouseListeners = component.getMouseListeners();
		// All press and release handling is removed, and buttons are clicked only through the
		// listener's click detection.
		for (MouseListener ml : mouseListeners) component.removeMouseListener(ml);
		component.addMouseListener(listener); 
		component.addMouseMotionListener(listener);

		if (component instanceof Container) 
		{
			Component[] cs = ((Container)component).getComponents();
			// Every descendant shares the same listener instance, so a drag that crosses child
			// components keeps one set of drag state.
			for (Component c : cs) installListeners(c, listener);
		}
	}
}
