package app.sales;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;

/**
 * The side panel of the main window: the program's commands, which it opens through the frame.
 */
public abstract class PanelBase extends JPanel
{
	protected PanelBase()
	{
		super(new BorderLayout());
	}

	/** Joins the panel to the frame whose commands it opens. */
	public abstract void attach(AppContext frame);

	/** The label of a command of a kind, or null when the panel has none. */
	public abstract String labelOf(MenuNode.Kind kind, String key);

	/** The permission codes of every entry (see MenuNode.getPermissionCode). */
	public abstract List<String> getCodes();
}
