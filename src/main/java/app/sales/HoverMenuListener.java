/*
 * Turns mouse entry and exit on a menu item or popup into delayed open and close requests for the
 * whole HoverMenu chain.
 */
package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoverMenuListener extends MouseAdapter
{
	final HoverMenu menu;

	HoverMenuListener(HoverMenu menu) 
	{
		this.menu = menu;
	}

	@Override
	public void mouseEntered(MouseEvent e) 
	{
		menu.lastHoverTime = System.currentTimeMillis();
		menu.propagateVisibility(true, true);
	}

	@Override
	public void mouseExited(MouseEvent e) 
	{
		// Exit pushes the stamp one delay into the future, so with a 200 ms delay closing waits
		// more than 400 ms and re-entering in time cancels it.
		menu.lastHoverTime = System.currentTimeMillis() + menu.getDelay();
		menu.propagateVisibility(false, true);
	}
}
