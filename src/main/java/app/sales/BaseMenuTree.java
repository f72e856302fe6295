package app.sales;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The menu tree of the side panel: the sections of the program ("environment") with their
 * submenus, and the options apart. The base builds the staff menus (customers, suppliers,
 * creditors, sales reps) and the auxiliary tables through hooks that subclasses change; a double
 * click or Enter opens the module, report or process of an entry through the frame, when the
 * user's rights allow it, as the menus do.
 */
public abstract class BaseMenuTree extends PanelBase
{
	private final MenuNode root = new MenuNode(MenuNode.Kind.MENU, null, "Menú", null);

	/** The node of the program's sections. */
	protected final MenuNode environment;

	private final JTree tree = new JTree(new DefaultTreeModel(root));
	private AppContext frame;

	protected BaseMenuTree()
	{
		environment = addMenu("Gestión");
		addStaffMenus(addMenu(environment, "Personal"));
		addAuxiliaryTableMenus(addMenu(environment, "Tablas auxiliares"));

		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new DefaultTreeCellRenderer()
		{
			@Override public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean focus)
			{
				super.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, focus);
				Icon icon = ((MenuNode) value).icon;
				if (icon != null)
					setIcon(icon);
				return this;
			}
		});
		tree.addMouseListener(new MouseAdapter()
		{
			@Override public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					openSelected();
			}
		});
		tree.addKeyListener(new KeyAdapter()
		{
			@Override public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					openSelected();
			}
		});
		add(tree);
	}

	@Override
	public void attach(AppContext frame)
	{
		this.frame = frame;
		((DefaultTreeModel) tree.getModel()).reload();
		tree.expandRow(0);
	}

	/** The tree shown by the panel. */
	public JTree getTree() { return tree; }

	private void openSelected()
	{
		TreePath path = tree.getSelectionPath();
		if (path == null || frame == null)
			return;
		MenuNode node = (MenuNode) path.getLastPathComponent();
		UserRights rights = frame.getRights();
		switch (node.kind)
		{
			case MODULE: if (rights.canAccess(node.key)) frame.openModule(node.key); break;
			case REPORT: if (rights.canReport(node.key)) frame.runReport(node.key); break;
			case PROCESS: if (rights.canRun(node.key)) frame.openProcess(node.key); break;
			default:
		}
	}

	// ---- building ----

	protected MenuNode addMenu(String label)
	{
		return add(root, new MenuNode(MenuNode.Kind.MENU, null, label, null));
	}

	protected MenuNode addMenu(MenuNode parent, String label)
	{
		return add(parent, new MenuNode(MenuNode.Kind.MENU, null, label, null));
	}

	protected MenuNode addItem(MenuNode parent, String key, String label)
	{
		return addItem(parent, key, label, null);
	}

	protected MenuNode addItem(MenuNode parent, String key, String label, Icon icon)
	{
		return add(parent, new MenuNode(MenuNode.Kind.MODULE, key, label, icon));
	}

	protected MenuNode addReport(MenuNode parent, String key, String label)
	{
		return add(parent, new MenuNode(MenuNode.Kind.REPORT, key, label, null));
	}

	protected MenuNode addProcess(MenuNode parent, String key, String label)
	{
		return addProcess(parent, key, label, null);
	}

	protected MenuNode addProcess(MenuNode parent, String key, String label, Icon icon)
	{
		return add(parent, new MenuNode(MenuNode.Kind.PROCESS, key, label, icon));
	}

	/** An option: a right that the menu permissions give, not a command. */
	protected MenuNode addOption(MenuNode parent, String key, String label)
	{
		return add(parent, new MenuNode(MenuNode.Kind.OPTION, key, label, null));
	}

	private MenuNode add(MenuNode parent, MenuNode node)
	{
		parent.add(node);
		return node;
	}

	// ---- the base menus ----

	protected void addStaffMenus(MenuNode parent)
	{
		addCustomerMenus(addMenu(parent, "Clientes"));
		addSupplierMenus(addMenu(parent, "Proveedores"));
		addCreditorMenus(addMenu(parent, "Acreedores"));
		addRepresentativeMenus(addMenu(parent, "Representantes"));
		MenuNode banks = addMenu(parent, "Bancos");
		addItem(banks, "BANCOS", "Mantenimiento");
		addItem(banks, "CONTACTOS", "Contactos");
		addReport(banks, "CONTACTOS", "Listado de contactos");
	}

	protected void addCustomerMenus(MenuNode parent)
	{
		addItem(parent, "CLIENTES", "Mantenimiento");
		addItem(parent, "TIPOSCLI", "Clasificación");
	}

	protected void addSupplierMenus(MenuNode parent)
	{
		addItem(parent, "PROVEEDORES", "Mantenimiento");
		addItem(parent, "TIPOSPRO", "Clasificación");
	}

	protected void addCreditorMenus(MenuNode parent)
	{
		addItem(parent, "ACREEDORES", "Mantenimiento");
		addItem(parent, "TIPOSACR", "Clasificación");
	}

	protected void addRepresentativeMenus(MenuNode parent)
	{
		addItem(parent, "REPRESENTANTES", "Mantenimiento");
	}

	protected void addAuxiliaryTableMenus(MenuNode parent)
	{
		addItem(parent, "FORMASPAGO", "Formas de pago");
		addItem(parent, "IVASREP", "Series de IVA");
		addItem(parent, "CAJASCPV", "Cobros y pagos varios");
	}

	// ---- reading ----

	@Override
	public String labelOf(MenuNode.Kind kind, String key)
	{
		for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();)
		{
			MenuNode node = (MenuNode) e.nextElement();
			if (node.kind == kind && key.equals(node.key))
				return node.label;
		}
		return null;
	}

	@Override
	public List<String> getCodes()
	{
		List<String> codes = new ArrayList<>();
		for (Enumeration<?> e = root.preorderEnumeration(); e.hasMoreElements();)
		{
			String code = ((MenuNode) e.nextElement()).getPermissionCode();
			if (code != null && !codes.contains(code))
				codes.add(code);
		}
		return codes;
	}
}
