package app.sales;

import java.util.ArrayList;
import java.util.List;

import lib.util.ThrowingRunnable;
import lib.util.XArray;

/**
 * The editable grid of the cost and price updates ({@link BrowsePanel}): the rows of a table in
 * key order, a window of them at a time, whose edited cells are written back to the table
 * (updateRecord). The callers build it under the names below, each one a BrowsePanel member.
 * The first keyCount key fields are fixed by the filter (the article, the family).
 */
public class FormGrid extends BrowsePanel
{
	/** The names of the fields and columns in the order they were added (null for a computed one). */
	final List<String> added = new ArrayList<>();
	XArray whereArgs, fixedKey;

	public FormGrid(int visibleRows, java.sql.Connection connection, String table, String keyNames, int keyCount)
	{
		super(visibleRows, connection, table, keyNames, keyCount);
	}

	/** Writes an edited row back: the changed columns of the table, by the row's key. */
	protected void updateRecord(FieldMap row, ArrayList columns)
	{
		super.updateRow(row, columns);
	}

	@Override
	protected void updateRow(FieldMap current, ArrayList fields)
	{
		updateRecord(current, fields);
	}

	// ---- columns

	/** A field read with each row and not shown. */
	public void addField(String field) { added.add(field); addKeyField(field); }
	public void addHiddenColumn(String field) { addField(field); }
	public void addHiddenField(String field) { addField(field); }
	public void addSearchField(String field) { addField(field); }

	/** A text column, shown only. */
	public void addColumn(String field, String label, int width) { added.add(field); addCheckColumn(field, label, width); }
	@Override
	public void addTextColumn(String field, String label, int width) { addColumn(field, label, width); }
	public void addKeyColumn(String field, String label, int width) { addColumn(field, label, width); }
	public void addJoinedColumn(String field, String label, int width) { addColumn(field, label, width); }
	public void addInlineColumn(String field, String label, int width) { addColumn(field, label, width); }

	/** A number column (a code), shown only. */
	public void addLookupColumn(String field, String label, int width) { added.add(field); super.addTextColumn(field, label, width); }

	@Override
	public void addColumn(String field, String label) { added.add(field); super.addColumn(field, label); }

	@Override
	public void addComputedColumn(String label, int width, java.util.function.Function formatter) { added.add(null); super.addComputedColumn(label, width, formatter); }

	/** An amount (a price, a cost): that many integer digits and four decimals, as the price fields; with focus, the column the user edits. */
	public void addColumn(String field, String label, int width, boolean editable, boolean focus) { added.add(field); addLookupColumn(field, label, width + 4, 4, editable, focus); }
	public void addEditableColumn(String field, String label, int width, boolean editable, boolean focus) { addColumn(field, label, width, editable, focus); }
	public void addAmountColumn(String field, String label, int width, boolean editable, boolean focus) { addColumn(field, label, width, editable, focus); }
	public void addDecimalColumn(String field, String label, int width, int scale, boolean editable, boolean focus) { added.add(field); addLookupColumn(field, label, width, scale, editable, focus); }

	public void addJoin(String columns, String keyColumns, String table) { addOuterJoin(columns, keyColumns, table); }

	/** The column where input starts, counted over the fields and columns in the order they were added. */
	public void setFocusColumn(int column)
	{
		String field = added.get(column);
		for (int i = 0; i < fields.size(); i++)
			if (((RowSpec) fields.get(i)).fieldName.equals(field))
				selectedColumn = i;
	}

	public void setFixedColumns(int column) { setFocusColumn(column); }
	public void completeColumns() { initialize(); }
	public void finishColumns() { initialize(); }
	public void endColumns() { initialize(); }

	// ---- what the rows are

	/** A condition of the rows, added to the others. */
	public void setFilter(String condition) { whereClause = whereClause == null ? condition : whereClause + " AND " + condition; }
	public void setWhere(String condition) { setFilter(condition); }
	public void addWhere(String condition) { setFilter(condition); }
	public void setFilterCall(String condition) { setFilter(condition); }

	/** The function that the condition calls: the condition names it already. */
	public void setFilterName(String function) { }
	public void addFunctionName(String function) { }

	/** The values of the condition's parameters. */
	public void setFilterArgs(XArray args) { whereArgs = args; filterValues(); }
	public void setWhereParameters(XArray args) { setFilterArgs(args); }

	/** The fixed key fields' values, taken by name from the map. */
	public void setFilter(FieldMap key)
	{
		fixedKey = new XArray();
		for (int i = 0; i < keyStart; i++)
			fixedKey.add(key.get(keyFields[i]));
		filterValues();
	}

	public void setKeyMap(FieldMap key) { setFilter(key); }
	public void setKeyFilter(FieldMap key) { setFilter(key); }

	void filterValues()
	{
		// The fixed key fields' values first, then the condition's.
		XArray values = new XArray();
		if (fixedKey != null)
			values.addAll(fixedKey);
		if (whereArgs != null)
			values.addAll(whereArgs);
		setFilterValues(values);
	}

	public void setStartKey(FieldMap key) { setAnchorRow(key); }
	public void setFrom(FieldMap key) { setAnchorRow(key); }
	public void setEndKey(FieldMap key) { setEndRow(key); }
	public void setTo(FieldMap key) { setEndRow(key); }

	public void load() { reload(); }
	public void refresh() { reload(); }
	public void reloadRows() { reload(); }

	/** Loads the rows; whether any was found. */
	public boolean loadRows()
	{
		reload();
		return hasRows();
	}

	public FieldMap getSelectedRow() { return getCurrentRow(); }

	// ---- listeners

	/** Runs as the selected row changes. */
	public void onRowChange(ThrowingRunnable action)
	{
		addLoadListener(() -> {
			try
			{
				action.run();
			}
			catch (Exception e)
			{
				showError(e);
			}
		});
	}

	public void addSelectionListener(ThrowingRunnable action) { onRowChange(action); }
	public void setRowListener(ThrowingRunnable action) { onRowChange(action); }

	/** Runs as the value of that field is changed in a row. */
	public void setFieldListener(String field, ThrowingRunnable action) { addFieldAction(field, action); }
	public void onColumnChange(String field, ThrowingRunnable action) { addFieldAction(field, action); }
}
