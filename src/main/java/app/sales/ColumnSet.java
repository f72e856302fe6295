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

	public ColumnSet(int visibleRows, Connection connection, String table, String keyNames, int fixedKeys, boolean flag)
	{
		super(new BorderLayout());
		this.visibleRows = visibleRows;
		this.connection = connection;
		this.table = table;
		this.keyNames = keyNames;
		this.fixedKeys = fixedKeys;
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

	public ColumnSet(int visibleRows, Connection connection, String table, String keyNames, int fixedKeys)
	{
		this(visibleRows, connection, table, keyNames, fixedKeys, false);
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
							row.put(i <= names.size() ? names.get(i - 1) : md.getColumnName(i).toUpperCase(), rs.getObject(i));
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
	public void setLookup(String columns, String keyColumns, FormDescriptor list, Object... args) { addLookup(columns, keyColumns, list, args); }
	public void addFilter(String columns, String keyColumns, FormDescriptor list, Object... args) { addLookup(columns, keyColumns, list, args); }
	public void addLink(String columns, String keyColumns, FormDescriptor list, Object... args) { addLookup(columns, keyColumns, list, args); }
	public void lookup(String columns, String keyColumns, FormDescriptor list, Object... args) { addLookup(columns, keyColumns, list, args); }
	public void addCondition(String columns, String keyColumns, FormDescriptor list, Object... args) { addLookup(columns, keyColumns, list, args); }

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

	public void addField(String name) { field(name); }
	public void addJoin(String columns, String keyColumns, String tableAlias) { join(columns, keyColumns, tableAlias); }
	public void addHiddenColumn(String name) { field(name); }
	public void addTextColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addDecimalColumn(String field, String title, int width, int decimals) { column(field, title, width, null); }
	public void addHidden(String name) { field(name); }
	public void addNumberColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addDateColumn(String field, String title) { column(field, title, 10, null); }
	public void addHiddenField(String name) { field(name); }
	/** The row the fields show, else the selected one. */
	int currentIndex() { return currentRow >= 0 && currentRow < rows.size() ? currentRow : grid.getSelectedRow(); }
	/** The current row (tellRow), else the selected one; null when it is gone. */
	public ParamSet getCurrentRow() { int r = currentIndex(); return r < 0 || r >= rows.size() ? null : (ParamSet) rows.get(r); }
	public void addTextColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	/** Puts the focus on the list, showing the tab it lies in. */
	public void focusTable() { FormUtils.focusInTab(grid); }
	public void addColumn(String field, String title, int width) { column(field, title, width, null); }
	public void setVisibleRows(int count) { visibleRows = count; }
	public void addDateColumn(String field, String title, String order) { column(field, title, 10, null); }
	public void addText(String field, String title, int width) { column(field, title, width, null); }
	public void clear() { clearRows(); }
	/** The condition that the rows meet besides the others, in place of the one set before; null for none. */
	public void setFilter(String condition) { filter = condition; }
	/** The columns are done: the rows are read as load() reads them. */
	public void build() { load(); }
	public void addKeyColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addNumberColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addDate(String field, String title) { column(field, title, 10, null); }
	public void addNumber(String field, String title, int width) { column(field, title, width, null); }
	public void addNumber(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addComputedColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void includeField(String name) { field(name); }
	public boolean isGridFocused() { return grid.isFocusOwner(); }
	public void addCodeColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addSortableNumberColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addSortedNumberColumn(String field, String title, int width, String order) { column(field, title, width, null); orders.put(field, order); }
	public void addSortableNumber(String field, String title, int width, String order) { column(field, title, width, null); }
	public void setFrozenColumns(int frozenColumns) { options.put("setFrozenColumns", frozenColumns > 0); }
	public void addSortableTextColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addWideColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addNumericColumn(String field, String title, int width, int decimals) { column(field, title, width, null); }
	public void addComputedDecimalColumn(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void refresh() { reload(); }
	public void activate() { focusTable(); }
	/** A join of the rows' columns to the key columns of "TABLE ALIAS" (as join); else a column, the third argument its order ("ANYO DESC,NUMERO DESC"). */
	public void addJoinOrColumn(String columns, String keyColumns, String tableAlias) { if (tableAlias.trim().matches("\\w+\\s+\\w+") && !tableAlias.trim().matches("(?i).*\\s(ASC|DESC)")) join(columns, keyColumns, tableAlias); else column(columns, keyColumns, 10, null); }
	public void addColumn(String name) { field(name); }
	public void addDateSorted(String field, String title, String order) { column(field, title, 10, null); }
	/** A column of a table joined before (ALIAS.COLUMN), read with each row; any other text is join SQL. */
	public void addJoin(String sql) { if (sql.trim().matches("[A-Za-z_#][A-Za-z0-9_#]*\\.[A-Za-z0-9_#]+")) field(sql.trim()); else joins.add(" " + sql); }
	public void addSelect(String sql) { selects.add(sql); }
	public boolean hasLines() { return !rows.isEmpty(); }
	public void addSortedCodeColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	/** Reads the rows whose columns hold the values of the map (the columns of the index named). */
	public void load(String index, FieldMap values) { loadKey = values; reload(); }
	public void addSortableText(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addDecimal(String field, String title, int width, int decimals) { column(field, title, width, null); }
	public void addCode(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addCodeColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addJoinedColumn(String field, String title, int width) { column(field, title, width, null); }
	/** Reads the rows; a grid whose leading key columns are fixed reads none until load(FieldMap) gives them, or with a sorted column those whose fixed columns of its order are empty. */
	public void load() { if (fixedKeys == 0 || masterKey != null || loadKey != null) reload(); else if (order != null) { emptyKey = true; reload(); } else clearRows(); }
	public void addSortedColumn(String field, String title, int width, String sortOrder) { column(field, title, width, null); if (order == null) order = sortOrder; }
	public void addNumberKey(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addJoinedTable(String columns, String keyColumns, String tableAlias) { join(columns, keyColumns, tableAlias); }
	public void addComputedTextColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void setRowListener(ThrowingRunnable action) { rowListeners.add(action); }
	public ArrayList<FieldMap> getCheckedRows() { return getSelectedRows(); }
	public void addSortableColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public boolean isSelecting() { return isInListMode(); }
	/** Whether the user works on the list of rows (the grid took the focus last), not on the fields of one. */
	public boolean isInListMode() { return listMode; }
	public void setFixedColumns(int fixedColumns) { options.put("setFixedColumns", fixedColumns > 0); }
	public void addSortedDateColumn(String field, String title, String order) { column(field, title, 10, null); }
	public void addWideColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addFrom(String source) { joins.add(", " + source); }
	public void refreshRows() { reload(); }
	public void addNumericColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addTextKey(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addSortedColumn(String field, String title, String order) { column(field, title, 10, null); }
	/** Shows the row as the table now holds it, among the rows of its fixed key. */
	public void applyRow(FieldMap row) { load(row); }
	public void clearSelection() { grid.clearSelection(); }
	public void addComputedField(String title, Function<? super FieldMap, ?> value) { column(null, title, 10, value); }
	public void addColumn(String field, String title) { column(field, title, 10, null); }
	public void resetSelection() { grid.clearSelection(); }
	public boolean isTableFocused() { return grid.isFocusOwner(); }
	public void setChecked(boolean checked) { options.put("setChecked", checked); }
	public void addDecimal(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addNumericKeyColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addTextKeyColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addComputed(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void setEditable(boolean editable) { options.put("setEditable", editable); }
	public void initColumns() { reload(); }
	public boolean isSelectionMode() { return isInListMode(); }
	/** Shows the rows as read, none selected: the values that the grid keeps per row ("#", a line's fraction to split) are dropped. */
	public void resetView() { for (FieldMap r : rows) for (String f : fields) if (f.startsWith("#")) r.put(f, (Object) null); model.fireTableDataChanged(); }
	public void setMultiSelect(boolean multiSelect) { options.put("setMultiSelect", multiSelect); }
	public void addIntKeyColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void release() { clearRows(); }
	public void addFunctionColumn(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	/** The line editor goes on with the current row (true: marked, as moveNext marks the row it moves on to) or leaves it untaken (false: it leaves the marks, its hooks told, and stays the current one). */
	public void setEditing(boolean editing) { if (editing) enterRow(currentIndex()); else dropRow(currentIndex()); }
	/** The line editor moves on to the next row, marked (PurchaseReceipt.accept: it counts in the total, and is received with the units given), the rows marked before kept, as moveToNextRow. */
	public void moveNext() { enterRow(currentIndex() + 1); }
	/** Shows the list of rows to choose from (list mode), leaving the row being edited. */
	public void showList() { listMode = true; focusList(); }
	public void addLabelColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addCondition(String condition) { conditions.add(condition); }
	public boolean hasTableFocus() { return grid.isFocusOwner(); }
	public void focusNextRow() { focusTable(); }
	/** The condition that the rows meet besides the others, in place of the one set before; null for none (as setFilter). */
	public void setWhere(String condition) { filter = condition; }
	/** As setEditing: the current row marked for the line editor (ServeOrderFrame.serveLines, line by line), or left untaken (ServeOrderFrame.save, no units). */
	public void setRowSelected(boolean rowSelected) { setEditing(rowSelected); }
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
	public void addComputedColumn(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addTextColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addComputedCharColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public int getSelectedCount() { return grid.getSelectedRowCount(); }
	public void addCheckColumn(String field, String title) { column(field, title, 10, null); }
	public void addSortableCodeColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addFieldColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addIntColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void setLowerBound(FieldMap key) { startKey = key; }
	public void setUpperBound(FieldMap key) { endKey = key; }
	public void addLookupField(String columns, String keyColumns, String tableAlias) { join(columns, keyColumns, tableAlias); }
	public void reset() { grid.clearSelection(); }
	public void addLinkedColumn(String field, String title, int width) { column(field, title, width, null); }
	public void select(FieldMap key) { reload(); }
	public void onSelectionChanged(ThrowingRunnable action) { rowListeners.add(action); }
	public void setPrimaryKey(String names) { keyNames = names; }
	public void hideColumn(String name) { columns.removeIf(c -> name.equals(c.field)); model.fireTableStructureChanged(); }
	public void addAmount(String field, String title, int width) { column(field, title, width, null); }
	public void addLookupColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addComputedNumberColumn(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void finishSetup() { reload(); }
	/** A column, bare or ALIAS.COLUMN, that the computed columns and the lookups read: read with each row, not a condition; any other text is a condition the rows meet. */
	public void addFilter(String sql) { if (sql.trim().matches("[A-Za-z_#][A-Za-z0-9_#]*(\\.[A-Za-z0-9_#]+)?")) field(sql.trim()); else conditions.add(sql); }
	public void setEditMode(boolean editMode) { options.put("setEditMode", editMode); }
	public boolean isChecked(FieldMap row) { return row == getSelectedRow(); }
	public void unload() { clearRows(); }
	public void addComputedText(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addDate(String field, String title, String order) { column(field, title, 10, null); }
	public void addDateKeyColumn(String field, String title, String order) { column(field, title, 10, null); }
	/** A procedure of the rows' FROM list, "NAME (COLUMN,...)", as addFrom; setAlias names it. */
	public void setProcedure(String procedure) { addFrom(procedure); }
	/** The alias of the procedure that setProcedure put in the FROM list. */
	public void setAlias(String procedure, String alias) { joins.replaceAll(j -> j.startsWith(", " + procedure + " ") ? j + " " + alias : j); }
	/** Reads the rows whose leading columns of the named column's order, as many as the grid fixes, hold the map's values. */
	public void queryByKey(String column, FieldMap values) { String[] o = orders.getOrDefault(column, column).split(","); FieldMap k = new FieldMap(); for (int i = 0; i < fixedKeys && i < o.length; i++) k.put(o[i].trim(), values.get(o[i].trim())); load("", k); }
	/** The order that a sorted column gives the rows (its columns, comma separated). */
	final java.util.Map<String, String> orders = new java.util.HashMap<>();
	public void addSortedTextColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addEditorColumn(String field, String title, javax.swing.JComponent editor, String order) { column(field, title, 10, null); }
	public void addComputedNumberColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void setRowMarked(boolean rowMarked) { options.put("setRowMarked", rowMarked); }
	/** Shows again the current row as the caller changed it (a line's fraction to split), marked: selected if it was not, its hooks not told. */
	public void refreshRow() { int r = currentIndex(); if (r >= 0 && !grid.isRowSelected(r) && selected.add(rows.get(r))) grid.addRowSelectionInterval(r, r); reload(); }
	/** The next row becomes the current one; the rows marked (selected) stay so. */
	public void leaveRow() { if (currentRow + 1 < rows.size()) tellRow(currentRow + 1); }
	public void addSortColumn(String field, String title, String order) { column(field, title, 10, null); }
	public void addComputedDecimal(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void setChangeListener(ThrowingRunnable action) { rowListeners.add(action); }
	/** Reads the rows whose columns hold the map's values (as load(String, FieldMap)). */
	public void loadWhere(FieldMap values) { load("", values); }
	/** Ends the edit in progress; false when the edited value is not accepted. */
	public boolean validateRows() { return !grid.isEditing() || grid.getCellEditor().stopCellEditing(); }
	public void addStringKeyColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addIntColumn(String field, String title, int width) { column(field, title, width, null); }
	public void stopLoading() { clearRows(); }
	public int selectionCount() { return grid.getSelectedRowCount(); }
	public ArrayList<FieldMap> getSelection() { return getSelectedRows(); }
	public void addKeyColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addFunctionColumn(String title, Function<? super FieldMap, ?> value) { column(null, title, 10, value); }
	public void setFrozenCount(int frozenCount) { options.put("setFrozenCount", frozenCount > 0); }
	public void addSorted(String field, String title, String order) { column(field, title, 10, null); }
	public void addLookupColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addComputedLongText(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addDecimal(String field, String title, int width) { column(field, title, width, null); }
	public void setInsertable(boolean insertable) { options.put("setInsertable", insertable); }
	public boolean isCurrentRow(Object row) { return row == getSelectedRow(); }
	public void setSelectionListener(ThrowingRunnable action) { rowListeners.add(action); }
	/** Shows again the values of the current row, as the line editor gave them (PurchaseReceipt.accept): it stays marked. */
	public void updateRow() { updateCurrentRow(); }
	public boolean isModified() { return Boolean.TRUE.equals(options.get("isModified")); }
	public void restoreSelection() { reload(); }
	public void addComputed(String title, Function<? super FieldMap, ?> value) { column(null, title, 10, value); }
	public void addSimpleColumn(String field, String title) { column(field, title, 10, null); }
	/** A join SQL; a row procedure, "NAME (COLUMN,...) ALIAS", gives each row read its columns under the alias (see callJoins). */
	public void addJoinTable(String sql)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\w+)\\s*\\(([^)]*)\\)\\s*(\\w+)\\s*").matcher(sql);
		if (m.matches() && data.jdbc.XDriver.getProcedure(m.group(1)) != null)
			procedureJoins.add(new String[] { m.group(1), m.group(2), m.group(3) });
		else
			joins.add(" " + sql);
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
	public void setRowChangeAction(ThrowingRunnable action) { rowListeners.add(action); }
	public void setCurrentChecked(boolean currentChecked) { options.put("setCurrentChecked", currentChecked); }
	public void focusFirstRow() { focusTable(); }
	public void uncheckAll() { clearRows(); }
	public void addComputedFlag(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addKeyColumn(String field, String title, String order) { column(field, title, 10, null); }
	public void addTimeColumn(String field, String title) { column(field, title, 10, null); }
	/** The columns are done: the rows are read as load() reads them. */
	public void complete() { load(); }
	/** Reads the rows whose columns hold the map's values (those given). */
	public void loadKey(FieldMap key) { FieldMap k = new FieldMap(); for (String n : key.getColumnNames()) if (!key.isNull(n)) k.put(n, key.get(n)); load("", k); }
	public void setInsertAllowed(boolean insertAllowed) { options.put("setInsertAllowed", insertAllowed); }
	public void addIndexedColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	/** Shows the current row again with the values it holds (ServeOrderFrame.save: the units and price given to the line), which keep it marked; the rows are not read again. */
	public void updateCurrentRow() { int r = currentIndex(); entered = null; if (r >= 0) model.fireTableRowsUpdated(r, r); }
	public void restoreFocus() { reload(); }
	public void addAmountColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addColumnWithOrder(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addAutoTextColumn(String field, String title) { column(field, title, 10, null); }
	public void addFlagColumn(String field, String title) { column(field, title, 10, null); }
	public void addLongText(String field, String title, int width) { column(field, title, width, null); }
	public ArrayList<FieldMap> getSelectedRecords() { return getSelectedRows(); }
	public void addLookupJoin(String columns, String keyColumns, String tableAlias) { join(columns, keyColumns, tableAlias); }
	public void addSortedColumn(String field, String title) { column(field, title, 10, null); }
	/** Ends the edit under way; the grid's cells are read only, so nothing else is pending and it succeeds. */
	public boolean saveChanges() { stopEditing(); return true; }
	public ParamSet getSelectedRecord() { return getSelectedRow(); }
	public void addNameColumn(String field, String title, int width) { column(field, title, width, null); }
	/**
	 * Reads the rows from the key on, in the order of its columns; exact, only those whose leading
	 * columns (as many as the grid fixes) hold the key's values, where it gives them.
	 */
	public void reload(FieldMap key, boolean exact)
	{
		String[] n = key.getColumnNames();
		FieldMap k = new FieldMap();
		for (int i = 0; exact && i < Math.min(fixedKeys, n.length); i++)
			if (!key.isNull(n[i]))
				k.put(n[i], key.get(n[i]));
		loadKey = k.getColumnNames().length > 0 ? k : null;
		keyOrder = String.join(",", n);
		startKey = key;
		reload();
	}

	/** The order of the key of the last reload(key, exact). */
	String keyOrder;
	public int getTotalCount() { return rows.size(); }
	public ArrayList<FieldMap> getTargetRows() { return getSelectedRows(); }
	public void addFieldColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addSortableDateColumn(String field, String title, String order) { column(field, title, 10, null); }
	public boolean cancelLoad() { return Boolean.TRUE.equals(options.get("cancelLoad")); }
	public void a(int a0) { options.put("a", a0 > 0); }
	public void addCodeKey(String field, String title, String order) { column(field, title, 10, null); }
	public void addFlagColumn(String title, Function<? super FieldMap, ?> value) { column(null, title, 10, value); }
	public void add(String field, String title, int width, String order) { column(field, title, width, null); }
	public void add(String field, String title, int width, int decimals) { column(field, title, width, null); }
	public void add(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addText(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addCheck(String field, String title) { column(field, title, 10, null); }
	public void addComputedNumber(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addTextColumn(String field, String title) { column(field, title, 10, null); }
	public void addDisplayColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addColumn(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public String getFilter() { List<String> l = new ArrayList<>(conditions); if (filter != null) l.add(filter); return l.isEmpty() ? null : String.join(" AND ", l); }
	/** Adds a row after the others, or before them when not ascending. */
	public void addRow(FieldMap row, boolean ascending) { rows.add(ascending ? rows.size() : 0, row); model.fireTableDataChanged(); }
	/** Shows the rows from the key on, as processRow loads them; its leading columns, as many as the grid fixes, hold for the rows read again. */
	public void setSearchKey(String column, FieldMap key) { clearRows(); paged = true; String[] n = key.getColumnNames(); FieldMap k = new FieldMap(); for (int i = 0; i < Math.min(fixedKeys, n.length); i++) k.put(n[i], key.get(n[i])); loadKey = k.getColumnNames().length > 0 ? k : null; processRow(key, true); }
	public void reloadSelection() { reload(); }
	public ArrayList<FieldMap> getSelectedKeys() { return getSelectedRows(); }
	public void reloadData() { reload(); }
	public void addHiddenKey(String field, String title, String order) { column(field, title, 10, null); }
	public void addUpdatableColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addCheckColumn(String field, String title, String order) { column(field, title, 10, null); }
	public void applyFields(FieldMap fields) { reload(); }
	public void addIntegerColumn(String field, String title, int width) { column(field, title, width, null); }
	public void initialize() { reload(); }
	public boolean isLoaded() { return Boolean.TRUE.equals(options.get("isLoaded")); }
	/** Reads the rows whose fixed leading key columns hold the map's values. */
	public void load(FieldMap key) { Object[] k = new Object[Math.min(fixedKeys, keys().size())]; for (int i = 0; i < k.length; i++) k[i] = key.get(keys().get(i)); if (k.length > 0) masterKey = k; reload(); }
	public void setFirstColumn(int firstColumn) { options.put("setFirstColumn", firstColumn > 0); }
	public void setOnSelectionChanged(ThrowingRunnable action) { rowListeners.add(action); }
	public ArrayList<FieldMap> getCurrentValues() { return getSelectedRows(); }
	/** Runs the action when a row is clicked twice. */
	public void setOnDoubleClick(ThrowingRunnable action)
	{
		grid.addMouseListener(new java.awt.event.MouseAdapter()
		{
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e)
			{
				if (e.getClickCount() == 2 && grid.getSelectedRow() >= 0)
					try
					{
						action.run();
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
	public void addCharColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void setFilter(Object args) { filterArgs = args; }
	/** The values that the rows' columns hold (those of the index of the named column that the grid fixes), read at the next reload. */
	public void setParam(String index, FieldMap values) { loadKey = values; }
	public void addMarkColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	/** The condition that the rows meet besides the others (as setFilter(String)). */
	public void setCondition(Object condition) { filter = (String) condition; }
	/** The values that the rows' columns hold (those given), read at the next reload (as loadKey). */
	public void setFilter(FieldMap values) { FieldMap k = new FieldMap(); for (String n : values.getColumnNames()) if (!values.isNull(n)) k.put(n, values.get(n)); loadKey = k; }
	public void d(int a0) { options.put("d", a0 > 0); }
	public void addFunctionColumn(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addFunctionField(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void addComputedNumeric(String title, int width, int decimals, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public void setOnSelect(ThrowingRunnable action) { rowListeners.add(action); }
	/** Runs the action when Enter is pressed on the list. */
	public void setOnEnter(ThrowingRunnable action)
	{
		grid.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(javax.swing.KeyStroke.getKeyStroke("ENTER"), "onEnter");
		grid.getActionMap().put("onEnter", new javax.swing.AbstractAction()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				try
				{
					action.run();
				}
				catch (Exception ex)
				{
					throw FormSupport.sneaky(ex);
				}
			}
		});
	}
	public void verifyLine(FieldMap row) { reload(); }
	public void verifyLineAlt(FieldMap row) { reload(); }
	public void recalc() { reload(); }
	public boolean canCancel() { return Boolean.TRUE.equals(options.get("canCancel")); }
	/** Drops the edit under way in the current cell; the rows stay. */
	public void discard() { if (grid.isEditing()) grid.getCellEditor().cancelCellEditing(); }
	public void addKeyTextColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void onSelect(ThrowingRunnable action) { rowListeners.add(action); }
	public void setWhere(Object args) { filterArgs = args; }
	public void setFromKey(Object key) { startKey = (FieldMap) key; }
	public void setFromKey(FieldMap key) { startKey = key; }
	public void setToKey(Object key) { endKey = (FieldMap) key; }
	public void setToKey(FieldMap key) { endKey = key; }
	public void setOrderKey(FieldMap key) { reload(); }
	/** Loads the rows; whether any was found. */
	public boolean loadRows() { reload(); return !rows.isEmpty(); }
	/** Shows the rows read: the list, in the tab it lies in. */
	public void showRows() { focusTable(); }
	public boolean isCurrent(Object row) { return row == getSelectedRow(); }
	public void addLabeled(String field, String title, int width) { column(field, title, width, null); }
	public void addComputedNumber(String title, int width, Function<? super FieldMap, ?> value) { column(null, title, width, value); }
	public boolean cancelEdit() { return Boolean.TRUE.equals(options.get("cancelEdit")); }
	public int getVisibleRowCount() { return rows.size(); }
	public void activateCurrentCell() { focusTable(); }
	public void addAmountColumn(String field, String title, int width, boolean a3, boolean a4) { column(field, title, width, null); }
	public void setFieldListener(String field, ThrowingRunnable action) { rowListeners.add(action); }
	public void commitCurrentEdit() { if (grid.isEditing()) grid.getCellEditor().stopCellEditing(); }
	public void prepareMove() { nextRow(); }
	public void commitEdit() { if (grid.isEditing()) grid.getCellEditor().stopCellEditing(); }
	public void addDecimalColumn(String field, String title, int width, int decimals, boolean a4, boolean a5) { column(field, title, width, null); }
	public void updateSelection() { reload(); }
	public void openEditor() { focusTable(); }
	public void scrollToCurrent() { focusTable(); }
	public void addColumn(String field, String title, int width, boolean a3, boolean a4) { column(field, title, width, null); }
	public int rowHeight() { return grid.getRowHeight(); }
	public void addWhere(String condition) { conditions.add(condition); }
	public void addFunctionName(String name) { field(name); }
	public void setWhereParameters(Object args) { filterArgs = args; }
	public void setKeyFilter(FieldMap key) { filterArgs = key; }
	public void layoutCells() { reload(); }
	public void reloadRows() { reload(); }
	public void addSelectionListener(ThrowingRunnable action) { rowListeners.add(action); }
	public void setFrom(FieldMap key) { startKey = key; }
	public void setTo(FieldMap key) { endKey = key; }
	public void completeColumns() { reload(); }
	public void stopEditing() { if (grid.isEditing()) grid.getCellEditor().stopCellEditing(); }
	public void addInlineColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addSearchField(String name) { field(name); }
	public void setFocusColumn(int focusColumn) { options.put("setFocusColumn", focusColumn > 0); }
	public void endColumns() { reload(); }
	public void onRowChange(ThrowingRunnable action) { rowListeners.add(action); }
	public void setFilterCall(String condition) { conditions.add(condition); }
	public void setFilterName(String condition) { conditions.add(condition); }
	public void setFilterArgs(Object args) { filterArgs = args; }
	public void setKeyMap(FieldMap key) { reload(); }
	public void addEditableColumn(String field, String title, int width, boolean a3, boolean a4) { column(field, title, width, null); }
	public void onColumnChange(String column, ThrowingRunnable action) { rowListeners.add(action); }
	/** Reads the rows from the key on; its first columns, as many as the grid fixes, are held equal (an empty one empty). */
	/** Reads the rows whose leading columns (as many as the grid fixes) hold the key's values; the rest of the key (a row of the list, joined names too) is where the list stands: that row is selected. */
	public void reloadAt(FieldMap key, boolean a1) { String[] n = key.getColumnNames(); FieldMap k = new FieldMap(); for (int i = 0; i < Math.min(fixedKeys, n.length); i++) k.put(n[i], key.get(n[i])); if (k.getColumnNames().length > 0) loadKey = k; reload();
		for (FieldMap r : rows) if (keys().stream().allMatch(c -> java.util.Objects.equals(r.get(c), key.get(c)))) { grid.setRowSelectionInterval(rows.indexOf(r), rows.indexOf(r)); break; } }
	public void focusRows() { focusTable(); }
	public int getRowCount() { return rows.size(); }
	/** The value of a cell: its row counted from 0, its column from 1, as the callers count them. */
	public Object getCell(int row, int column) { return model.getValueAt(row, column - 1); }
	public Object getColumnValue(int row, String column) { return rows.get(row).get(column); }
	public void addDecimalColumn(String field, String title, int width) { column(field, title, width, null); }
	public void setRowInitializer(Function<? super FieldMap, ?> function) { rowFilter = function; }
	public void setRows(java.util.List<?> list) { rows.clear(); for (Object r : list) rows.add((FieldMap) r); model.fireTableDataChanged(); }
	public List<ThrowingRunnable> getEvents() { return rowListeners; }
	public void finishEditing() { reload(); }
	public void setEditorSetup(Function<? super FieldMap, ?> function) { rowFilter = function; }
	public int rowCount() { return rows.size(); }
	public void setChangeAction(ThrowingRunnable action) { rowListeners.add(action); }
	public void bindLookup(String a0, FieldMap a1, String a2, String a3, boolean a4) { options.put("bindLookup", true); }
	public void setRowLookup(Function<? super FieldMap, ?> function) { rowFilter = function; }
	public void setVisibleRowCount(int count) { visibleRows = count; }
	public void finishColumns() { reload(); }
	public void addColumn(String field, String title, String order) { column(field, title, 10, null); }
	public ParamSet getSelected() { return getSelectedRow(); }
	public void addStringColumn(String field, String title, int width) { column(field, title, width, null); }
	public void sortableColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public boolean isAccepted() { return wasAccepted(); }
	public boolean isConfirmed() { return wasAccepted(); }
	public void search(String column, FieldMap fields, boolean modal) { options.put("search", true); }
	public boolean wasAccepted() { return Boolean.TRUE.equals(options.get("wasAccepted")); }
	public void open(String column, FieldMap fields, boolean modal) { search(column, fields, modal); }
	public void addNumberColumn(String field, String title, int width, int decimals) { column(field, title, width, null); }
	public void addExtraColumn(String name) { field(name); }
	public void addNameColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addSearchColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void addKeyField(String field, String title, int width, String order) { column(field, title, width, null); }
	public void lookup(String column, FieldMap fields, boolean modal) { search(column, fields, modal); }
	public void load(String column, FieldMap fields, boolean modal) { options.put("load", true); }
	public boolean hasResult() { return Boolean.TRUE.equals(options.get("hasResult")); }
	public ParamSet getResult() { return getSelectedRow(); }
	public boolean isSelected() { return wasAccepted(); }
	public void addSortableDate(String field, String title, String order) { column(field, title, 10, null); }
	public void addPlainColumn(String field, String title, int width) { column(field, title, width, null); }
	public void addCondition(String title, Function<? super FieldMap, ?> value) { column(null, title, 10, value); }
	public void addShortColumn(String field, String title, int width) { column(field, title, width, null); }
	/** Shows in a modal list to pick from (as search) the rows whose key columns, up to the named one, hold the map's values, placed at the row of the map's key. */
	public void showFiltered(String column, FieldMap fields, boolean modal)
	{
		List<String> k = keys();
		FieldMap f = new FieldMap();
		for (String c : k.subList(0, k.indexOf(column) + 1))
			f.put(c, fields.get(c));
		placeKey = fields;
		search("", f, modal);
	}

	/** The key values that the next search places the list at (showFiltered), in place of its column's value. */
	FieldMap placeKey;
	public void sortableCharColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void sortableDateColumn(String field, String title, String order) { column(field, title, 10, null); }
	public void textColumn(String field, String title, int width) { column(field, title, width, null); }
	public void decimalColumn(String field, String title, int width, int decimals) { column(field, title, width, null); }
	public void hiddenColumn(String name) { field(name); }
	public void filter(String condition) { conditions.add(condition); }
	public void addColumn(String field, String title, int width, int decimals) { column(field, title, width, null); }
	/** A source of the rows' FROM list besides the table (a procedure: "STOCK_ARTSERIE (ARTICULO,SERIE,A.UNICAJA) S"), as addFrom. */
	public void setSource(String source) { addFrom(source); }
	public void addColumn(String title, Function<? super FieldMap, ?> value) { column(null, title, 10, value); }
	public void addComputedColumn(String title, Function<? super FieldMap, ?> value) { column(null, title, 10, value); }
	public void addDateKey(String field, String title, String order) { column(field, title, 10, null); }
	public void select(String column, FieldMap fields, boolean modal) { search(column, fields, modal); }
	/** A join, required or not: a required one leaves out the rows without a row of the table (the contacts that are no transport agency). */
	public void addJoin(String columns, String keyColumns, String tableAlias, boolean required) { join(columns, keyColumns, tableAlias, required); }
	public void addOrderedColumn(String field, String title, String order) { column(field, title, 10, null); }
	public void addOrderedColumn(String field, String title, int width, String order) { column(field, title, width, null); }
	public void setup(String column, FieldMap fields, boolean modal) { search(column, fields, modal); }
	public ParamSet currentRecord() { return getSelectedRow(); }
	public void addRowFilter(String title, Function<? super FieldMap, ?> value) { column(null, title, 10, value); }
	public void addLabel(String field, String title) { column(field, title, 10, null); }
	public void applyRecord(String column, FieldMap fields, boolean modal) { options.put("applyRecord", true); }
}
