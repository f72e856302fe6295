package app.sales;

import javax.swing.JComponent;

/**
 * How the main window shows its commands beside the desktop: the side panel as it is (IndexFrame)
 * or a navigation menu of its own (MenuBase).
 */
public abstract class LayoutFactoryBase
{
	/** The component put at the left of the desktop. */
	public abstract JComponent createSidePanel(AppContext frame, PanelBase panel);
}
