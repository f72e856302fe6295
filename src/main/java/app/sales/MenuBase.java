package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The navigation menu: pages and entries by code ("area/name"), each under the code of its
 * parent. A code whose name starts with "Frm_", "Inf_" or "Pro_" opens the module, report or
 * process of the command that follows; the other codes are groups and pages. The entry's
 * description shows as its tool tip.
 */
public abstract class MenuBase extends LayoutFactoryBase
{
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Menú");
	private final Map<String, DefaultMutableTreeNode> nodes = new HashMap<>();

	/** An entry: code, label and description. */
	static final class Entry
	{
		final String code, label, description, icon, related;

		Entry(String code, String label, String description, String icon, String related)
		{
			this.code = code;
			this.label = label;
			this.description = description;
			this.icon = icon;
			this.related = related;
		}

		@Override public String toString() { return label; }
	}

	/** With complete, the base menu: the management entry with its modules and "Otros". */
	protected MenuBase(boolean complete)
	{
		if (complete)
		{
			String moduleCode = "gest/index";
			addItem(null, moduleCode, "Gestión");
			addModules(null, moduleCode);
			addOthers(moduleCode);
		}
	}

	// ---- building ----

	protected void addItem(String parentCode, String code, String label)
	{
		addItem(parentCode, code, label, label, null, null);
	}

	protected void addItem(String parentCode, String code, String label, String description)
	{
		addItem(parentCode, code, label, description, null, null);
	}

	protected void addItem(String parentCode, String code, String label, String description, String icon)
	{
		addItem(parentCode, code, label, description, icon, null);
	}

	/**
	 * An entry under the entry of parentCode (under the top with null). related names the entries
	 * whose data this one changes.
	 */
	protected void addItem(String parentCode, String code, String label, String description, String icon, String related)
	{
		DefaultMutableTreeNode parent = parentCode == null ? root : nodes.get(parentCode);
		if (parent == null)
			throw new IllegalArgumentException("No existe la entrada " + parentCode);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Entry(code, label, description, icon, related));
		parent.add(node);
		nodes.put(code, node);
	}

	protected void addModules(String moduleCode, String parentCode)
	{
		addGettingStarted(parentCode);
		addPersonnel(parentCode);
	}

	protected void addGettingStarted(String parentCode)
	{
		addItem(parentCode, "cont/primeros_pasos", "Primeros pasos");
	}

	protected void addPersonnel(String parentCode)
	{
		String moduleCode = "cont/personal";
		addItem(parentCode, moduleCode, "Personal");
		addClients(moduleCode);
		addSuppliers(moduleCode);
		addCreditors(moduleCode);
		addSalesReps(moduleCode);
		addBanks(moduleCode);
		addHumanResources(moduleCode);
		addTimeTracking(moduleCode);
	}

	protected void addClients(String moduleCode)
	{
		addItem(moduleCode, "cont/clientes", "Clientes");
		addItem("cont/clientes", "cont/Frm_CLIENTES", "Mantenimiento", "Mantenimiento de clientes");
	}

	protected void addSuppliers(String moduleCode)
	{
		addItem(moduleCode, "cont/proveedores", "Proveedores");
		addItem("cont/proveedores", "cont/Frm_PROVEEDORES", "Mantenimiento", "Mantenimiento de proveedores");
	}

	protected void addCreditors(String moduleCode)
	{
		addItem(moduleCode, "cont/acreedores", "Acreedores");
		addItem("cont/acreedores", "cont/Frm_ACREEDORES", "Mantenimiento", "Mantenimiento de acreedores");
	}

	protected void addSalesReps(String moduleCode)
	{
		addItem(moduleCode, "cont/representantes", "Representantes");
		addItem("cont/representantes", "cont/Frm_REPRESENTANTES", "Mantenimiento", "Mantenimiento de representantes");
	}

	protected void addBanks(String moduleCode)
	{
		addItem(moduleCode, "cont/bancos", "Bancos");
		addItem("cont/bancos", "cont/Frm_BANCOS", "Mantenimiento", "Mantenimiento de bancos");
	}

	/** The staff of the company: no entry of its own in this program. */
	protected void addHumanResources(String moduleCode)
	{
	}

	protected void addTimeTracking(String moduleCode)
	{
		addItem(moduleCode, "gest/Inf_OPERHORAS", "Registro horario", "Registro horario de los operarios");
	}

	protected void addOthers(String moduleCode)
	{
		addItem(moduleCode, "cont/otros", "Otros");
		addItem("cont/otros", "cont/Frm_FORMASPAGO", "Formas de pago");
	}

	// ---- showing ----

	@Override
	public JComponent createSidePanel(AppContext frame, PanelBase panel)
	{
		// A user who is not an administrator finds only the entries that his permission grants.
		if (!frame.getRights().isAdmin())
			granted(root, frame.getRights());
		JTree tree = new JTree(new DefaultTreeModel(root))
		{
			@Override public String getToolTipText(MouseEvent e)
			{
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path == null)
					return null;
				Object value = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				return value instanceof Entry ? ((Entry) value).description : null;
			}
		};
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addMouseListener(new MouseAdapter()
		{
			@Override public void mouseClicked(MouseEvent e)
			{
				TreePath path = tree.getSelectionPath();
				if (e.getClickCount() != 2 || path == null)
					return;
				Object value = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				if (value instanceof Entry)
					open(frame, ((Entry) value).code);
			}
		});
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
		return new JScrollPane(tree);
	}

	/**
	 * Whether the rights grant the command of an entry; from a group or page, drops the entries
	 * they don't grant and says whether any is left.
	 */
	private static boolean granted(DefaultMutableTreeNode node, UserRights rights)
	{
		Object value = node.getUserObject();
		String name = value instanceof Entry ? ((Entry) value).code.substring(((Entry) value).code.indexOf('/') + 1) : "";
		if (name.startsWith("Frm_"))
			return rights.canAccess(name.substring(4));
		if (name.startsWith("Inf_"))
			return rights.canReport(name.substring(4));
		if (name.startsWith("Pro_"))
			return rights.canRun(name.substring(4));
		for (int i = node.getChildCount() - 1; i >= 0; i--)
			if (!granted((DefaultMutableTreeNode) node.getChildAt(i), rights))
				node.remove(i);
		return node.getChildCount() > 0;
	}

	/** Opens the command of a code; groups and pages open nothing. */
	static void open(AppContext frame, String code)
	{
		String name = code.substring(code.indexOf('/') + 1);
		if (name.startsWith("Frm_"))
			frame.openModule(name.substring(4));
		else if (name.startsWith("Inf_"))
			frame.runReport(name.substring(4));
		else if (name.startsWith("Pro_"))
			frame.openProcess(name.substring(4));
	}
}
