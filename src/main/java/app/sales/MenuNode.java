package app.sales;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * An entry of the menu tree: a submenu, or a module, report, process or option of a command.
 */
public class MenuNode extends DefaultMutableTreeNode
{
	public enum Kind { MENU, MODULE, REPORT, PROCESS, OPTION }

	final Kind kind;
	final String key;
	final String label;
	final Icon icon;

	public MenuNode(Kind kind, String key, String label, Icon icon)
	{
		super(label);
		this.kind = kind;
		this.key = key;
		this.label = label;
		this.icon = icon;
	}

	/** The code of this entry in the menu permissions (MENUS): FRM_, INF_, PRO_ or OPC_ and the key. */
	public String getPermissionCode()
	{
		switch (kind)
		{
			case MODULE: return "FRM_" + key;
			case REPORT: return "INF_" + key;
			case PROCESS: return "PRO_" + key;
			case OPTION: return "OPC_" + key;
			default: return null;
		}
	}
}
