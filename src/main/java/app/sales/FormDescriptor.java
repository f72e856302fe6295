package app.sales;

import javax.swing.JToolBar;

/**
 * The description of a list of a table's rows that the main frame shows for a command (and
 * that lookups open): its title, table, key and columns. The plain form describes a code/name
 * table: CODIGO and NOMBRE, sorted by code; a negative code length means an alphanumeric code.
 */
public class FormDescriptor extends ColumnSet
{
	final AppContext context;

	/** A code/name table: CODIGO and NOMBRE, keyed and sorted by CODIGO. */
	public FormDescriptor(Object context, String title, String table, int codeLength, int nameLength)
	{
		this(context, title, connectionOf(context), table, "CODIGO", 0, false);
		column("CODIGO", "Código", Math.abs(codeLength), null);
		column("NOMBRE", "Nombre", nameLength, null);
	}

	public FormDescriptor(Object context, String title, String table, String key)
	{
		this(context, title, connectionOf(context), table, key, 0, false);
	}

	public FormDescriptor(Object context, String title, String table, String key, int mode)
	{
		this(context, title, connectionOf(context), table, key, mode, false);
	}

	public FormDescriptor(Object context, String title, String table, String key, int mode, boolean flag)
	{
		this(context, title, connectionOf(context), table, key, mode, flag);
	}

	public FormDescriptor(Object context, String title, String table, String key, int mode, boolean flag, Object extra)
	{
		this(context, title, connectionOf(context), table, key, mode, flag);
	}

	public FormDescriptor(Object context, String title, java.sql.Connection connection, String table, String key)
	{
		this(context, title, connection, table, key, 0, false);
	}

	public FormDescriptor(Object context, String title, java.sql.Connection connection, String table, String key, int mode)
	{
		this(context, title, connection, table, key, mode, false);
	}

	public FormDescriptor(Object context, String title, java.sql.Connection connection, String table, String key, int mode, boolean flag)
	{
		super(20, connection, table, key, mode, flag);
		this.context = FormSupport.contextOf(context);
		this.title = title;
	}

	static java.sql.Connection connectionOf(Object context)
	{
		AppContext c = FormSupport.contextOf(context);
		return c == null ? null : c.getDatabase();
	}

	/** The table the descriptor lists; subclasses may choose it from the caller's fields. */
	public String getTableName(FieldMap fields) { return table; }

	public String getTitle()
	{
		return title;
	}

	/** Changes the title of the list, and of the window that shows it. */
	public void setTitle(String title)
	{
		this.title = title;
		javax.swing.JInternalFrame frame = (javax.swing.JInternalFrame) javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JInternalFrame.class, this);
		if (frame != null)
			frame.setTitle(title);
	}

	/** The tool bar of the list; subclasses add their buttons. */
	protected void addToolbarItems(JToolBar bar)
	{
		addDefaultToolbarItems(bar);
	}

	protected void addDefaultToolbarItems(JToolBar bar)
	{
	}

	protected void addToolbarButton(JToolBar bar, javax.swing.JComponent button)
	{
		bar.add(button);
	}

	public void showError(Throwable ex)
	{
		new FormSupport(this).showError(ex);
	}

	/**
	 * Shows the rows in a modal list to pick one from: those whose columns hold the values given
	 * but the named column's, which places the list at its value or the nearest below it. The
	 * pick is getSelected() once wasAccepted().
	 */
	@Override
	public void search(String column, FieldMap fields, boolean modal)
	{
		FieldMap key = new FieldMap();
		for (String n : fields.getColumnNames())
			if (!n.equals(column) && !fields.isNull(n))
				key.put(n, fields.get(n));
		load(column, key);
		Object start = fields.get(column);
		int at = 0;
		for (int i = 0; i < rows.size(); i++)
			if (placeKey != null ? beforeKey(rows.get(i)) : start instanceof Comparable && rows.get(i).get(column) != null && ((Comparable) start).compareTo(rows.get(i).get(column)) >= 0)
				at = i;
		placeKey = null;
		if (!rows.isEmpty())
			grid.setRowSelectionInterval(at, at);
		options.put("wasAccepted", false);
		java.awt.Component owner = context == null ? null : context.getComponent();
		javax.swing.JDialog dialog = new javax.swing.JDialog(owner == null ? null : javax.swing.SwingUtilities.getWindowAncestor(owner), title,
			java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		javax.swing.JButton accept = new javax.swing.JButton("Aceptar");
		accept.addActionListener(e -> {
			options.put("wasAccepted", getSelectedRow() != null);
			dialog.dispose();
		});
		javax.swing.JButton cancel = new javax.swing.JButton("Cancelar");
		cancel.addActionListener(e -> dialog.dispose());
		bar.add(accept);
		bar.add(cancel);
		addToolbarItems(bar);
		java.awt.event.MouseAdapter twice = new java.awt.event.MouseAdapter()
		{
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e)
			{
				if (e.getClickCount() == 2)
					accept.doClick();
			}
		};
		grid.addMouseListener(twice);
		// As wide as its columns (their widths in characters, or their titles'), within the screen.
		int width = 0, digit = grid.getFontMetrics(grid.getFont()).charWidth('0');
		for (int i = 0; i < columns.size() && i < grid.getColumnCount(); i++)
		{
			int w = (Math.max(columns.get(i).width, columns.get(i).title.trim().length()) + 2) * digit;
			grid.getColumnModel().getColumn(i).setPreferredWidth(w);
			width += w;
		}
		grid.setPreferredScrollableViewportSize(new java.awt.Dimension(Math.min(width, java.awt.Toolkit.getDefaultToolkit().getScreenSize().width - 60), 20 * grid.getRowHeight()));
		dialog.getContentPane().add(bar, java.awt.BorderLayout.NORTH);
		dialog.getContentPane().add(this, java.awt.BorderLayout.CENTER);
		dialog.getRootPane().setDefaultButton(accept);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		grid.removeMouseListener(twice);
		dialog.getContentPane().remove(this);
	}

	/** Whether the row's key comes at or before the key to place the list at (its empty values end the comparison). */
	boolean beforeKey(FieldMap row)
	{
		for (String k : keys())
		{
			if (placeKey.get(k) == null || row.get(k) == null)
				return true;
			int c = ((Comparable) row.get(k)).compareTo(placeKey.get(k));
			if (c != 0)
				return c < 0;
		}
		return true;
	}
}
