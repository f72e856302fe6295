package app.sales;

import lib.util.ObjectHolder;

/**
 * A grid of code rows kept in memory (see {@link ColumnSet}), over the context's connection.
 */
public class CodeTable extends ColumnSet
{
	final AppContext context;

	public CodeTable(AppContext context)
	{
		super(9, context == null ? null : context.getDatabase(), null, null, 0, false);
		this.context = context;
		rowListeners.add(() -> {
			for (lib.util.ThrowingRunnable r : events)
				r.run();
			events.dispatcher.fire(this);
		});
		// The rows are typed in: each cell is edited by the row's own field of its column.
		grid.setFillsViewportHeight(true);
		grid.setSurrendersFocusOnKeystroke(true);
		grid.setDefaultEditor(Object.class, new CellEditor());
		grid.setDefaultRenderer(Object.class, new javax.swing.table.DefaultTableCellRenderer()
		{
			@Override
			public java.awt.Component getTableCellRendererComponent(javax.swing.JTable t, Object v, boolean s, boolean f, int r, int c)
			{
				ObjectHolder h = columns.get(c).field == null ? null : rows.get(r).getField(columns.get(c).field);
				super.getTableCellRendererComponent(t, h instanceof TextField ? ((TextField) h).getText() : v, s, f, r, c);
				setHorizontalAlignment(h instanceof TextField ? ((TextField) h).getHorizontalAlignment() : LEADING);
				return this;
			}
		});
		// An empty grid gets its first row when it takes the focus; Enter, Down or Tab past the
		// last row, when that row holds something, adds the next one.
		grid.addFocusListener(new java.awt.event.FocusAdapter()
		{
			@Override
			public void focusGained(java.awt.event.FocusEvent e)
			{
				if (rows.isEmpty() && insertable())
				{
					addEditorRow();
					grid.changeSelection(0, 0, false, false);
				}
			}
		});
		for (String name : new String[] { "selectNextRow", "selectNextRowCell", "selectNextColumnCell" })
		{
			javax.swing.Action next = grid.getActionMap().get(name);
			grid.getActionMap().put(name, new javax.swing.AbstractAction()
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					int r = grid.getSelectedRow();
					if (r >= 0 && r == rows.size() - 1 && insertable()
						&& (!name.equals("selectNextColumnCell") || grid.getSelectedColumn() == columns.size() - 1))
					{
						if (!validateRows())
							return;
						if (!blank(rows.get(r)))
							addEditorRow();
					}
					next.actionPerformed(e);
				}
			});
		}
	}

	/** The fields of the columns declared with a type (decimal, date), by column. */
	final java.util.Map<String, java.util.function.Supplier<TextField>> kinds = new java.util.HashMap<>();

	@Override
	public void addDecimalColumn(String field, String title, int width, int scale) { super.addDecimalColumn(field, title, width, scale); kinds.put(field, () -> new DecimalField(width, scale)); }
	@Override
	public void addDecimalColumn(String field, String title, int width) { super.addDecimalColumn(field, title, width); kinds.put(field, () -> new DecimalField(width)); }
	@Override
	public void addDateColumn(String field, String title) { super.addDateColumn(field, title); kinds.put(field, DateField::new); }
	@Override
	public void addNumberColumn(String field, String title, int width) { super.addNumberColumn(field, title, width); kinds.put(field, () -> new NumberField(width)); }

	/** Whether the cells take input (unless setEditable(false)) and new rows are added (unless setInsertable(false)). */
	boolean editable() { return !Boolean.FALSE.equals(options.get("setEditable")); }
	boolean insertable() { return editable() && !Boolean.FALSE.equals(options.get("setInsertable")) && !Boolean.FALSE.equals(options.get("setInsertAllowed")); }

	@Override
	boolean cellEditable(int r, int c)
	{
		return editable() && columns.get(c).field != null && rows.get(r).getField(columns.get(c).field) instanceof TextField;
	}

	/**
	 * Binds each column of the row to a field of its kind (by its declaration, or by the value it
	 * holds: a date, a decimal, else text) that holds the row's value, then runs the row
	 * initializer on the row (which binds its rules to those fields).
	 */
	FieldMap bindEditors(FieldMap row)
	{
		for (Column c : columns)
			if (c.field != null && !(row.getField(c.field) instanceof TextField))
			{
				Object v = row.getField(c.field) == null ? null : row.get(c.field);
				if (!kinds.containsKey(c.field) && v instanceof lib.util.XDate)
					kinds.put(c.field, DateField::new);
				else if (!kinds.containsKey(c.field) && v instanceof java.math.BigDecimal)
					kinds.put(c.field, () -> new DecimalField(c.width));
				TextField f = kinds.containsKey(c.field) ? kinds.get(c.field).get() : new TextField(c.width);
				f.setObject(v);
				// Tab and Enter are the grid's: they end the edit and move to the next cell or row;
				// the key that starts an edit is typed in before the field takes the focus.
				f.setSelectOnFocus(false);
				f.setFocusTraversalKeysEnabled(false);
				f.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"), "none");
				row.put(c.field, f);
			}
		if (rowFilter != null)
			rowFilter.apply(row);
		return row;
	}

	/** Adds an empty row after the others. */
	void addEditorRow()
	{
		rows.add(bindEditors(newRow()));
		model.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	/** Whether nothing was typed in the row. */
	static boolean blank(FieldMap row)
	{
		for (String n : row.getColumnNames())
			if (row.getField(n) instanceof TextField ? !((TextField) row.getField(n)).getText().trim().isEmpty() : !row.isNull(n))
				return false;
		return true;
	}

	/** The rows given (setRows) are edited as the rows typed in. */
	@Override
	public void setRows(java.util.List<?> newRows)
	{
		for (Object r : newRows)
			bindEditors((FieldMap) r);
		super.setRows(newRows);
	}

	/** The rows that hold something: a last row left empty (a new row not typed in) does not count. */
	@Override
	public int getRowCount()
	{
		int n = rows.size();
		return n > 0 && blank(rows.get(n - 1)) ? n - 1 : n;
	}

	/** The cell editor: the row's own field of the column, whose rules run when the edit ends. */
	final class CellEditor extends javax.swing.AbstractCellEditor implements javax.swing.table.TableCellEditor
	{
		TextField field;

		@Override
		public java.awt.Component getTableCellEditorComponent(javax.swing.JTable t, Object v, boolean s, int r, int c)
		{
			field = (TextField) rows.get(r).getField(columns.get(c).field);
			// The key that starts the edit takes the place of the value (selected from its end to its start).
			field.setCaretPosition(field.getText().length());
			field.moveCaretPosition(0);
			return field;
		}

		@Override
		public Object getCellEditorValue()
		{
			return field.getObject();
		}

		@Override
		public boolean stopCellEditing()
		{
			try
			{
				if (!field.checkValue(true))
					return false;
			}
			catch (RuntimeException ex)
			{
				reportError(CodeTable.this, ex);
				return false;
			}
			fireEditingStopped();
			// The rows' listeners are told of the changed value (totals that follow the rows).
			try
			{
				for (lib.util.ThrowingRunnable l : rowListeners)
					l.run();
			}
			catch (Exception ex)
			{
				reportError(CodeTable.this, ex);
			}
			return true;
		}

		@Override
		public void cancelCellEditing()
		{
			field.setObject(field.value);
			super.cancelCellEditing();
		}
	}

	/** The listing named by the key, through which a code typed in a row is completed. */
	static FormDescriptor createDefinition(CodeTable owner, String key)
	{
		return owner.context.findListing(key);
	}

	/**
	 * In the rows' editor, the code field of the columns must name a row of the table, found by
	 * every column of the map (e.g. the series type and the size code); with required, a code
	 * that names no row is refused when the field is left.
	 */
	public void addLookup(String columns, FieldMap fields, String table, boolean required)
	{
		ObjectHolder code = fields.getField(columns.split(",")[0].trim());
		if (!(code instanceof java.awt.Component))
			return;
		((java.awt.Component) code).addFocusListener(new java.awt.event.FocusAdapter()
		{
			@Override
			public void focusLost(java.awt.event.FocusEvent e)
			{
				if (!required || code.getObject() == null || connection == null)
					return;
				String[] names = fields.getColumnNames();
				StringBuilder sql = new StringBuilder("SELECT 1 FROM ").append(table).append(" WHERE ");
				for (int i = 0; i < names.length; i++)
					sql.append(i > 0 ? " AND " : "").append(names[i]).append("=?");
				try (java.sql.PreparedStatement st = connection.prepareStatement(sql.toString()))
				{
					for (int i = 0; i < names.length; i++)
						st.setObject(i + 1, fields.get(names[i]));
					try (java.sql.ResultSet rs = st.executeQuery())
					{
						if (!rs.next())
							throw new ValidationException("No existe el código " + code.getObject() + ".");
					}
				}
				catch (Exception ex)
				{
					reportError(CodeTable.this, ex);
				}
			}
		});
	}

	/** The table's events: the row changes (the list) and, with each of them, an action event to the dispatcher's listeners. */
	static final class Events extends java.util.ArrayList<lib.util.ThrowingRunnable>
	{
		final Dispatcher dispatcher = new Dispatcher();
	}

	static final class Dispatcher
	{
		private final java.util.List<java.awt.event.ActionListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

		void addListener(java.awt.event.ActionListener l) { listeners.add(l); }
		void removeListener(java.awt.event.ActionListener l) { listeners.remove(l); }

		void fire(Object source)
		{
			java.awt.event.ActionEvent e = new java.awt.event.ActionEvent(source, java.awt.event.ActionEvent.ACTION_PERFORMED, "row");
			for (java.awt.event.ActionListener l : listeners)
				l.actionPerformed(e);
		}
	}

	private final Events events = new Events();

	@Override
	public Events getEvents()
	{
		return events;
	}

	/** Shows an error raised while the rows are edited. */
	static void reportError(CodeTable owner, Throwable error)
	{
		if (owner.context != null)
			owner.context.showError(error);
		else
			new FormSupport(owner).showError(error);
	}

	/** Fills the name field from the table when the code field is left (in the rows' editor). */
	public void linkLookup(TextField code, TextField name, String table, String title)
	{
		FormSupport s = new FormSupport(this);
		s.connection = () -> connection;
		s.lookup(code, name, table, title);
	}
}
