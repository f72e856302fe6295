package app.sales;

import javax.swing.JComponent;

/**
 * A part bound to a frame: its tool bar or its status bar (getComponent), or a set of schema
 * update steps that the frame's update process runs.
 */
public abstract class ToolbarBase
{
	protected final AppContext context;

	protected ToolbarBase(AppContext context)
	{
		this.context = context;
	}

	public AppContext getContext() { return context; }

	/** The component that the frame shows, or null for a part without one. */
	public JComponent getComponent() { return null; }

	/**
	 * Applies the schema update steps above a version and returns the version reached; a part
	 * without steps leaves the version as it is.
	 */
	public String upgrade(java.sql.Connection connection, String fromVersion) throws java.sql.SQLException
	{
		return fromVersion;
	}

	/** The menu tree whose entries this part knows, or null. */
	protected PanelBase createPanel() { return null; }
}
