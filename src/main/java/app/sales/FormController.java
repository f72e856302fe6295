package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

/**
 * The tree of the menu permissions (MENPERMISOS), each with the menus (MENUS) under it and a
 * check box that tells whether the permission grants that menu (MENLINEAS). Selecting a
 * permission shows it in the window's form; a click on a menu's box, or a typed space, grants or
 * takes away the selected menu.
 */
public class FormController
{
	final FormWindow owner;
	final JPanel panel = new JPanel(new BorderLayout());
	final JTree tree = new JTree(new DefaultMutableTreeNode("Permisos"));
	/** The check box that draws the menus' state; a click inside it toggles the menu. */
	final JCheckBox button = new JCheckBox();
	private final Set<String> granted = new HashSet<>();
	private Object selected;

	/** A node of the tree: a permission (menu null) or one of its menus. */
	static final class Item
	{
		final Object permission;
		final Object menu;
		final String name;

		Item(Object permission, Object menu, String name)
		{
			this.permission = permission;
			this.menu = menu;
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	FormController(FormWindow owner)
	{
		this.owner = owner;
		JPanel cell = new JPanel(new BorderLayout());
		JLabel label = new JLabel();
		cell.setOpaque(false);
		button.setOpaque(false);
		cell.add(button, BorderLayout.WEST);
		cell.add(label, BorderLayout.CENTER);
		TreeCellRenderer permissions = tree.getCellRenderer();
		tree.setCellRenderer((t, value, sel, expanded, leaf, row, focus) -> {
			Object o = ((DefaultMutableTreeNode) value).getUserObject();
			if (!(o instanceof Item) || ((Item) o).menu == null)
				return permissions.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focus);
			Item item = (Item) o;
			button.setSelected(granted.contains(item.permission + "\u0000" + item.menu));
			label.setText(item.name);
			return (Component) cell;
		});
		tree.addMouseListener(new TreePathClickHandler(this, owner));
		tree.addKeyListener(new KeyForwarder(this, owner));
		tree.addTreeSelectionListener(e -> {
			Item item = selectedItem();
			if (item != null && !item.permission.equals(selected))
			{
				selected = item.permission;
				if (!owner.getForms().isEmpty())
					owner.runTask(() -> owner.getForms().get(0).load());
			}
		});
		panel.add(new JScrollPane(tree), BorderLayout.CENTER);
		owner.runTask(this::reload);
	}

	JPanel getPanel()
	{
		return panel;
	}

	/** The key of the permission selected in the tree. */
	FieldMap getQuery()
	{
		FieldMap key = new FieldMap("CODIGO");
		key.setValue("CODIGO", selected);
		return key;
	}

	/** Reads the permissions, their menus and what each grants again. */
	void reload() throws SQLException
	{
		Connection c = owner.getConnection();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Permisos");
		granted.clear();
		try (PreparedStatement st = c.prepareStatement("SELECT MENPERMISO,MENU FROM MENLINEAS");
			ResultSet rs = st.executeQuery())
		{
			while (rs.next())
				granted.add(rs.getObject(1) + "\u0000" + rs.getObject(2));
		}
		try (PreparedStatement perms = c.prepareStatement("SELECT CODIGO,NOMBRE FROM MENPERMISOS ORDER BY CODIGO");
			ResultSet p = perms.executeQuery())
		{
			while (p.next())
			{
				Object code = p.getObject(1);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Item(code, null, code + " " + p.getString(2)));
				try (PreparedStatement menus = c.prepareStatement("SELECT CODIGO,NOMBRE FROM MENUS ORDER BY CODIGO");
					ResultSet m = menus.executeQuery())
				{
					while (m.next())
					{
						String name = m.getString(2);
						node.add(new DefaultMutableTreeNode(new Item(code, m.getObject(1), name == null ? m.getString(1) : name)));
					}
				}
				root.add(node);
			}
		}
		tree.setModel(new DefaultTreeModel(root));
	}

	private Item selectedItem()
	{
		Object node = tree.getLastSelectedPathComponent();
		Object o = node == null ? null : ((DefaultMutableTreeNode) node).getUserObject();
		return o instanceof Item ? (Item) o : null;
	}

	/** A click on the box of the selected menu: grants it or takes it away. */
	void onClick()
	{
		Item item = selectedItem();
		if (item == null || item.menu == null)
			return;
		String key = item.permission + "\u0000" + item.menu;
		boolean grant = !granted.contains(key);
		owner.runTask(() -> {
			String sql = grant ? "INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES (?,?)"
				: "DELETE FROM MENLINEAS WHERE MENPERMISO=? AND MENU=?";
			try (PreparedStatement st = owner.getConnection().prepareStatement(sql))
			{
				st.setObject(1, item.permission);
				st.setObject(2, item.menu);
				st.executeUpdate();
			}
			if (grant)
				granted.add(key);
			else
				granted.remove(key);
			tree.repaint();
		});
	}

	/** The keys typed on the tree: a space toggles the selected menu. */
	void onKeyTyped()
	{
		java.awt.AWTEvent e = java.awt.EventQueue.getCurrentEvent();
		if (e instanceof java.awt.event.KeyEvent && ((java.awt.event.KeyEvent) e).getKeyChar() == ' ')
			onClick();
	}

	/** Removes the permission and the menus it grants. */
	static void deletePermission(FormController controller, Object code) throws SQLException
	{
		Connection c = controller.owner.getConnection();
		try (PreparedStatement lines = c.prepareStatement("DELETE FROM MENLINEAS WHERE MENPERMISO=?");
			PreparedStatement perm = c.prepareStatement("DELETE FROM MENPERMISOS WHERE CODIGO=?"))
		{
			lines.setObject(1, code);
			lines.executeUpdate();
			perm.setObject(1, code);
			perm.executeUpdate();
		}
		controller.selected = null;
		controller.reload();
	}
}
