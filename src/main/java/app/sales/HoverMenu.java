/*
 * Makes a menu whose submenus open and close on mouse hover after a delay, unless native menus are
 * in use, in which case the standard JMenu behaviour is kept. Hover events from HoverMenuListener
 * call propagateVisibility. That stores the wanted state and walks up the weakly held parent
 * chain. setPopupMenuVisible then queues popupUpdater on the event queue, which keeps requeueing
 * until the shared lastHoverTime is older than the menu delay. Clicking a plain item closes the
 * whole chain immediately. A styled look adds borders, padding and custom separators.
 */
package app.sales;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

public class HoverMenu extends JMenu
{
	private static final boolean styled = FormUtils.isStyled(),
								 nativeMenus = FormUtils.useNativeMenus();
	
	/**
	 * Shared by every HoverMenu, so hovering anywhere in the hierarchy postpones pending open or
	 * close changes in all menus.
	 */
	static long lastHoverTime;

	public static final Border popupBorder = 
		new CompoundBorder(
			new MatteBorder(1, 1, 1, 1, Color.gray),
			new MatteBorder(4, 0, 4, 0, FormUtils.menuColor));
	
	static final Border itemBorder = new MatteBorder(4, 0, 4, 0, FormUtils.menuColor); 
	
	/**
	 * Set only when this menu is added to another HoverMenu, so a null value marks the outermost
	 * menu of the chain.
	 */
	private WeakReference parentMenu;

	private MouseListener hoverListener;
	
	private ActionListener clickListener;
	
	/**
	 * The visibility most recently asked for; the popup is brought in line with it once the hover
	 * delay has passed.
	 */
	private boolean popupVisible;
	
	private Runnable popupUpdater;
	
	public HoverMenu(String text)
	{
		super(text);
		// Applies the requested visibility directly once the hover delay has passed,
		// otherwise queues it again
		this.popupUpdater = () ->
		   {  if (popupVisible != isPopupMenuVisible())
		      {  if (System.currentTimeMillis() - lastHoverTime > getDelay())
		         {  
		    	  // Calls the superclass directly so the change is applied now instead of being
		    	  // queued again.
		    	  super.setPopupMenuVisible(popupVisible);
		        } 
		         else setPopupMenuVisible(popupVisible);
		      } 
		   };	

		this.hoverListener = new HoverMenuListener(this);
		// A click on a leaf item hides this menu and every parent at once, with no delay.
		this.clickListener = e ->
			{  propagateVisibility(false, false);
			};
		
		if (!nativeMenus) getPopupMenu().addMouseListener(hoverListener);
		if (styled) ((JComponent)getPopupMenu().getComponent()).setBorder(popupBorder);
	}
	
	final void propagateVisibility(boolean visible, boolean delayed)
	{
		// The hover chain only runs with custom menus, since its listeners are never installed
		// when native menus are used.
		assert !nativeMenus;
		this.popupVisible = visible;
		setSelected(visible);
		
		// Delayed requests go through the queued updater, while immediate ones change the popup
		// now.
		if (delayed) setPopupMenuVisible(visible);
		else super.setPopupMenuVisible(visible);
		
		if (parentMenu != null)
		{  HoverMenu parent = (HoverMenu)parentMenu.get();
			if (parent != null) parent.propagateVisibility(visible, delayed);
		}
	}
	
	@Override public JMenuItem add(JMenuItem item)
	{
		// A nested HoverMenu only learns its parent here and gets no click listener, because
		// clicking it opens it instead of closing the chain.
		if (item instanceof HoverMenu) 
			((HoverMenu)item).parentMenu = new WeakReference(this);
		else if (!nativeMenus) item.addActionListener(clickListener);
		if (!nativeMenus) item.addMouseListener(hoverListener);

		return super.add(item);
	}

	@Override public void setPopupMenuVisible(boolean visible)
	{
		if (nativeMenus) super.setPopupMenuVisible(visible);
		else
		{
			this.popupVisible = visible;
			       
			// The request is not applied here; popupUpdater checks the hover delay on a later
			// event.
			EventQueue.invokeLater(popupUpdater);
		
			// Hiding cascades into every nested HoverMenu, so no open grandchild is left behind
			// its closed parent.
			if (!visible) for (int i=0, n=getItemCount(); i<n; i++)
			{  JMenuItem child = getItem(i);
				if (child instanceof HoverMenu)
					((HoverMenu)child).setPopupMenuVisible(false);
			}
		}
	}

	@Override protected Point getPopupMenuOrigin() 
	{ 
		if (nativeMenus || isTopLevelMenu()) return super.getPopupMenuOrigin();
		
		// The negative top inset lines the submenu's first item up with this menu item.
		int xOffset = this.getSize().width, 
			yOffset = -getPopupMenu().getInsets().top,
			
			width = getPopupMenu().getPreferredSize().width;
		// Open to the left when the submenu would leave the screen
		if (getLocationOnScreen().x + xOffset + width
				> Toolkit.getDefaultToolkit().getScreenSize().width)
		{
			// Example: the menu is at screen x 1700 and 150 wide, the popup is 200 wide, and the
			// screen is 1920 wide. Since 2050 exceeds 1920, the popup opens 200 px to the left.
			xOffset = -width;
		}
		return new Point(xOffset, yOffset);
	}
	
	@Override public Insets getInsets()
	{
		Insets insets = super.getInsets();
		// Only the outermost styled menu gets padding of at least 3 px top and bottom and 4 px at
		// the sides.
		if (parentMenu == null && styled)
		{
			insets = new Insets(Math.max(insets.top, 3), Math.max(insets.left, 4),
								Math.max(insets.bottom, 3), Math.max(insets.right, 4));
		}
		return insets;
	}
	
	@Override public void addSeparator()
	{
		if (styled) ((JComponent)getPopupMenu().getComponent()).add(new MenuSeparator());
		else super.addSeparator();
	}
}
