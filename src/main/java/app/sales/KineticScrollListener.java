/*
 * Drag-to-scroll for a SmoothScrollPane. A press records the start point and time. Each drag moves
 * the viewport against the pointer and measures vertical speed. On release, a small move counts as
 * a click on the pressed button. A longer or farther drag starts a fling, which keeps scrolling
 * through queued events while its speed decays.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

class KineticScrollListener extends MouseAdapter
{
	/**
	 * velocity is the latest vertical speed in pixels per second; a new press sets it to zero,
	 * which also stops any running fling.
	 */
	private int pressX, pressY, lastX, lastY, velocity;
	private long pressTime, lastTime;
	final SmoothScrollPane pane;

	KineticScrollListener(SmoothScrollPane pane) { this.pane = pane; }

	@Override public void mousePressed(MouseEvent e) 
	{
		velocity = 0;
		pressX = lastX = e.getXOnScreen();
		pressY = lastY = e.getYOnScreen();
		pressTime = System.currentTimeMillis();
	}
	
	@Override public void mouseDragged(MouseEvent e) 
	{	
		long now = System.currentTimeMillis();
		int millis = (int)(now - lastTime);
		// Skipped when no millisecond has passed, which also avoids dividing by zero.
		if (millis == 0) return;
		int x = e.getXOnScreen();
		int y = e.getYOnScreen();
		Point viewPos = pane.getViewport().getViewPosition();
		// The view moves opposite to the pointer, so dragging upward scrolls the content down.
		viewPos.x += lastX - x;
		viewPos.y += lastY - y;
		// Example: 15 px upward in 30 ms gives 15 * 1000 / 30 = 500 px/s.
		velocity = (lastY - y) * 1000 / millis;
		lastTime = now;
		lastX = x;
		lastY = y;

		final Dimension viewSize = pane.getViewport().getSize();
		final Dimension contentSize = pane.getViewport().getView().getSize();
		// The position is clamped so the viewport never shows space above, left of, or beyond the
		// end of the content.
		if (viewPos.y < 0) viewPos.y = 0; 
		else if (viewPos.y + viewSize.height > contentSize.height)
			viewPos.y = contentSize.height - viewSize.height;
		if (viewPos.x < 0) viewPos.x = 0; 
		else if (viewPos.x + viewSize.width > contentSize.width)
			viewPos.x = contentSize.width - viewSize.width;
		pane.getViewport().setViewPosition(viewPos);
	}

	@Override public void mouseReleased(MouseEvent e) 
	{
		if (isClick(e))
		{
			Object source = e.getSource();
			if (source instanceof AbstractButton) 
			{  AbstractButton button = (AbstractButton)source;
			   if (button.isEnabled()) button.doClick();
			}
		}
		else if (System.currentTimeMillis() - pressTime > 200 
				|| Math.abs(pressY - e.getYOnScreen()) > 10)
		{
			lastTime = System.currentTimeMillis();
			fling(velocity);
		}
	}
	
	// Keeps scrolling with decreasing speed (pixels per second) until it stops or hits an edge
	private void fling(final int velocity)
	{
		// The chain ends below 100 px/s, or when a new press has reset the field velocity to zero.
		if (Math.abs(velocity) < 100 || this.velocity == 0) return;	
		EventQueue.invokeLater(() ->
			{
				long now = System.currentTimeMillis();
				int millis = (int)(now - lastTime);
				int distance = velocity * millis / 1000;
				// Speed drops by the distance moved plus the elapsed time; for 1000 px/s over 16
				// ms the distance is 16 and the new speed is 1000 - 32 = 968.
				int newVelocity = velocity - Integer.signum(velocity) * (Math.abs(distance) + millis) ;
				// When the step rounds to zero, lastTime is kept so the elapsed time grows until a
				// whole pixel can be moved.
				if (distance == 0) 
				{
					fling(newVelocity);
					return;
				}
				lastTime = now;
				Point viewPos = pane.getViewport().getViewPosition();
				viewPos.y += distance;
				final int viewSize = pane.getViewport().getSize().height;
				final int contentSize = pane.getViewport().getView().getSize().height;
				// Hitting either edge stops the chain, because only the in-range branch schedules
				// another step.
				if (viewPos.y < 0) viewPos.y = 0; 
				else if (viewPos.y + viewSize > contentSize) viewPos.y = contentSize - viewSize;
				else fling(newVelocity);
				pane.getViewport().setViewPosition(viewPos);
			});
	}

	public boolean isClick(MouseEvent e) 
	{
		int dX = pressX - e.getXOnScreen(), 
			dY = pressY - e.getYOnScreen();
		// Squared distance under 20 means less than about 4.5 px; an offset of (3, 3) gives 18 and
		// is a click, while (4, 3) gives 25 and is not.
		return dX*dX + dY*dY < 20;
	}
}
