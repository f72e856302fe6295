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
 * click or Enter opens the module, report or process of an entry through the frame. Apart from
 * the program's sections, it holds the entries of the frame's accounting and utilities menus, so
 * that every entry has its code in the menu permissions (getCodes); a user who is not an
 * administrator finds in it only the entries that his permission grants, as in the menus.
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
		addAccountingMenus(addMenu("Contabilidad"));
		addUtilityMenus(addMenu("Utilidades"));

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
		// A user who is not an administrator finds only the entries that his permission grants.
		if (!frame.getRights().isAdmin())
			granted(root, frame.getRights());
		((DefaultTreeModel) tree.getModel()).reload();
		tree.expandRow(0);
	}

	/** Whether the rights grant the entry; from a submenu, drops what they don't grant and says whether anything is left. */
	private static boolean granted(MenuNode node, UserRights rights)
	{
		switch (node.kind)
		{
			case MODULE: return rights.canAccess(node.key);
			case REPORT: return rights.canReport(node.key);
			case PROCESS: return rights.canRun(node.key);
			case OPTION: return rights.hasPermission(node.key);
			default:
				for (int i = node.getChildCount() - 1; i >= 0; i--)
					if (!granted((MenuNode) node.getChildAt(i), rights))
						node.remove(i);
				return node.getChildCount() > 0;
		}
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
		addItem(parent, "FORMASPAGOT", "Tipos de formas de pago");
		addItem(parent, "IVASREP", "Series de IVA");
		addItem(parent, "CAJASCPV", "Cobros y pagos varios");
		addItem(parent, "ArticulosCostes", "Costes de artículos");
	}

	/** The entries of the frame's "Contabilidad" menu, so that the menu permissions can grant them. */
	protected void addAccountingMenus(MenuNode parent)
	{
		addReport(parent, "BalanceSumas", "Balance de sumas y saldos");
		addReport(parent, "BalanceComprobacion", "Balance de comprobación");
		addReport(parent, "IngresosGastos", "Ingresos y gastos");
		addReport(parent, "RegistroTransacciones", "Registro de transacciones");
		addReport(parent, "Imputaciones", "Listado de imputaciones");
		addReport(parent, "IvaRepercutido", "Listado de IVA repercutido");
		addReport(parent, "IvaSoportado", "Listado de IVA soportado");
		addReport(parent, "Modelo390", "Modelo 390");
		addProcess(parent, "Modelo200", "Modelo 200");
		addReport(parent, "MemoriaCuentas", "Memoria de las cuentas anuales");
		addItem(parent, "FORIVAREP", "Formatos de IVA repercutido");
		addReport(parent, "Amortizaciones", "Listado de amortizaciones");
		addReport(parent, "FichasAmortizacion", "Fichas de amortización");
		addItem(parent, "REMESAS", "Remesas");
		addItem(parent, "PARCYP", "Configuración de remesas");
		addProcess(parent, "OrdenesPago", "Emisión de órdenes de pagos");
		addItem(parent, "CHEQUES", "Formatos de cheques");
		addReport(parent, "Cheques", "Impresión de cheques y pagarés");
		addReport(parent, "CartasCheques", "Cartas de cheques y pagarés");
		addItem(parent, "CARTASCOBRO", "Cartas de cobro");
		addReport(parent, "CartasCobro", "Emisión de cartas de cobro");
		addReport(parent, "Impagados", "Histórico de impagados");
	}

	/** The entries of the frame's "Utilidades" menu. */
	protected void addUtilityMenus(MenuNode parent)
	{
		addItem(parent, "EMPRESAS", "Empresas");
		addProcess(parent, "CrearEmpresa", "Crear empresa");
		addProcess(parent, "CrearEjercicio", "Crear ejercicio");
		addItem(parent, "USUARIOS", "Usuarios");
		addItem(parent, "ACCESOS", "Accesos a las bases de datos");
		addItem(parent, "MENPERMISOS", "Permisos de menús");
		addItem(parent, "QUERYDEF", "Consultas SQL");
		addProcess(parent, "CopiaSeguridad", "Copia de seguridad de todo");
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
