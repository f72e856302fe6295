package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XMap;

import lombok.SneakyThrows;

/**
 * The database side of a form: the handler of a table that the form's procedure (CALL
 * FRM_table ('INSERT'|'UPDATE'|'DELETE', [form,] record)) runs, and that other handlers attach to.
 * It reads the row as the table holds it (the previous row) and the row as it is to be
 * written (the current row), and inserts, updates or deletes by the key, with the values as
 * parameters. Subclasses add their rules by overriding the steps, each of which runs the next
 * by default: prepareInsert, insertLine, insert, doInsert, insertRecord (and the same for update
 * and delete).
 */
public class RecordForm extends ConnectionBase
{
	String table;
	final List<String> keyColumns = new ArrayList<>();
	SQLRowType rowType;
	SQLRow current, previous;
	/** The document's row (getHeader), apart from the line rows: what a line class keeps of its document for the command (a quote's TOTAL). */
	SQLRow header;
	final Map<String, Object> params = new HashMap<>();
	boolean changed;
	Object insertOption;
	XArray arguments;
	String index;
	/** Whether the table was opened in the index's order (setTable with the index), not by its key with the flag (DeliveryNoteLine.lockAllLines). */
	boolean ordered;
	/** How many of the row type's columns are the table's (the others are handed back, not written). */
	int tableColumns;

	// ---- the table

	/** Names the table and its key columns (comma separated); the rows start empty (lockLines, then the row of each line to insert). */
	public void setTable(String table, String keys)
	{
		this.table = table;
		keyColumns.clear();
		for (String k : keys.split(","))
			if (!k.trim().isEmpty())
				keyColumns.add(k.trim());
		rowType = null;
		index = null;
		ordered = false;
		current = previous = header = null;
	}

	/** With the flag, the key is also the index: a new row without its last key column takes the next number. */
	public void setTable(String table, String keys, boolean numbered)
	{
		setTable(table, keys);
		if (numbered)
			index = keys;
	}

	/** Names the table, its key, and the index whose last column a new row without it is numbered by. */
	public void setTable(String table, String keys, String index)
	{
		setTable(table, keys);
		this.index = index;
		ordered = true;
	}

	public void openTable(String table, String keys, boolean numbered) { setTable(table, keys, numbered); }
	public void openTable(String table, String keys, String index) { setTable(table, keys, index); }

	public String getTableName()
	{
		return table;
	}

	public String getKeyColumns()
	{
		return String.join(",", keyColumns);
	}

	/** Shares the connection of the handler it works for. */
	public void attach(ConnectionBase owner)
	{
		copyFrom(owner);
	}

	/** Whether the handler works for another (attached to it), not as the procedure of a form's table. */
	boolean owned;

	@Override
	public void copyFrom(ConnectionBase owner)
	{
		owned = true;
		super.copyFrom(owner);
	}

	/** The row type of the table, read from its columns, with the columns that the handler adds after them. */
	SQLRowType rowType() throws SQLException
	{
		if (rowType == null)
		{
			ensureOpen();
			try (PreparedStatement ps = getConnection().prepareStatement("SELECT * FROM " + table + " WHERE 1=0");
				ResultSet rs = ps.executeQuery())
			{
				SQLRowType t = typeOf(rs.getMetaData());
				tableColumns = t.getColumnCount();
				defineColumns(t);
				defineRowType(t);
				addColumns(t);
				rowType = t;
			}
		}
		return rowType;
	}

	static SQLRowType typeOf(ResultSetMetaData md) throws SQLException
	{
		SQLRowType t = new SQLRowType();
		for (int i = 1; i <= md.getColumnCount(); i++)
			t.add(md.getColumnLabel(i).toUpperCase(), md.getColumnType(i));
		return t;
	}

	void ensureOpen() throws SQLException
	{
		if (table == null)
			open();
	}

	// ---- rows

	/** The row as it is to be written. */
	public SQLRow currentRow() throws SQLException
	{
		if (current == null)
			current = new SQLRow(rowType());
		return current;
	}

	/** The row as the table holds it (before the change). */
	public SQLRow previousRow() throws SQLException
	{
		if (previous == null)
			previous = new SQLRow(rowType());
		return previous;
	}

	/** Reads the row with the given key into both rows; false when there is none. */
	public boolean seek(Object... key) throws SQLException
	{
		ensureOpen();
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
		for (int i = 0; i < keyColumns.size(); i++)
			sql.append(i == 0 ? " WHERE " : " AND ").append(keyColumns.get(i)).append("=?");
		try (PreparedStatement ps = getConnection().prepareStatement(sql.toString()))
		{
			for (int i = 0; i < key.length; i++)
				ps.setObject(i + 1, key[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return false;
				// The rows that callers already hold (a writer's getRow()) take the values read.
				SQLRow read = new SQLRow(rowType(), rs);
				if (previous == null || previous.getType() != read.getType())
					previous = new SQLRow(read.getType());
				if (current == null || current.getType() != read.getType())
					current = new SQLRow(read.getType());
				previous.set(read);
				current.set(read);
				return true;
			}
		}
	}

	Object[] keyOf(SQLRow row)
	{
		Object[] k = new Object[keyColumns.size()];
		for (int i = 0; i < k.length; i++)
			k[i] = row.get(keyColumns.get(i));
		return k;
	}

	// ---- the procedure

	/**
	 * Runs an action of the form's procedure: the action name and the record (column values).
	 * INSERT writes the record; UPDATE reads the row by the record's key and writes it with the
	 * record's values over it; DELETE reads it and deletes it.
	 */
	public void handleAction(XArray arguments) throws SQLException
	{
		// A class that several forms share is told the form after the action, as by its own commands (CLONAR): it opens that form's table.
		if (arguments.size() > 3 && arguments.get(1) instanceof String && arguments.get(2) instanceof String)
		{
			// A class that opens no table (StockAdjustmentBrowser) works on the form's: its table and key come before the record.
			String formTable = (String) arguments.remove(1), formKeys = (String) arguments.remove(1);
			ensureOpen();
			if (table == null)
				setTable(formTable, formKeys);
		}
		else if (arguments.size() > 2 && arguments.get(1) instanceof String)
			reloadLines((String) arguments.remove(1));
		ensureOpen();
		String action = (String) arguments.get(0);
		XMap record = arguments.size() > 1 && arguments.get(1) instanceof XMap ? (XMap) arguments.get(1) : new XMap();
		switch (action)
		{
		case "INSERT":
			current = new SQLRow(rowType());
			current.setDefaults();
			current.set(record);
			// The original row of a new record is the record as handed (WebCategoryForm2 compares the parent with it).
			previous = new SQLRow(current);
			prepareInsert();
			break;
		case "UPDATE":
		case "DELETE":
			Object[] key = new Object[keyColumns.size()];
			for (int i = 0; i < key.length; i++)
				key[i] = record.get(keyColumns.get(i));
			if (!seek(key))
				throw new SQLException("El registro no existe.");
			if (action.equals("UPDATE"))
			{
				current.set(record);
				prepareUpdate();
			}
			else
			{
				prepareDelete();
			}
			break;
		default:
			throw new SQLException("Acción desconocida: " + action);
		}
	}

	// The entry points of the procedure, each passing on to the next; a command handed to dispatch
	// from outside (DeliveryNoteLine's IUPDATE to its PurchaseOrderLine) comes in through execute.
	boolean executing;
	public void execute(XArray args) throws SQLException { boolean was = executing; executing = true; try { arguments = args; if (!was) header = null; dispatch(args); } finally { executing = was; } }
	public void dispatch(XArray args) throws SQLException { if (executing) handleCommand(args); else execute(args); }
	public void handleCommand(XArray args) throws SQLException { dispatchArray(args); }
	public void dispatchArray(XArray args) throws SQLException { handleRequest(args); }
	public void handleRequest(XArray args) throws SQLException { loadArray(args); }
	public void loadArray(XArray args) throws SQLException { handleAction(args); }

	// Opening: a subclass names its table in one of these.
	public void open() throws SQLException { defineKeys(); }
	public void defineKeys() throws SQLException { initKeys(); }
	public void initKeys() throws SQLException { setupKeys(); }
	public void setupKeys() throws SQLException { openTable(); }
	public void openTable() throws SQLException { openQuery(); }
	public void openQuery() throws SQLException { load(); }
	public void load() throws SQLException { }
	/** Opening by the name of the form that runs the procedure, in a class that several forms share (PurchaseOrderLine: COMPEDLIN or VENPEDLIN). */
	public void reloadLines(String formName) throws SQLException { }

	// The steps of a write; each runs the next by default. As the first commit's callers and overrides
	// take them: prepareInsert is the whole write with its rules (super.prepareInsert() in
	// PurchaseOrderLine.addRow), insertLine the same from outside (DeliveryNote2: lines.insertLine()),
	// insert the write that the line classes override as their full path (DeliveryNoteLine).
	public void prepareInsert() throws SQLException { boolean was = writing; writing = true; try { beforeSave(); insertLine(); } finally { writing = was; } }
	public void prepareUpdate() throws SQLException { boolean was = writing; writing = true; try { beforeSave(); updateLine(); } finally { writing = was; } }
	public void prepareDelete() throws SQLException { deleteLine(); }
	public void beforeSave() throws SQLException { boolean was = saving; saving = true; try { onSave(); } finally { saving = was; } }
	/**
	 * Writes the current row, as the callers from outside take it (ContractBilling2's notices and jobs, WorkOrderCreator);
	 * run by beforeSave, inside a write's own steps, it writes nothing: the write follows (WorkHeaderTable's rule runs either way).
	 * A new row written so goes through the class's insert rules (WorkHeaderTable.copyRows: a copied job line adds to its job's totals).
	 */
	public void onSave() throws SQLException { if (!saving) { outside = true; try { save(); } finally { outside = false; } } }
	boolean saving, outside;
	public void insert() throws SQLException { doInsert(); }
	// From outside, a class whose rules are in its prepareInsert (PurchaseOrderLine, to OfferToOrder) writes through them.
	boolean writing;
	public void insertLine() throws SQLException { if (!writing && BaseWindow.overrides(this, RecordForm.class, "prepareInsert")) prepareInsert(); else insert(); }
	/** A class whose rules for a new row are in its save (ProductionEntry, ProductionConsumption: the stock they move) writes through it. */
	public void doInsert() throws SQLException { if (!BaseWindow.overrides(this, RecordForm.class, "save")) insertRecord(); else { inserting = true; try { save(); } finally { inserting = false; } } }
	boolean inserting;
	// From outside, a class whose rules are in its prepareUpdate (PurchaseOrderLine, QuoteLineEditor, to LineTariffUpdater) writes through them.
	public void update() throws SQLException { if (!writing && BaseWindow.overrides(this, RecordForm.class, "prepareUpdate")) prepareUpdate(); else doUpdate(); }
	public void updateLine() throws SQLException { update(); }
	public void doUpdate() throws SQLException { checkChanges(); }
	public void delete() throws SQLException { doDelete(); }
	public void deleteLine() throws SQLException { delete(); }
	/** A class whose delete undoes what the row brought with it first (WorkHeaderTable: its lines, stock and files) deletes through onRecalculate. */
	public void doDelete() throws SQLException { if (BaseWindow.overrides(this, RecordForm.class, "onRecalculate")) onRecalculate(); else deleteRecord(); }

	/** Inserts the current row. */
	public void insertRecord() throws SQLException
	{
		SQLRow row = currentRow();
		SQLRowType t = rowType();
		// As BD4 does for a table opened with an index: the next number among the rows of its group.
		String[] ix = index == null ? new String[0] : index.split(",");
		if (ix.length > 0 && row.get(ix[ix.length - 1]) == null)
		{
			StringBuilder max = new StringBuilder("SELECT MAX(").append(ix[ix.length - 1]).append(") FROM ").append(table);
			for (int i = 0; i < ix.length - 1; i++)
				max.append(i == 0 ? " WHERE " : " AND ").append(ix[i]).append("=?");
			try (PreparedStatement ps = getConnection().prepareStatement(max.toString()))
			{
				for (int i = 0; i < ix.length - 1; i++)
					ps.setObject(i + 1, row.get(ix[i]));
				try (ResultSet rs = ps.executeQuery())
				{
					row.set(ix[ix.length - 1], rs.next() ? rs.getInt(1) + 1 : 1);
				}
			}
		}
		// A line given its place goes in there, as BD4 does: the group's lines from that place move one down
		// (CanonLines places a line before the next one, DeliveryNoteInvoicer puts each moved line first).
		else if (ix.length > 1 && ix[ix.length - 1].equals("LINEA"))
		{
			StringBuilder move = new StringBuilder("UPDATE ").append(table).append(" SET LINEA=LINEA+1 WHERE LINEA>=?");
			for (int i = 0; i < ix.length - 1; i++)
				move.append(" AND ").append(ix[i]).append("=?");
			try (PreparedStatement ps = getConnection().prepareStatement(move.toString()))
			{
				ps.setObject(1, row.get("LINEA"));
				for (int i = 0; i < ix.length - 1; i++)
					ps.setObject(i + 2, row.get(ix[i]));
				ps.executeUpdate();
			}
		}
		List<String> cols = new ArrayList<>();
		// A column left empty takes the table's default, as in a new BD4 record.
		for (int i = 1; i <= tableColumns; i++)
			if (row.get(i) != null)
				cols.add(t.getName(i));
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (")
			.append(String.join(",", cols)).append(") VALUES (");
		for (int i = 0; i < cols.size(); i++)
			sql.append(i > 0 ? ",?" : "?");
		try (PreparedStatement ps = getConnection().prepareStatement(sql.append(")").toString()))
		{
			for (int i = 0; i < cols.size(); i++)
				ps.setObject(i + 1, row.get(cols.get(i)));
			ps.executeUpdate();
		}
		changed = true;
	}

	/** Writes the current row over the previous one, found by the previous row's key. */
	public void updateRecord() throws SQLException
	{
		SQLRow row = currentRow();
		SQLRowType t = rowType();
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		for (int i = 1; i <= tableColumns; i++)
			sql.append(i > 1 ? "," : "").append(t.getName(i)).append("=?");
		for (int i = 0; i < keyColumns.size(); i++)
			sql.append(i == 0 ? " WHERE " : " AND ").append(keyColumns.get(i)).append("=?");
		try (PreparedStatement ps = getConnection().prepareStatement(sql.toString()))
		{
			int n = 1;
			for (int i = 1; i <= tableColumns; i++)
				ps.setObject(n++, row.get(i));
			// A row just inserted is found by its own key: none was read, or the previous row holds part of a key only
			// (DeliveryNoteLine2.createLabel on a canon line, whose previous row CanonLines.resetLine left without LINEA).
			Object[] key = keyOf(previousRow());
			for (Object k : Arrays.asList(key).contains(null) ? keyOf(row) : key)
				ps.setObject(n++, k);
			if (ps.executeUpdate() == 0)
				throw new SQLException("El registro no existe.");
		}
		changed = true;
	}

	/** Deletes the previous row, by its key. */
	public void deleteRecord() throws SQLException
	{
		int deleted;
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
		for (int i = 0; i < keyColumns.size(); i++)
			sql.append(i == 0 ? " WHERE " : " AND ").append(keyColumns.get(i)).append("=?");
		try (PreparedStatement ps = getConnection().prepareStatement(sql.toString()))
		{
			Object[] k = keyOf(previousRow());
			for (int i = 0; i < k.length; i++)
				ps.setObject(i + 1, k[i]);
			deleted = ps.executeUpdate();
		}
		// The gap closes, the counterpart of insertRecord's: the group's lines after it move one up, so they stay numbered
		// without holes (CanonLines.removeCanons counts the canon lines up to the next ordinary line and deletes each at the
		// place after its article), also in a handler attached to another (a note's split, a ticket's line, an order served).
		// In one whose table was opened by its key with the flag (lockAllLines, openByKey, reloadLines) the gap of the group's
		// first line stays: the first commit's loops that delete every line of a document by the keys they read before open it
		// so and go from the first line up (DeliveryNote.refreshLines, PurchaseDeliveryNote.refreshLines,
		// PurchaseOrderHeader.copyLinesToEditor, ManufacturingOrder), each taking the first line left while the others keep
		// their keys. A table opened in an index's order closes that gap too (the ticket's lines, SaleDocumentService); the
		// loops over such a table go from the last line down and keep their keys either way (TransferHeader,
		// PurchaseOrderDispatcher, SalesPurger, CanonLines.load). DeliveryNoteInvoicer opens its lines as refreshLines does, so a
		// note split taking its first line whole keeps a hole at its start, which no count of CanonLines reaches (they count
		// from an article's line on).
		String[] ix = index == null ? new String[0] : index.split(",");
		if (deleted > 0 && ix.length > 1 && ix[ix.length - 1].equals("LINEA"))
		{
			boolean keepFirst = owned && !ordered;
			StringBuilder group = new StringBuilder();
			for (int i = 0; i < ix.length - 1; i++)
				group.append(" AND ").append(ix[i]).append("=?");
			StringBuilder move = new StringBuilder("UPDATE ").append(table).append(" SET LINEA=LINEA-1 WHERE LINEA>?").append(group);
			if (keepFirst)
				move.append(" AND EXISTS (SELECT * FROM ").append(table).append(" WHERE LINEA<?").append(group).append(")");
			try (PreparedStatement ps = getConnection().prepareStatement(move.toString()))
			{
				for (int n = 0, p = 1; n < (keepFirst ? 2 : 1); n++)
				{
					ps.setObject(p++, previousRow().get("LINEA"));
					for (int i = 0; i < ix.length - 1; i++)
						ps.setObject(p++, previousRow().get(ix[i]));
				}
				ps.executeUpdate();
			}
		}
		changed = true;
	}

	/** Sets a column of the row to be written. */
	public void setField(String column, Object value) throws SQLException
	{
		currentRow().set(column, value);
	}

	public PreparedStatement prepare(String sql) throws SQLException
	{
		return getConnection().prepareStatement(sql);
	}

	public void setOwner(Object owner) { attach((ConnectionBase) owner); }
	public void open(String table, String keys) { setTable(table, keys); }
	/** Names the table, its columns, its key, and the index whose last column a new row without it is numbered by. */
	public void open(String table, String columns, String keys, boolean unused, String index) { setTable(table, keys, index); }
	public void prepare(String table, String keys, boolean numbered) { setTable(table, keys, numbered); }

	/**
	 * Starts a new row to be written: from the row read when one was read (its whole key), else with the column defaults;
	 * the previous row stays (BudgetConverter.duplicateBudget seeks the quote to copy first, updatePrices pairs
	 * previousRow() with newRow() for each line it rewrites).
	 */
	public SQLRow newRow() throws SQLException
	{
		current = new SQLRow(rowType());
		current.setDefaults();
		if (read())
			current.set(previous);
		return current;
	}

	/** Whether a row was read: the previous row holds its whole key. */
	boolean read()
	{
		return previous != null && !Arrays.asList(keyOf(previous)).contains(null);
	}

	public boolean setKey(Object... key) throws SQLException { return seek(key); }
	/** Inserts the current row through the class's insert rules, as the procedure's INSERT does (OrderToDeliveryNoteCreator: a quote's lines add to its total). */
	public void insertRow() throws SQLException { insertLine(); }

	/**
	 * Writes the current row: an update when a row was read and the current row keeps its key,
	 * else an insert (a new row, one whose last key column was emptied to be numbered, or the
	 * row of an insert that runs through save: doInsert).
	 */
	public void save() throws SQLException
	{
		if (!read() || inserting || !keyColumns.isEmpty() && currentRow().get(keyColumns.get(keyColumns.size() - 1)) == null || copied())
		{
			// Once: the insert's own steps may save again (doInsert). From outside a write's own steps a new row goes through
			// the class's insert rules, as insertLine (BudgetConverter.duplicateBudget: each line copied adds to the copy's
			// total); a class whose rules are in its save (ProductionEntry) has run them already.
			boolean rules = outside || !writing && !inserting && !BaseWindow.overrides(this, RecordForm.class, "save");
			outside = false;
			if (rules)
				insertLine();
			else
				insertRecord();
		}
		else
			updateRecord();
	}

	/** Whether the row read was given another key: it is saved as a new row beside it (ClientCopier: a client duplicated under a new code). */
	boolean copied() throws SQLException
	{
		if (keyColumns.isEmpty() || previousRow().get(keyColumns.get(0)) == null)
			return false;
		for (String k : keyColumns)
			if (!String.valueOf(previousRow().get(k)).equals(String.valueOf(currentRow().get(k))))
				return true;
		return false;
	}

	public void saveRow() throws SQLException { save(); }

	public static boolean sameValue(Object a, Object b)
	{
		if (a instanceof BigDecimal && b instanceof BigDecimal)
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		return a == null ? b == null : a.equals(b);
	}

	public SQLRow getRow() throws SQLException { return currentRow(); }
	public SQLRow getOldRow() throws SQLException { return previousRow(); }
	@SneakyThrows public SQLRow getCurrentRow() { return currentRow(); }
	/** The row that the procedure hands back: the row written, with the document's values (getHeader: the totals in the columns that defineColumns adds) over it. */
	@Override public SQLRow getReturnRow()
	{
		if (current == null || header == null)
			return current;
		SQLRow row = new SQLRow(current);
		for (int i = 1; i <= row.getType().getColumnCount(); i++)
			if (header.get(i) != null)
				row.set(i, header.get(i));
		return row;
	}
	public void bindTable(String table, String keys, boolean numbered) throws SQLException { setTable(table, keys, numbered); }
	public SQLRow getEditRow() throws SQLException { return currentRow(); }
	@SneakyThrows public SQLRow getOtherRow() { return previousRow(); }
	public void setupTable(String table, String keys, boolean numbered) throws SQLException { setTable(table, keys, numbered); }
	public void bindTo(Object owner) throws SQLException { attach((ConnectionBase) owner); }
	public String tableName() { return table; }
	public void closeStatement(Object resource) throws SQLException { closeResource(resource instanceof AutoCloseable ? (AutoCloseable) resource : null); }
	/** The document's row, whose added columns carry its totals for the command; a row of its own, which the line rows' resets (CanonLines.resetLine) leave alone. */
	@SneakyThrows public SQLRow getHeader() { if (header == null) header = new SQLRow(rowType()); return header; }
	public void release(Object resource) throws SQLException { closeResource(resource instanceof AutoCloseable ? (AutoCloseable) resource : null); }
	public PreparedStatement prepareStatement(String sql) throws SQLException { return prepare(sql); }
	public SQLRow getResultRow() throws SQLException { return currentRow(); }
	/** A named value of the command: one set by setParameter, else one the record handed with it carries (a form's setValue: REFERENCIA). */
	public Object getParam(String name) throws SQLException { return params.containsKey(name) || handed() == null ? params.get(name) : handed().get(name); }
	XMap handed() { return arguments != null && arguments.size() > 1 && arguments.get(1) instanceof XMap ? (XMap) arguments.get(1) : null; }
	public Object getValue(String column) throws SQLException { return currentRow().get(column); }
	public boolean areEqual(Object a, Object b) throws SQLException { return sameValue(a, b); }
	public void closeQuietly(Object resource) throws SQLException { closeResource(resource instanceof AutoCloseable ? (AutoCloseable) resource : null); }
	public boolean loadRecord(Object... key) throws SQLException { return seek(key); }
	public SQLRow resultRow() throws SQLException { return currentRow(); }
	public void setValue(String column, Object value) throws SQLException { setField(column, value); }
	public SQLRow getValueRow() throws SQLException { return currentRow(); }
	public SQLRow getOriginalRow() throws SQLException { return previousRow(); }
	public void writeResult(boolean a0) throws SQLException {  }
	public void loadTable(String table, String keys, String index) throws SQLException { setTable(table, keys, index); }
	public void loadTable(String table, String keys, boolean numbered) throws SQLException { setTable(table, keys, numbered); }
	public void bindTable(String table, String keys, String index) throws SQLException { setTable(table, keys, index); }
	/** Reads the line with the given key into the rows (CanonLines, through LineContext). */
	public void renumber(Object... key) throws SQLException { seek(key); }
	public boolean findRow(Object key1, Object key2, Object key3, Object key4) throws SQLException { return seek(key1, key2, key3, key4); }
	public boolean equal(Object a, Object b) throws SQLException { return sameValue(a, b); }
	public void setChanged(boolean value) throws SQLException { changed = value; }
	/** The options of the command being run: the array after the action and the record (reference, flags), or null. */
	public XArray getParams() { return arguments != null && arguments.size() > 2 && arguments.get(2) instanceof XArray ? (XArray) arguments.get(2) : null; }
	public void setAttributes(XArray args) { arguments = args; }
	public boolean hasParam(String name) throws SQLException { return params.containsKey(name) || handed() != null && handed().containsKey(name); }
	public void setDefault(String column, Object value) throws SQLException { if (currentRow().get(column) == null) setField(column, value); }
	public String getKeySpec() { return getKeyColumns(); }
	public BigDecimal applyDiscount(BigDecimal amount, BigDecimal percent) throws SQLException { return amount == null || percent == null ? amount : amount.subtract(amount.multiply(percent).divide(BigDecimal.valueOf(100), amount.scale(), java.math.RoundingMode.HALF_UP)); }
	public java.sql.Statement createStatement() throws SQLException { return getConnection().createStatement(); }
	public SQLRow getKeyRow() throws SQLException { return previousRow(); }
	public void beginAction(String action, String a1) throws SQLException { params.put("action", action); }
	public void reloadTable(String table, String keys, boolean numbered) throws SQLException { setTable(table, keys, numbered); }
	public void endBatch() throws SQLException {  }
	/** The option given to the next insert, or null (OrderToDeliveryNoteUpdater: the order line's Anular resto, which DeliveryNoteLine.addRow hands on). */
	public Object getInsertOption() throws SQLException { return insertOption; }
	public void setInsertOption(Object option) { insertOption = option; }
	public void closeFinder(Object resource) throws SQLException { closeResource(resource instanceof AutoCloseable ? (AutoCloseable) resource : null); }
	public void defineTable(String table, String keys, boolean numbered) throws SQLException { setTable(table, keys, numbered); }
	/** Reads back the row just written, by its key (WorkHeaderTable.duplicateJob: the copy's number). */
	public void refreshRow() throws SQLException { seek(keyOf(currentRow())); }
	public void closeHelper(Object resource) throws SQLException { closeResource(resource instanceof AutoCloseable ? (AutoCloseable) resource : null); }
	public Connection getContext() throws SQLException { return getConnection(); }
	public boolean fetch(Object... key) throws SQLException { return seek(key); }
	public void flush() throws SQLException {  }
	public void copyFrom(Object owner) throws SQLException { attach((ConnectionBase) owner); }
	/** The command's parameter after the action and the record (a form's extra parameter of the save: a supplier reference). */
	public Object getParameter() throws SQLException { return arguments != null && arguments.size() > 2 ? arguments.get(2) : params.get("parameter"); }
	public void bindMasterTable(String table, String keys, boolean numbered) throws SQLException { setTable(table, keys, numbered); }
	public SQLRow getNewRow() throws SQLException { return currentRow(); }
	public void setParameter(Object value) throws SQLException { params.put("parameter", value); }
	/** Sets the named parameter of the command, as getParam/hasParam read it. */
	public void setParameter(String name, Object value) throws SQLException { params.put(name, value); }
	public void setKeyedTable(String table, String keys, boolean numbered) throws SQLException { setTable(table, keys, numbered); }
	public Connection getDatabase() throws SQLException { return getConnection(); }
	public void closeChild(Object resource) throws SQLException { closeResource(resource instanceof AutoCloseable ? (AutoCloseable) resource : null); }
	public void defineOrderedTable(String table, String keys, String index) throws SQLException { setTable(table, keys, index); }
	public boolean getChangedFlag() throws SQLException { return changed; }

	// ---- hooks that subclasses override
	protected void defineColumns(SQLRowType type) { rowType = type; }
	protected void defineRowType(SQLRowType type) { rowType = type; }
	public String getPartyType() throws SQLException { return null; }
	public Integer getPartyCode() throws SQLException { return null; }
	public BigDecimal getExchangeRate() throws SQLException { return null; }
	public boolean isRecalc() throws SQLException { return false; }
	protected void addColumns(SQLRowType type) {  }
	/** The update of the row (doUpdate), after what the subclass checks and works out first (WorkHeaderTable: FINALIZAR_AVISO, the client's balance); also the row that a command changed (WorkHeaderTable.setPreinvoiceTotals). */
	public void checkChanges() throws SQLException { updateRecord(); }
	/** The delete of the row, after what the subclass undoes first. */
	public void onRecalculate() throws SQLException { deleteRecord(); }
}
