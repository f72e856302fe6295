package app.sales;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lib.util.ThrowingRunnable;

/**
 * A grid over the rows of a table: its columns (a column of the table, or a value computed
 * from the row), the hidden fields it reads as well, joins to other tables, filters, and a key
 * range; sorted by the key names. Each row is read into a field map. Reading runs
 * SELECT ... FROM table [LEFT JOIN ...] [WHERE ...] ORDER BY keys, with the values as parameters.
 */
public class ColumnSet extends javax.swing.JPanel
{
	static final class Column
	{
		String field, title;
		int width;
		Function<? super FieldMap, ?> value;
	}

	Connection connection;
	String table, keyNames;
	final List<Column> columns = new ArrayList<>();
	final List<String> fields = new ArrayList<>();
	final List<String> selects = new ArrayList<>();
	final List<String> joins = new ArrayList<>();
	final List<String> conditions = new ArrayList<>();
	final List<FieldMap> rows = new ArrayList<>();
	final List<ThrowingRunnable> rowListeners = new ArrayList<>();
	final java.util.Map<String, Boolean> options = new java.util.HashMap<>();
	FieldMap startKey, endKey;
	String title;
	Object filterArgs;
	String filter;
	FieldMap loadKey;
	/** Set while the grid has the focus, and kept when a button takes it. */
	boolean listMode;
	/** Whether the rows were given one by one (addRow after setSearchKey), and the one being read again. */
	boolean paged;
	FieldMap rowKey;
	Function<? super FieldMap, ?> rowFilter;
	/** The form whose record this grid follows: its key values filter the rows. */
	FormSupport master;
	int visibleRows = 9;
	/** How many leading key columns load(FieldMap) fixes (the constructor's count). */
	int fixedKeys;
	/** The order of the first sorted column (its columns, comma separated), and whether load() read the rows without values. */
	String order;
	boolean emptyKey;
	final AbstractTableModel model = new AbstractTableModel()
	{
		@Override
		public int getRowCount()
		{
			return rows.size();
		}

		@Override
		public int getColumnCount()
		{
			return columns.size();
		}

		@Override
		public String getColumnName(int c)
		{
			return columns.get(c).title;
		}

		/** A column of yes/no values shows a check box. */
		@Override
		public Class<?> getColumnClass(int c)
		{
			for (int r = 0; r < rows.size(); r++)
				if (getValueAt(r, c) != null)
					return getValueAt(r, c) instanceof Boolean ? Boolean.class : Object.class;
			return Object.class;
		}

		@Override
		public Object getValueAt(int r, int c)
		{
			Column col = columns.get(c);
			return col.value != null ? col.value.apply(rows.get(r)) : rows.get(r).get(col.field);
		}

		@Override
		public boolean isCellEditable(int r, int c)
		{
			return cellEditable(r, c);
		}
	};
	final JTable grid = new JTable(model);

	public ColumnSet(int visibleRows, Connection connection, String table, String keyNames, int mode, boolean flag)
	{
		super(new BorderLayout());
		this.visibleRows = visibleRows;
		this.connection = connection;
		this.table = table;
		this.keyNames = keyNames;
		this.fixedKeys = mode;
		add(new JScrollPane(grid), BorderLayout.CENTER);
		grid.addFocusListener(new java.awt.event.FocusAdapter()
		{
			@Override
			public void focusGained(java.awt.event.FocusEvent e)
			{
				listMode = true;
				leaveEditor();
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent e)
			{
				if (!e.isTemporary() && !(e.getOppositeComponent() instanceof javax.swing.AbstractButton))
				{
					listMode = false;
					// A field of the line editor takes the current row: where the rows come with their units to take (prepared), it is marked for it.
					if (prepared && e.getOppositeComponent() instanceof javax.swing.text.JTextComponent && currentIndex() >= 0 && !grid.isRowSelected(currentIndex()))
						enterRow(currentIndex());
				}
			}
		});
		grid.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				selectionChanged();
			// The row listeners are told of each row that becomes the current one.
			if (!e.getValueIsAdjusting() && grid.getSelectedRow() >= 0)
				tellRow(grid.getSelectedRow());
		});
	}

	/**
	 * Makes the row the current one, whose values the row listeners show. It stays the current one
	 * when the selection (the rows marked) is dropped (resetView) or left (leaveRow).
	 */
	void tellRow(int row)
	{
		currentRow = row;
		for (ThrowingRunnable r : rowListeners)
			try
			{
				r.run();
			}
			catch (Exception ex)
			{
				throw FormSupport.sneaky(ex);
			}
	}

	/** The index of the current row; -1 for none. */
	int currentRow = -1;

	/** No row is the current one, none selected (the form shows a new record); the row listeners are not told. */
	void dropCurrentRow()
	{
		currentRow = -1;
		grid.clearSelection();
	}

	public ColumnSet(int visibleRows, Connection connection, String table, String keyNames, int mode)
	{
		this(visibleRows, connection, table, keyNames, mode, false);
	}

	public ColumnSet(int visibleRows, Connection connection, String table, String keyNames, boolean flag)
	{
		this(visibleRows, connection, table, keyNames, 0, flag);
	}

	void column(String field, String title, int width, Function<? super FieldMap, ?> value)
	{
		Column c = new Column();
		c.field = field;
		c.title = title == null ? field : title;
		c.width = width;
		c.value = value;
		columns.add(c);
		if (field != null)
			field(field);
		model.fireTableStructureChanged();
	}

	void field(String name)
	{
		if (!fields.contains(name))
			fields.add(name);
	}

	/** A join: the grid's columns (comma separated) against the key columns of "TABLE ALIAS". */
	void join(String columns, String keyColumns, String tableAlias)
	{
		join(columns, keyColumns, tableAlias, false);
	}

	/** A join that a row may lack (LEFT JOIN), or one that each row needs, required. */
	void join(String columns, String keyColumns, String tableAlias, boolean required)
	{
		String[] t = tableAlias.trim().split("\\s+");
		String alias = t.length > 1 ? t[1] : t[0];
		String[] c = columns.split(","), k = keyColumns.split(",");
		StringBuilder on = new StringBuilder();
		for (int i = 0; i < Math.min(c.length, k.length); i++)
			on.append(i > 0 ? " AND " : "").append(alias).append('.').append(k[i].trim()).append('=')
				.append(c[i].contains(".") || !c[i].trim().matches("[A-Za-z_#][A-Za-z0-9_#]*") ? c[i].trim() : table + "." + c[i].trim());
		joins.add((required ? " JOIN " : " LEFT JOIN ") + tableAlias + " ON " + on);
	}

	/** The query of the rows, with its parameters in order. */
	String query(List<Object> params)
	{
		StringBuilder sb = new StringBuilder("SELECT ");
		List<String> cols = new ArrayList<>();
		names.clear();
		for (String f : fields)
			// A "#" field is a value the grid keeps per row, not a column of the table.
			if (!f.startsWith("#") && !ofProcedure(f))
			{
				cols.add(f.contains(".") ? f : table + "." + f);
				names.add(f);
			}
		for (String k : keys())
			if (!fields.contains(k))
			{
				cols.add(table + "." + k);
				names.add(k);
			}
		cols.addAll(selects);
		// The whole row of the table too, when values are computed from it (columns not listed).
		if (columns.stream().anyMatch(c -> c.value != null))
			cols.add(table + ".*");
		sb.append(String.join(",", cols)).append(" FROM ").append(table);
		for (String j : joins)
			sb.append(j);
		List<String> where = new ArrayList<>(conditions);
		where.removeIf(this::ofProcedure);
		if (filter != null)
			where.add(filter);
		// The values of the columns that load(index, values) fixes; a null value is an empty column.
		if (loadKey != null)
			for (String n : loadKey.getColumnNames())
				if (loadKey.isNull(n))
					where.add(table + "." + n + " IS NULL");
				else
				{
					where.add(table + "." + n + "=?");
					params.add(loadKey.get(n));
				}
		// Without values (load()), the leading columns of the first sorted column's order, as many as the grid fixes, are empty.
		if (emptyKey && master == null && masterKey == null && loadKey == null)
			for (int i = 0; i < fixedKeys && i < order.split(",").length; i++)
				where.add(table + "." + order.split(",")[i].trim() + " IS NULL");
		// The key that the master record gives (setMasterKey) takes over from the form's own fields.
		if (master != null && masterKey == null)
			for (String k : master.keyColumns)
				if (keys().contains(k))
				{
					where.add(table + "." + k + "=?");
					params.add(master.fields.get(k));
				}
		if (masterKey != null)
			for (int i = 0; i < masterKey.length && i < keys().size(); i++)
			{
				where.add(table + "." + keys().get(i) + "=?");
				params.add(masterKey[i]);
			}
		if (rowKey != null)
			for (String k : keys())
			{
				where.add(table + "." + k + "=?");
				params.add(rowKey.get(k));
			}
		bound(startKey, ">=", where, params);
		bound(endKey, "<=", where, params);
		for (int i = 0; i < where.size(); i++)
			sb.append(i == 0 ? " WHERE " : " AND ").append(where.get(i));
		// A reload from a key (reload(key, exact)) reads the rows in that key's order.
		List<String> sort = keyOrder != null ? java.util.Arrays.asList(keyOrder.split(",")) : keys();
		if (!sort.isEmpty())
		{
			List<String> ord = new ArrayList<>();
			for (String k : sort)
				ord.add(table + "." + k);
			sb.append(" ORDER BY ").append(String.join(",", ord));
		}
		return sb.toString();
	}

	/** The query of the rows without its order, for callers that give their own ORDER BY; a text, so its values are written in it. */
	public String getQuery()
	{
		List<Object> params = new ArrayList<>();
		String q = query(params);
		int o = q.lastIndexOf(" ORDER BY ");
		q = o < 0 ? q : q.substring(0, o);
		int at = 0;
		for (Object p : params)
		{
			String v = p instanceof Number ? p.toString() : "'" + String.valueOf(p).replace("'", "''") + "'";
			at = q.indexOf('?', at);
			q = q.substring(0, at) + v + q.substring(at + 1);
			at += v.length();
		}
		return q;
	}

	void bound(FieldMap key, String op, List<String> where, List<Object> params)
	{
		if (key == null)
			return;
		List<String> n = new ArrayList<>();
		for (String c : key.getColumnNames())
			if (!key.isNull(c))
				n.add(c);
		if (n.isEmpty())
			return;
		List<String> ors = new ArrayList<>();
		for (int i = 0; i < n.size(); i++)
		{
			StringBuilder sb = new StringBuilder(i > 0 ? "(" : "");
			for (int j = 0; j < i; j++)
			{
				sb.append(table).append('.').append(n.get(j)).append("=? AND ");
				params.add(key.get(n.get(j)));
			}
			sb.append(table).append('.').append(n.get(i)).append(i == n.size() - 1 ? op : op.substring(0, 1)).append(i > 0 ? "?)" : "?");
			params.add(key.get(n.get(i)));
			ors.add(sb.toString());
		}
		where.add(ors.size() == 1 ? ors.get(0) : "(" + String.join(" OR ", ors) + ")");
	}

	List<String> keys()
	{
		List<String> k = new ArrayList<>();
		if (keyNames != null)
			for (String s : keyNames.split(","))
				if (!s.trim().isEmpty())
					k.add(s.trim());
		return k;
	}

	/**
	 * Reads the rows again; rows given one by one (addRow) are each read again by their key, and
	 * those that the grid's conditions no longer find (an invoice sent) leave the grid.
	 */
	public void reload()
	{
		List<FieldMap> given = paged ? new ArrayList<>(rows) : null, before = new ArrayList<>(rows), chosen = getSelectedRows();
		int current = grid.getSelectedRow();
		rows.clear();
		selected.clear();
		if (given != null)
		{
			for (FieldMap key : given)
			{
				rowKey = key;
				read();
			}
			rowKey = null;
		}
		else
			read();
		// The "#" values are the grid's own (a line's fraction to split): a row read again as it was keeps them. Some grids
		// give each row read its own (PurchaseLineTable, OrderLineGrid: the units to receive or serve), others only by marking it.
		boolean own = fields.stream().anyMatch(f -> f.startsWith("#")) && !keys().isEmpty();
		prepared = rows.stream().anyMatch(r -> fields.stream().anyMatch(f -> f.startsWith("#") && r.get(f) != null));
		for (FieldMap row : own ? rows : new ArrayList<FieldMap>())
		{
			FieldMap was = readAgain(row, before);
			for (String f : fields)
				if (f.startsWith("#") && was != null)
					row.put(f, was.get(f));
		}
		model.fireTableDataChanged();
		// The rows selected that are read again as they were stay selected there, their hooks not told again (a line's fraction
		// to split); a row changed (an order line received or served in part) is read as a new one, with the values its
		// hooks give it and unmarked, and a grid without such values is read with none marked, as its callers then zero
		// what they counted of the marks (ActivationListener, PurchaseReceipt.receiveLines, ServeOrderFrame.serveLines).
		grid.getSelectionModel().setValueIsAdjusting(true);
		for (int i = 0; i < (own ? rows.size() : 0); i++)
		{
			FieldMap row = rows.get(i), was = readAgain(row, before);
			if (chosen.stream().anyMatch(r -> r == was) && selected.add(row))
				grid.addRowSelectionInterval(i, i);
		}
		grid.getSelectionModel().setValueIsAdjusting(false);
		// In a form's lines the row marked is the line the form shows, found by its key as saved: a line saved with a key
		// that sorts elsewhere, or a new one, is not the row at the old index (marking a row loads it into the form).
		int shown = shownRow();
		if (selected.isEmpty() && shown >= 0)
			grid.setRowSelectionInterval(shown, shown);
		// Else the current row stays the current one (the last, when fewer rows are left), marked only where marking gives it
		// its "#" values (Fraccionar's fraction, shown in the fields) and in a form's lines (a form whose fields edit the
		// row marked, not a list of rows to choose from as the pending payments'), whose marked row is the line it shows.
		else if (selected.isEmpty() && current >= 0 && !rows.isEmpty() && (own && !prepared || master != null && master.fields.getColumnNames().length > 0))
			grid.setRowSelectionInterval(Math.min(current, rows.size() - 1), Math.min(current, rows.size() - 1));
		else if (selected.isEmpty() && currentRow >= 0 && !rows.isEmpty())
			tellRow(Math.min(currentRow, rows.size() - 1));
	}

	/** The row of the record that the grid's form shows, by the key it was read or saved with; -1 for none (a new record). */
	int shownRow()
	{
		String[] k = keys().toArray(new String[0]);
		if (master == null || k.length == 0 || java.util.Arrays.stream(k).anyMatch(master.saved::isEmpty))
			return -1;
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).sameValues(master.saved, k))
				return i;
		return -1;
	}

	/**
	 * The row before a reload that a row read is: the one whose values (but the "#" ones) are all
	 * the same; null for none (a row changed in place, or another's values renumbered into its key).
	 */
	FieldMap readAgain(FieldMap row, List<FieldMap> before)
	{
		for (FieldMap was : before)
			if (java.util.Arrays.stream(row.getColumnNames()).allMatch(n -> n.startsWith("#") || java.util.Objects.deepEquals(row.get(n), was.get(n))))
				return was;
		return null;
	}

	/** Adds the rows that the query gives. */
	void read()
	{
		if (connection != null && table != null)
		{
			List<Object> params = new ArrayList<>();
			String sql = query(params);
			try (PreparedStatement ps = connection.prepareStatement(sql))
			{
				for (int i = 0; i < params.size(); i++)
					ps.setObject(i + 1, params.get(i));
				try (ResultSet rs = ps.executeQuery())
				{
					java.sql.ResultSetMetaData md = rs.getMetaData();
					while (rs.next())
					{
						// Each value under the name the grid gave its column (the selects' under their names).
						FieldMap row = new ParamSet();
						for (int i = 1; i <= md.getColumnCount(); i++)
							row.put(i <= names.size() ? names.get(i - 1) : md.getColumnName(i).toUpperCase(), (Object) rs.getObject(i));
						for (String f : fields)
							if (f.startsWith("#"))
								row.put(f, (Object) null);
						if (callJoins(row) && prepareRow(row))
							rows.add(row);
					}
				}
			}
			catch (SQLException e)
			{
				throw FormSupport.sneaky(e);
			}
		}
	}

	/** Whether a row read goes into the grid; subclasses may change the row or leave it out. */
	public boolean prepareRow(FieldMap row)
	{
		adjustRow(row, new java.util.ArrayList());
		return (rowFilter == null || !Boolean.FALSE.equals(rowFilter.apply(row))) && prepareLine(row);
	}

	// What subclasses may change about each row read, and what they do when rows are selected.
	protected void adjustRow(FieldMap row, java.util.ArrayList keys) { }
	public boolean prepareLine(FieldMap row) { return true; }
	/** Told of each row that joins the selection (true) or leaves it (false). */
	public boolean includeRow(FieldMap row, boolean skip, boolean count) { return true; }
	/** Loads the rows from a key on, ascending or not (a grid that pages its rows itself, with addRow). */
	public boolean processRow(FieldMap row, boolean ascending) { return true; }
	public boolean onRowLoad(FieldMap row) { return true; }
	public boolean onRowSelected(FieldMap row) { return true; }
	public boolean onSelectionChanged(FieldMap row, boolean header) { return true; }
	public boolean handleSelection(FieldMap row, boolean selected, boolean onlyOne) { return true; }
	public boolean onRowSelect(FieldMap row, boolean selected, boolean multi) { return true; }
	public boolean processLine(FieldMap row, boolean selectionMode, boolean selected) { return true; }
	public boolean rowFocusChanged(FieldMap row, boolean extended, boolean editing) { return true; }
	public boolean validateLine(FieldMap row, boolean added, boolean changed) { return true; }

	/** Whether a cell takes input: a list of a table's rows takes none; a grid of rows kept in memory (CodeTable) does. */
	boolean cellEditable(int r, int c) { return false; }

	/** The rows selected when the selection last changed. */
	final List<FieldMap> selected = new ArrayList<>();

	/** Tells includeRow and onSelectionChanged about each row that joined the selection (true) or left it (false), onRowLoad, onRowSelect, processLine and rowFocusChanged about each row that joined it (processLine and rowFocusChanged too, unmarked, about each row that left: the order service's and the order reception's totals), and the other hooks about each row selected. */
	void selectionChanged()
	{
		List<FieldMap> now = getSelectedRows();
		// A row that the user marks or unmarks is no longer one that the line editor marked (enterRow).
		entered = null;
		for (FieldMap row : now)
			if (selected.stream().noneMatch(r -> r == row))
			{
				includeRow(row, true, true);
				onSelectionChanged(row, true);
				onRowLoad(row);
				onRowSelect(row, true, now.size() > 1);
				processLine(row, true, true);
				rowFocusChanged(row, true, true);
			}
		for (FieldMap row : selected)
			if (now.stream().noneMatch(r -> r == row))
			{
				includeRow(row, false, true);
				onSelectionChanged(row, false);
				processLine(row, false, true);
				rowFocusChanged(row, false, true);
			}
		selected.clear();
		selected.addAll(now);
		for (FieldMap row : now)
		{
			handleSelection(row, true, grid.getSelectedRowCount() == 1);
			// The row focus moves, too, to a row selected while the user edits rows (not in the list).
			if (!listMode)
				rowFocusChanged(row, false, false);
		}
	}

	public boolean hasRows()
	{
		return !rows.isEmpty();
	}

	public List<FieldMap> getRows()
	{
		return rows;
	}

	/** The selected row, or null. */
	public ParamSet getSelectedRow()
	{
		int r = grid.getSelectedRow();
		return r < 0 || r >= rows.size() ? null : (ParamSet) rows.get(r);
	}

	public ArrayList<FieldMap> getSelectedRows()
	{
		ArrayList<FieldMap> l = new ArrayList<>();
		for (int r : grid.getSelectedRows())
			l.add(rows.get(r));
		return l;
	}

	public boolean hasSelection()
	{
		return grid.getSelectedRow() >= 0;
	}

	public void clearRows()
	{
		paged = false;
		currentRow = -1;
		rows.clear();
		selected.clear();
		model.fireTableDataChanged();
	}

	/** Marks every row; each is told as one that joins the selection, those marked before too (the callers count them all again). */
	public void selectAll()
	{
		selected.clear();
		grid.clearSelection();
		grid.selectAll();
	}

	/** Moves the selection one row down; false at the last row. */
	public boolean nextRow()
	{
		int r = grid.getSelectedRow() + 1;
		if (r >= rows.size())
			return false;
		grid.setRowSelectionInterval(r, r);
		return true;
	}

	/** An empty row with the grid's fields, for the caller to fill; the grid shows it once applied (applyRow). */
	public FieldMap newRow()
	{
		return new ParamSet(fields.toArray(new String[0]));
	}

	public FieldMap getRow(int index)
	{
		return rows.get(index);
	}

	/** A list of another table whose rows the user may pick values from. */
	public void addLookup(String columns, String keyColumns, FormDescriptor list, Object... args)
	{
		lookups.add(new Object[] { columns, keyColumns, list });
	}

	final List<Object[]> lookups = new ArrayList<>();

	// The same link under the names its callers give it.
	public void setLookup(String c, String k, FormDescriptor l, Object... a) { addLookup(c, k, l, a); }
	public void addFilter(String c, String k, FormDescriptor l, Object... a) { addLookup(c, k, l, a); }
	public void addLink(String c, String k, FormDescriptor l, Object... a) { addLookup(c, k, l, a); }
	public void lookup(String c, String k, FormDescriptor l, Object... a) { addLookup(c, k, l, a); }
	public void addCondition(String c, String k, FormDescriptor l, Object... a) { addLookup(c, k, l, a); }

	/** A list of the table that the chosen row's key columns lead to (the row's extract). */
	public void addExtract(String columns, String keyColumns, FormDescriptor list, Object... args)
	{
		addLookup(columns, keyColumns, list, args);
	}

	/** The values of the leading key columns (the master record's key): the rows shown are those that hold them. */
	public void setMasterKey(Object[] keyValues)
	{
		masterKey = keyValues;
		reload();
	}

	Object[] masterKey;
	/** The names of the columns that the query reads, in its order (but the selects'). */
	final List<String> names = new ArrayList<>();

	public void setStartKey(FieldMap key) { startKey = key; }
	public void setEndKey(FieldMap key) { endKey = key; }

	public void addField(String a0) { field(a0); }
	public void addJoin(String a0, String a1, String a2) { join(a0, a1, a2); }
	public void addHiddenColumn(String a0) { field(a0); }
	public void addTextColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addDecimalColumn(String a0, String a1, int a2, int a3) { column(a0, a1, a2, null); }
	public void addHidden(String a0) { field(a0); }
	public void addNumberColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addDateColumn(String a0, String a1) { column(a0, a1, 10, null); }
	public void addHiddenField(String a0) { field(a0); }
	/** The row the fields show, else the selected one. */
	int currentIndex() { return currentRow >= 0 && currentRow < rows.size() ? currentRow : grid.getSelectedRow(); }
	/** The current row (tellRow), else the selected one; null when it is gone. */
	public ParamSet getCurrentRow() { int r = currentIndex(); return r < 0 || r >= rows.size() ? null : (ParamSet) rows.get(r); }
	public void addTextColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	/** Puts the focus on the list, showing the tab it lies in. */
	public void focusTable() { FormUtils.focusInTab(grid); }
	public void addColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void setVisibleRows(int a0) { visibleRows = a0; }
	public void addDateColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addText(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void clear() { clearRows(); }
	/** The condition that the rows meet besides the others, in place of the one set before; null for none. */
	public void setFilter(String a0) { filter = a0; }
	/** The columns are done: the rows are read as load() reads them. */
	public void build() { load(); }
	public void addKeyColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addNumberColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addDate(String a0, String a1) { column(a0, a1, 10, null); }
	public void addNumber(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addNumber(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addComputedColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void includeField(String a0) { field(a0); }
	public boolean isGridFocused() { return grid.isFocusOwner(); }
	public void addCodeColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addSortableNumberColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addSortedNumberColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); orders.put(a0, a3); }
	public void addSortableNumber(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void setFrozenColumns(int a0) { options.put("setFrozenColumns", a0 > 0); }
	public void addSortableTextColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addWideColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addNumericColumn(String a0, String a1, int a2, int a3) { column(a0, a1, a2, null); }
	public void addComputedDecimalColumn(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public void refresh() { reload(); }
	public void activate() { focusTable(); }
	/** A join of the rows' columns to the key columns of "TABLE ALIAS" (as join); else a column, the third argument its order ("ANYO DESC,NUMERO DESC"). */
	public void addJoinOrColumn(String a0, String a1, String a2) { if (a2.trim().matches("\\w+\\s+\\w+") && !a2.trim().matches("(?i).*\\s(ASC|DESC)")) join(a0, a1, a2); else column(a0, a1, 10, null); }
	public void addColumn(String a0) { field(a0); }
	public void addDateSorted(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	/** A column of a table joined before (ALIAS.COLUMN), read with each row; any other text is join SQL. */
	public void addJoin(String a0) { if (a0.trim().matches("[A-Za-z_#][A-Za-z0-9_#]*\\.[A-Za-z0-9_#]+")) field(a0.trim()); else joins.add(" " + a0); }
	public void addSelect(String a0) { selects.add(a0); }
	public boolean hasLines() { return !rows.isEmpty(); }
	public void addSortedCodeColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	/** Reads the rows whose columns hold the values of the map (the columns of the index named). */
	public void load(String a0, FieldMap a1) { loadKey = a1; reload(); }
	public void addSortableText(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addDecimal(String a0, String a1, int a2, int a3) { column(a0, a1, a2, null); }
	public void addCode(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addCodeColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addJoinedColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	/** Reads the rows; a grid whose leading key columns are fixed reads none until load(FieldMap) gives them, or with a sorted column those whose fixed columns of its order are empty. */
	public void load() { if (fixedKeys == 0 || masterKey != null || loadKey != null) reload(); else if (order != null) { emptyKey = true; reload(); } else clearRows(); }
	public void addSortedColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); if (order == null) order = a3; }
	public void addNumberKey(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addJoinedTable(String a0, String a1, String a2) { join(a0, a1, a2); }
	public void addComputedTextColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void setRowListener(ThrowingRunnable a0) { rowListeners.add(a0); }
	public ArrayList<FieldMap> getCheckedRows() { return getSelectedRows(); }
	public void addSortableColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public boolean isSelecting() { return isInListMode(); }
	/** Whether the user works on the list of rows (the grid took the focus last), not on the fields of one. */
	public boolean isInListMode() { return listMode; }
	public void setFixedColumns(int a0) { options.put("setFixedColumns", a0 > 0); }
	public void addSortedDateColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addWideColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void addFrom(String a0) { joins.add(", " + a0); }
	public void refreshRows() { reload(); }
	public void addNumericColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addTextKey(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addSortedColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	/** Shows the row as the table now holds it, among the rows of its fixed key. */
	public void applyRow(FieldMap a0) { load(a0); }
	public void clearSelection() { clearRows(); }
	public void addComputedField(String a0, Function<? super FieldMap, ?> a1) { column(null, a0, 10, a1); }
	public void addColumn(String a0, String a1) { column(a0, a1, 10, null); }
	public void resetSelection() { clearRows(); }
	public boolean isTableFocused() { return grid.isFocusOwner(); }
	public void setChecked(boolean a0) { options.put("setChecked", a0); }
	public void addDecimal(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public void addNumericKeyColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addTextKeyColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addComputed(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void setEditable(boolean a0) { options.put("setEditable", a0); }
	public void initColumns() { reload(); }
	public boolean isSelectionMode() { return isInListMode(); }
	/** Shows the rows as read, none selected: the values that the grid keeps per row ("#", a line's fraction to split) are dropped. */
	public void resetView() { for (FieldMap r : rows) for (String f : fields) if (f.startsWith("#")) r.put(f, (Object) null); model.fireTableDataChanged(); }
	public void setMultiSelect(boolean a0) { options.put("setMultiSelect", a0); }
	public void addIntKeyColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void release() { clearRows(); }
	public void addFunctionColumn(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	/** The line editor goes on with the current row (true: marked, as moveNext marks the row it moves on to) or leaves it untaken (false: it leaves the marks, its hooks told, and stays the current one). */
	public void setEditing(boolean a0) { if (a0) enterRow(currentIndex()); else dropRow(currentIndex()); }
	/** The line editor moves on to the next row, marked (PurchaseReceipt.accept: it counts in the total, and is received with the units given), the rows marked before kept, as moveToNextRow. */
	public void moveNext() { enterRow(currentIndex() + 1); }
	/** Shows the list of rows to choose from (list mode), leaving the row being edited. */
	public void showList() { listMode = true; focusList(); }
	public void addLabelColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addCondition(String a0) { conditions.add(a0); }
	public boolean hasTableFocus() { return grid.isFocusOwner(); }
	public void focusNextRow() { focusTable(); }
	/** The condition that the rows meet besides the others, in place of the one set before; null for none (as setFilter). */
	public void setWhere(String a0) { filter = a0; }
	/** As setEditing: the current row marked for the line editor (ServeOrderFrame.serveLines, line by line), or left untaken (ServeOrderFrame.save, no units). */
	public void setRowSelected(boolean a0) { setEditing(a0); }
	/** The line editor moves on to the next row, marked (ServeOrderFrame.save: it counts in the total, and is served with the units given), the rows marked before kept. */
	public void moveToNextRow() { enterRow(currentIndex() + 1); }
	/** Back from the line editor to the list (PurchaseReceipt.cancel, ServeOrderFrame.confirmClose), as a click in the list is. */
	public void focusList() { leaveEditor(); focusTable(); }

	/** Leaving the line editor for the list: the row it moved on to (or went on with) and gave nothing leaves the marks. */
	void leaveEditor()
	{
		for (int r = 0; r < rows.size(); r++)
			if (rows.get(r) == entered)
				dropRow(r);
		entered = null;
	}

	/** The row that the line editor took, moved on to or went on with, marked for it, until it is given its values (updateRow) or left. */
	FieldMap entered;
	/** Whether the rows read come with "#" values of their own (the units to receive or serve), not only those their marks give them. */
	boolean prepared;

	/** Marks the row for the line editor (joins the marks, its hooks told) and makes it the current one. */
	void enterRow(int r)
	{
		if (r < 0 || r >= rows.size())
			return;
		boolean marked = grid.isRowSelected(r);
		if (!marked)
			grid.addRowSelectionInterval(r, r);
		tellRow(r);
		entered = marked ? null : rows.get(r);
	}

	/** Unmarks the row (leaves the marks, its hooks told), which stays the current one. */
	void dropRow(int r)
	{
		if (r < 0 || r >= rows.size())
			return;
		if (grid.isRowSelected(r))
			grid.removeRowSelectionInterval(r, r);
		tellRow(r);
	}
	public void addComputedColumn(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public void addTextColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void addComputedCharColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public int getSelectedCount() { return grid.getSelectedRowCount(); }
	public void addCheckColumn(String a0, String a1) { column(a0, a1, 10, null); }
	public void addSortableCodeColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addFieldColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addIntColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void setLowerBound(FieldMap a0) { startKey = (FieldMap) a0; }
	public void setUpperBound(FieldMap a0) { endKey = (FieldMap) a0; }
	public void addLookupField(String a0, String a1, String a2) { join(a0, a1, a2); }
	public void reset() { grid.clearSelection(); }
	public void addLinkedColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void select(FieldMap a0) { reload(); }
	public void onSelectionChanged(ThrowingRunnable a0) { rowListeners.add(a0); }
	public void setPrimaryKey(String a0) { keyNames = a0; }
	public void hideColumn(String a0) { columns.removeIf(c -> a0.equals(c.field)); model.fireTableStructureChanged(); }
	public void addAmount(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addLookupColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addComputedNumberColumn(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public void finishSetup() { reload(); }
	/** A column, bare or ALIAS.COLUMN, that the computed columns and the lookups read: read with each row, not a condition; any other text is a condition the rows meet. */
	public void addFilter(String a0) { if (a0.trim().matches("[A-Za-z_#][A-Za-z0-9_#]*(\\.[A-Za-z0-9_#]+)?")) field(a0.trim()); else conditions.add(a0); }
	public void setEditMode(boolean a0) { options.put("setEditMode", a0); }
	public boolean isChecked(FieldMap a0) { return a0 == getSelectedRow(); }
	public void unload() { clearRows(); }
	public void addComputedText(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void addDate(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addDateKeyColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	/** A procedure of the rows' FROM list, "NAME (COLUMN,...)", as addFrom; setAlias names it. */
	public void setProcedure(String a0) { addFrom(a0); }
	/** The alias of the procedure that setProcedure put in the FROM list. */
	public void setAlias(String a0, String a1) { joins.replaceAll(j -> j.startsWith(", " + a0 + " ") ? j + " " + a1 : j); }
	/** Reads the rows whose leading columns of the named column's order, as many as the grid fixes, hold the map's values. */
	public void queryByKey(String a0, FieldMap a1) { String[] o = orders.getOrDefault(a0, a0).split(","); FieldMap k = new FieldMap(); for (int i = 0; i < fixedKeys && i < o.length; i++) k.put(o[i].trim(), a1.get(o[i].trim())); load("", k); }
	/** The order that a sorted column gives the rows (its columns, comma separated). */
	final java.util.Map<String, String> orders = new java.util.HashMap<>();
	public void addSortedTextColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addEditorColumn(String a0, String a1, javax.swing.JComponent a2, String a3) { column(a0, a1, 10, null); }
	public void addComputedNumberColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void setRowMarked(boolean a0) { options.put("setRowMarked", a0); }
	/** Shows again the current row as the caller changed it (a line's fraction to split), marked: selected if it was not, its hooks not told. */
	public void refreshRow() { int r = currentIndex(); if (r >= 0 && !grid.isRowSelected(r) && selected.add(rows.get(r))) grid.addRowSelectionInterval(r, r); reload(); }
	/** The next row becomes the current one; the rows marked (selected) stay so. */
	public void leaveRow() { if (currentRow + 1 < rows.size()) tellRow(currentRow + 1); }
	public void addSortColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addComputedDecimal(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public void setChangeListener(ThrowingRunnable a0) { rowListeners.add(a0); }
	/** Reads the rows whose columns hold the map's values (as load(String, FieldMap)). */
	public void loadWhere(FieldMap a0) { load("", a0); }
	/** Ends the edit in progress; false when the edited value is not accepted. */
	public boolean validateRows() { return !grid.isEditing() || grid.getCellEditor().stopCellEditing(); }
	public void addStringKeyColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addIntColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void stopLoading() { clearRows(); }
	public int selectionCount() { return grid.getSelectedRowCount(); }
	public ArrayList<FieldMap> getSelection() { return getSelectedRows(); }
	public void addKeyColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addFunctionColumn(String a0, Function<? super FieldMap, ?> a1) { column(null, a0, 10, a1); }
	public void setFrozenCount(int a0) { options.put("setFrozenCount", a0 > 0); }
	public void addSorted(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addLookupColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addComputedLongText(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void addDecimal(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void setInsertable(boolean a0) { options.put("setInsertable", a0); }
	public boolean isCurrentRow(Object a0) { return a0 == getSelectedRow(); }
	public void setSelectionListener(ThrowingRunnable a0) { rowListeners.add(a0); }
	/** Shows again the values of the current row, as the line editor gave them (PurchaseReceipt.accept): it stays marked. */
	public void updateRow() { updateCurrentRow(); }
	public boolean isModified() { return Boolean.TRUE.equals(options.get("isModified")); }
	public void restoreSelection() { reload(); }
	public void addComputed(String a0, Function<? super FieldMap, ?> a1) { column(null, a0, 10, a1); }
	public void addSimpleColumn(String a0, String a1) { column(a0, a1, 10, null); }
	/** A join SQL; a row procedure, "NAME (COLUMN,...) ALIAS", gives each row read its columns under the alias (see callJoins). */
	public void addJoinTable(String a0)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\w+)\\s*\\(([^)]*)\\)\\s*(\\w+)\\s*").matcher(a0);
		if (m.matches() && data.jdbc.XDriver.getProcedure(m.group(1)) != null)
			procedureJoins.add(new String[] { m.group(1), m.group(2), m.group(3) });
		else
			joins.add(" " + a0);
	}

	/** The row procedures joined: name, the row's columns it is called with, alias. */
	final List<String[]> procedureJoins = new ArrayList<>();

	/** Whether the column or condition names a row procedure's alias (read after the row, not by the query). */
	boolean ofProcedure(String sql)
	{
		return procedureJoins.stream().anyMatch(j -> sql.trim().startsWith(j[2] + "."));
	}

	/**
	 * Runs each row procedure with the row's columns and puts its first row's columns in the row
	 * under the alias; false when a condition on them ("P.UNIDADES>0") leaves the row out.
	 */
	boolean callJoins(FieldMap row) throws SQLException
	{
		for (String[] j : procedureJoins)
		{
			String[] cols = j[1].split(",");
			StringBuilder sql = new StringBuilder("CALL ").append(j[0]).append(" (");
			for (int i = 0; i < cols.length; i++)
				sql.append(i > 0 ? "," : "").append('?');
			try (PreparedStatement ps = connection.prepareStatement(sql.append(')').toString()))
			{
				for (int i = 0; i < cols.length; i++)
					ps.setObject(i + 1, row.get(cols[i].trim()));
				try (ResultSet rs = ps.executeQuery())
				{
					boolean found = rs.next();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						row.put(j[2] + "." + rs.getMetaData().getColumnLabel(i).toUpperCase(), found ? rs.getObject(i) : null);
				}
			}
		}
		for (String c : conditions)
			if (ofProcedure(c))
			{
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*([\\w.]+)\\s*(<>|>=|<=|=|>|<)\\s*(-?[\\d.]+)\\s*").matcher(c);
				if (!m.matches())
					continue;
				Object v = row.get(m.group(1));
				int cmp = v == null ? 0 : new java.math.BigDecimal(v.toString()).compareTo(new java.math.BigDecimal(m.group(3)));
				String op = m.group(2);
				if (v == null || !(op.contains("=") && cmp == 0 || op.contains(">") && cmp > 0 || op.contains("<") && cmp < 0) || op.equals("<>") && cmp == 0)
					return false;
			}
		return true;
	}
	public void buildColumns() { reload(); }
	public void setRowChangeAction(ThrowingRunnable a0) { rowListeners.add(a0); }
	public void setCurrentChecked(boolean a0) { options.put("setCurrentChecked", a0); }
	public void focusFirstRow() { focusTable(); }
	public void uncheckAll() { clearRows(); }
	public void addComputedFlag(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void addKeyColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addTimeColumn(String a0, String a1) { column(a0, a1, 10, null); }
	/** The columns are done: the rows are read as load() reads them. */
	public void complete() { load(); }
	/** Reads the rows whose columns hold the map's values (those given). */
	public void loadKey(FieldMap a0) { FieldMap k = new FieldMap(); for (String n : a0.getColumnNames()) if (!a0.isNull(n)) k.put(n, a0.get(n)); load("", k); }
	public void setInsertAllowed(boolean a0) { options.put("setInsertAllowed", a0); }
	public void addIndexedColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	/** Shows the current row again with the values it holds (ServeOrderFrame.save: the units and price given to the line), which keep it marked; the rows are not read again. */
	public void updateCurrentRow() { int r = currentIndex(); entered = null; if (r >= 0) model.fireTableRowsUpdated(r, r); }
	public void restoreFocus() { reload(); }
	public void addAmountColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addColumnWithOrder(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addAutoTextColumn(String a0, String a1) { column(a0, a1, 10, null); }
	public void addFlagColumn(String a0, String a1) { column(a0, a1, 10, null); }
	public void addLongText(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public ArrayList<FieldMap> getSelectedRecords() { return getSelectedRows(); }
	public void addLookupJoin(String a0, String a1, String a2) { join(a0, a1, a2); }
	public void addSortedColumn(String a0, String a1) { column(a0, a1, 10, null); }
	/** Ends the edit under way; the grid's cells are read only, so nothing else is pending and it succeeds. */
	public boolean saveChanges() { stopEditing(); return true; }
	public ParamSet getSelectedRecord() { return getSelectedRow(); }
	public void addNameColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	/**
	 * Reads the rows from the key on, in the order of its columns; exact, only those whose leading
	 * columns (as many as the grid fixes) hold the key's values, where it gives them.
	 */
	public void reload(FieldMap a0, boolean a1)
	{
		String[] n = a0.getColumnNames();
		FieldMap k = new FieldMap();
		for (int i = 0; a1 && i < Math.min(fixedKeys, n.length); i++)
			if (!a0.isNull(n[i]))
				k.put(n[i], a0.get(n[i]));
		loadKey = k.getColumnNames().length > 0 ? k : null;
		keyOrder = String.join(",", n);
		startKey = a0;
		reload();
	}

	/** The order of the key of the last reload(key, exact). */
	String keyOrder;
	public int getTotalCount() { return rows.size(); }
	public ArrayList<FieldMap> getTargetRows() { return getSelectedRows(); }
	public void addFieldColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void addSortableDateColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public boolean cancelLoad() { return Boolean.TRUE.equals(options.get("cancelLoad")); }
	public void a(int a0) { options.put("a", a0 > 0); }
	public void addCodeKey(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addFlagColumn(String a0, Function<? super FieldMap, ?> a1) { column(null, a0, 10, a1); }
	public void add(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void add(String a0, String a1, int a2, int a3) { column(a0, a1, a2, null); }
	public void add(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public void addText(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addCheck(String a0, String a1) { column(a0, a1, 10, null); }
	public void addComputedNumber(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public void addTextColumn(String a0, String a1) { column(a0, a1, 10, null); }
	public void addDisplayColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addColumn(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public String getFilter() { List<String> l = new ArrayList<>(conditions); if (filter != null) l.add(filter); return l.isEmpty() ? null : String.join(" AND ", l); }
	/** Adds a row after the others, or before them when not ascending. */
	public void addRow(FieldMap a0, boolean a1) { rows.add(a1 ? rows.size() : 0, a0); model.fireTableDataChanged(); }
	/** Shows the rows from the key on, as processRow loads them; its leading columns, as many as the grid fixes, hold for the rows read again. */
	public void setSearchKey(String a0, FieldMap a1) { clearRows(); paged = true; String[] n = a1.getColumnNames(); FieldMap k = new FieldMap(); for (int i = 0; i < Math.min(fixedKeys, n.length); i++) k.put(n[i], a1.get(n[i])); loadKey = k.getColumnNames().length > 0 ? k : null; processRow(a1, true); }
	public void reloadSelection() { reload(); }
	public ArrayList<FieldMap> getSelectedKeys() { return getSelectedRows(); }
	public void reloadData() { reload(); }
	public void addHiddenKey(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addUpdatableColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addCheckColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void applyFields(FieldMap a0) { reload(); }
	public void addIntegerColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void initialize() { reload(); }
	public boolean isLoaded() { return Boolean.TRUE.equals(options.get("isLoaded")); }
	/** Reads the rows whose fixed leading key columns hold the map's values. */
	public void load(FieldMap a0) { Object[] k = new Object[Math.min(fixedKeys, keys().size())]; for (int i = 0; i < k.length; i++) k[i] = a0.get(keys().get(i)); if (k.length > 0) masterKey = k; reload(); }
	public void setFirstColumn(int a0) { options.put("setFirstColumn", a0 > 0); }
	public void setOnSelectionChanged(ThrowingRunnable a0) { rowListeners.add(a0); }
	public ArrayList<FieldMap> getCurrentValues() { return getSelectedRows(); }
	/** Runs the action when a row is clicked twice. */
	public void setOnDoubleClick(ThrowingRunnable a0)
	{
		grid.addMouseListener(new java.awt.event.MouseAdapter()
		{
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e)
			{
				if (e.getClickCount() == 2 && grid.getSelectedRow() >= 0)
					try
					{
						a0.run();
					}
					catch (Exception ex)
					{
						throw FormSupport.sneaky(ex);
					}
			}
		});
	}
	public ArrayList<FieldMap> getSelectedValues() { return getSelectedRows(); }
	public void selectFirst() { if (!rows.isEmpty()) grid.setRowSelectionInterval(0, 0); }
	public int getRowLimit() { return visibleRows; }
	public void addCharColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void setFilter(Object a0) { filterArgs = a0; }
	/** The values that the rows' columns hold (those of the index of the named column that the grid fixes), read at the next reload. */
	public void setParam(String a0, FieldMap a1) { loadKey = a1; }
	public void addMarkColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	/** The condition that the rows meet besides the others (as setFilter(String)). */
	public void setCondition(Object a0) { filter = (String) a0; }
	/** The values that the rows' columns hold (those given), read at the next reload (as loadKey). */
	public void setFilter(FieldMap a0) { FieldMap k = new FieldMap(); for (String n : a0.getColumnNames()) if (!a0.isNull(n)) k.put(n, a0.get(n)); loadKey = k; }
	public void d(int a0) { options.put("d", a0 > 0); }
	public void addFunctionColumn(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void addFunctionField(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public void addComputedNumeric(String a0, int a1, int a2, Function<? super FieldMap, ?> a3) { column(null, a0, a1, a3); }
	public void setOnSelect(ThrowingRunnable a0) { rowListeners.add(a0); }
	/** Runs the action when Enter is pressed on the list. */
	public void setOnEnter(ThrowingRunnable a0)
	{
		grid.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(javax.swing.KeyStroke.getKeyStroke("ENTER"), "onEnter");
		grid.getActionMap().put("onEnter", new javax.swing.AbstractAction()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				try
				{
					a0.run();
				}
				catch (Exception ex)
				{
					throw FormSupport.sneaky(ex);
				}
			}
		});
	}
	public void verifyLine(FieldMap a0) { reload(); }
	public void verifyLineAlt(FieldMap a0) { reload(); }
	public void recalc() { reload(); }
	public boolean canCancel() { return Boolean.TRUE.equals(options.get("canCancel")); }
	/** Drops the edit under way in the current cell; the rows stay. */
	public void discard() { if (grid.isEditing()) grid.getCellEditor().cancelCellEditing(); }
	public void addKeyTextColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void onSelect(ThrowingRunnable a0) { rowListeners.add(a0); }
	public void setWhere(Object a0) { filterArgs = a0; }
	public void setFromKey(Object a0) { startKey = (FieldMap) a0; }
	public void setFromKey(FieldMap a0) { startKey = (FieldMap) a0; }
	public void setToKey(Object a0) { endKey = (FieldMap) a0; }
	public void setToKey(FieldMap a0) { endKey = (FieldMap) a0; }
	public void setOrderKey(FieldMap a0) { reload(); }
	/** Loads the rows; whether any was found. */
	public boolean loadRows() { reload(); return !rows.isEmpty(); }
	/** Shows the rows read: the list, in the tab it lies in. */
	public void showRows() { focusTable(); }
	public boolean isCurrent(Object a0) { return a0 == getSelectedRow(); }
	public void addLabeled(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addComputedNumber(String a0, int a1, Function<? super FieldMap, ?> a2) { column(null, a0, a1, a2); }
	public boolean cancelEdit() { return Boolean.TRUE.equals(options.get("cancelEdit")); }
	public int getVisibleRowCount() { return rows.size(); }
	public void activateCurrentCell() { focusTable(); }
	public void addAmountColumn(String a0, String a1, int a2, boolean a3, boolean a4) { column(a0, a1, a2, null); }
	public void setFieldListener(String a0, ThrowingRunnable a1) { rowListeners.add(a1); }
	public void commitCurrentEdit() { if (grid.isEditing()) grid.getCellEditor().stopCellEditing(); }
	public void prepareMove() { nextRow(); }
	public void commitEdit() { if (grid.isEditing()) grid.getCellEditor().stopCellEditing(); }
	public void addDecimalColumn(String a0, String a1, int a2, int a3, boolean a4, boolean a5) { column(a0, a1, a2, null); }
	public void updateSelection() { reload(); }
	public void openEditor() { focusTable(); }
	public void scrollToCurrent() { focusTable(); }
	public void addColumn(String a0, String a1, int a2, boolean a3, boolean a4) { column(a0, a1, a2, null); }
	public int rowHeight() { return grid.getRowHeight(); }
	public void addWhere(String a0) { conditions.add(a0); }
	public void addFunctionName(String a0) { field(a0); }
	public void setWhereParameters(Object a0) { filterArgs = a0; }
	public void setKeyFilter(FieldMap a0) { filterArgs = a0; }
	public void layoutCells() { reload(); }
	public void reloadRows() { reload(); }
	public void addSelectionListener(ThrowingRunnable a0) { rowListeners.add(a0); }
	public void setFrom(FieldMap a0) { startKey = (FieldMap) a0; }
	public void setTo(FieldMap a0) { endKey = (FieldMap) a0; }
	public void completeColumns() { reload(); }
	public void stopEditing() { if (grid.isEditing()) grid.getCellEditor().stopCellEditing(); }
	public void addInlineColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addSearchField(String a0) { field(a0); }
	public void setFocusColumn(int a0) { options.put("setFocusColumn", a0 > 0); }
	public void endColumns() { reload(); }
	public void onRowChange(ThrowingRunnable a0) { rowListeners.add(a0); }
	public void setFilterCall(String a0) { conditions.add(a0); }
	public void setFilterName(String a0) { conditions.add(a0); }
	public void setFilterArgs(Object a0) { filterArgs = a0; }
	public void setKeyMap(FieldMap a0) { reload(); }
	public void addEditableColumn(String a0, String a1, int a2, boolean a3, boolean a4) { column(a0, a1, a2, null); }
	public void onColumnChange(String a0, ThrowingRunnable a1) { rowListeners.add(a1); }
	/** Reads the rows from the key on; its first columns, as many as the grid fixes, are held equal (an empty one empty). */
	/** Reads the rows whose leading columns (as many as the grid fixes) hold the key's values; the rest of the key (a row of the list, joined names too) is where the list stands: that row is selected. */
	public void reloadAt(FieldMap a0, boolean a1) { String[] n = a0.getColumnNames(); FieldMap k = new FieldMap(); for (int i = 0; i < Math.min(fixedKeys, n.length); i++) k.put(n[i], a0.get(n[i])); if (k.getColumnNames().length > 0) loadKey = k; reload();
		for (FieldMap r : rows) if (keys().stream().allMatch(c -> java.util.Objects.equals(r.get(c), a0.get(c)))) { grid.setRowSelectionInterval(rows.indexOf(r), rows.indexOf(r)); break; } }
	public void focusRows() { focusTable(); }
	public int getRowCount() { return rows.size(); }
	/** The value of a cell: its row counted from 0, its column from 1, as the callers count them. */
	public Object getCell(int a0, int a1) { return model.getValueAt(a0, a1 - 1); }
	public Object getColumnValue(int a0, String a1) { return rows.get(a0).get(a1); }
	public void addDecimalColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void setRowInitializer(Function<? super FieldMap, ?> a0) { rowFilter = a0; }
	public void setRows(java.util.List<?> a0) { rows.clear(); for (Object r : a0) rows.add((FieldMap) r); model.fireTableDataChanged(); }
	public List<ThrowingRunnable> getEvents() { return rowListeners; }
	public void finishEditing() { reload(); }
	public void setEditorSetup(Function<? super FieldMap, ?> a0) { rowFilter = a0; }
	public int rowCount() { return rows.size(); }
	public void setChangeAction(ThrowingRunnable a0) { rowListeners.add(a0); }
	public void bindLookup(String a0, FieldMap a1, String a2, String a3, boolean a4) { options.put("bindLookup", true); }
	public void setRowLookup(Function<? super FieldMap, ?> a0) { rowFilter = a0; }
	public void setVisibleRowCount(int a0) { visibleRows = a0; }
	public void finishColumns() { reload(); }
	public void addColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public ParamSet getSelected() { return getSelectedRow(); }
	public void addStringColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void sortableColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public boolean isAccepted() { return wasAccepted(); }
	public boolean isConfirmed() { return wasAccepted(); }
	public void search(String a0, FieldMap a1, boolean a2) { options.put("search", true); }
	public boolean wasAccepted() { return Boolean.TRUE.equals(options.get("wasAccepted")); }
	public void open(String a0, FieldMap a1, boolean a2) { search(a0, a1, a2); }
	public void addNumberColumn(String a0, String a1, int a2, int a3) { column(a0, a1, a2, null); }
	public void addExtraColumn(String a0) { field(a0); }
	public void addNameColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addSearchColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void addKeyField(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void lookup(String a0, FieldMap a1, boolean a2) { search(a0, a1, a2); }
	public void load(String a0, FieldMap a1, boolean a2) { options.put("load", true); }
	public boolean hasResult() { return Boolean.TRUE.equals(options.get("hasResult")); }
	public ParamSet getResult() { return getSelectedRow(); }
	public boolean isSelected() { return wasAccepted(); }
	public void addSortableDate(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addPlainColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void addCondition(String a0, Function<? super FieldMap, ?> a1) { column(null, a0, 10, a1); }
	public void addShortColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	/** Shows in a modal list to pick from (as search) the rows whose key columns, up to the named one, hold the map's values, placed at the row of the map's key. */
	public void showFiltered(String a0, FieldMap a1, boolean a2)
	{
		List<String> k = keys();
		FieldMap f = new FieldMap();
		for (String c : k.subList(0, k.indexOf(a0) + 1))
			f.put(c, a1.get(c));
		placeKey = a1;
		search("", f, a2);
	}

	/** The key values that the next search places the list at (showFiltered), in place of its column's value. */
	FieldMap placeKey;
	public void sortableCharColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void sortableDateColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void textColumn(String a0, String a1, int a2) { column(a0, a1, a2, null); }
	public void decimalColumn(String a0, String a1, int a2, int a3) { column(a0, a1, a2, null); }
	public void hiddenColumn(String a0) { field(a0); }
	public void filter(String a0) { conditions.add(a0); }
	public void addColumn(String a0, String a1, int a2, int a3) { column(a0, a1, a2, null); }
	/** A source of the rows' FROM list besides the table (a procedure: "STOCK_ARTSERIE (ARTICULO,SERIE,A.UNICAJA) S"), as addFrom. */
	public void setSource(String a0) { addFrom(a0); }
	public void addColumn(String a0, Function<? super FieldMap, ?> a1) { column(null, a0, 10, a1); }
	public void addComputedColumn(String a0, Function<? super FieldMap, ?> a1) { column(null, a0, 10, a1); }
	public void addDateKey(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void select(String a0, FieldMap a1, boolean a2) { search(a0, a1, a2); }
	/** A join, required (a3) or not: a required one leaves out the rows without a row of the table (the contacts that are no transport agency). */
	public void addJoin(String a0, String a1, String a2, boolean a3) { join(a0, a1, a2, a3); }
	public void addOrderedColumn(String a0, String a1, String a2) { column(a0, a1, 10, null); }
	public void addOrderedColumn(String a0, String a1, int a2, String a3) { column(a0, a1, a2, null); }
	public void setup(String a0, FieldMap a1, boolean a2) { search(a0, a1, a2); }
	public ParamSet currentRecord() { return getSelectedRow(); }
	public void addRowFilter(String a0, Function<? super FieldMap, ?> a1) { column(null, a0, 10, a1); }
	public void addLabel(String a0, String a1) { column(a0, a1, 10, null); }
	public void applyRecord(String a0, FieldMap a1, boolean a2) { options.put("applyRecord", true); }
}
