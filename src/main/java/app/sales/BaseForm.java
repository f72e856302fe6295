package app.sales;

import javax.swing.JToolBar;
import java.math.BigDecimal;
import lib.util.XDate;
import lib.util.XArray;
import lib.util.XMap;
import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * Edits the rows of one table: the field map binds the table's columns to the form's fields,
 * the key columns pick a row, and each order (a list of columns) gives a way through the rows.
 * New, save (update) and delete build their SQL from the field map and the key, with the values
 * as parameters. The form is the panel that its window shows; it registers itself with that
 * window when built.
 */
public class BaseForm extends JPanel implements AppSession
{
	public FormSupport bindingSupport()
	{
		return formSupport;
	}

	final FormSupport formSupport;
	final String table;
	final Object formOwner;
	/** The columns that save leaves out (see setStored). */
	final List<String> unstored = new ArrayList<>();
	/** True while the fields hold a record that is not in the table yet. */
	boolean newRecord = true;
	int orderIndex;

	public BaseForm(Object owner, String table, String title)
	{
		super(new BorderLayout());
		this.formOwner = owner;
		this.table = table;
		formSupport = new FormSupport(this, FormSupport.contextOf(owner));
		FormSupport parent = FormSupport.of(owner);
		if (parent != null)
			formSupport.connection = parent.connection;
		formSupport.content = this;
		formSupport.params.put("table", table);
		formSupport.params.put("getTableName", table);
		formSupport.params.put("tableName", table);
		formSupport.params.put("title", title);
		formSupport.onRefresh = () -> formSupport.guard(this::reloadRecord);
		if (owner instanceof BaseWindow)
			((BaseWindow) owner).addForm(this);
		// The form of a process is the process's window: it goes into a window of its own, which shows itself.
		if (owner instanceof BaseDialog3)
		{
			BaseWindow window = new BaseWindow(formSupport.context);
			window.setTitle(((BaseDialog3) owner).getTitle());
			window.addForm(this);
			FormSupport.showLater(window, formSupport.context);
		}
	}

	public BaseForm(Object owner, String table)
	{
		this(owner, table, null);
	}

	public BaseForm(Object owner, String table, String title, int unused, boolean unused2)
	{
		this(owner, table, title);
	}

	public BaseForm(Object owner, boolean unused)
	{
		this(owner, null, null);
	}

	// ---- structure

	/** The columns of the table and the fields bound to them. */
	public FieldMap getFieldMap()
	{
		return formSupport.fields;
	}

	/** The values of the record as read from the table (or last saved). */
	public FieldMap getCurrentFieldMap()
	{
		return formSupport.saved;
	}

	public void setKeyFields(String columns)
	{
		formSupport.keys(columns);
	}

	/** Adds a way through the rows, sorted by the given columns (comma separated). */
	public void addOrder(String columns)
	{
		formSupport.order(columns);
	}

	public void setRequiredColumn(String column, String label)
	{
		formSupport.require(column, label);
	}

	public String getTableName()
	{
		return table;
	}

	public boolean isNewRecord()
	{
		return newRecord;
	}

	public boolean isInserting() { return newRecord; }
	public boolean isNew() { return newRecord; }
	public boolean isInsertMode() { return newRecord; }

	/** True when the fields differ from the record as read. */
	public boolean isModified()
	{
		for (String c : formSupport.fields.getColumnNames())
			if (!formSupport.fields.isUnchanged(formSupport.saved, c))
				return true;
		// So do the detail rows written with it (a supplier's contact data).
		for (FormSupport.Link l : details)
			if (l.saved != null && !l.target.changedFields(l.saved).isEmpty())
				return true;
		return false;
	}

	public boolean isDirty() { return isModified(); }

	/** True when no key field holds a value. */
	public boolean isRecordEmpty()
	{
		for (String k : keys())
			if (!formSupport.fields.isEmpty(k))
				return false;
		return true;
	}

	public boolean isEmptyRecord() { return isRecordEmpty(); }
	public boolean hasNoRecord() { return newRecord; }

	public void showRecord(FormRecord record)
	{
		newRecord();
	}

	// ---- what the user may do with the records (each allowed while not set otherwise)

	/** Whether new records may be saved. */
	public void setInsertAllowed(boolean on) { formSupport.option("insert", on); }

	/** Whether records may be deleted. */
	public void setDeleteAllowed(boolean on) { formSupport.option("delete", on); }

	/** Whether the changes to a record read may be saved. */
	public void setUpdateAllowed(boolean on) { formSupport.option("update", on); }

	/** Read only: nothing is saved or deleted, and the fields other than the key are disabled. */
	public void setReadOnly(boolean on)
	{
		formSupport.option("readOnly", on);
		showReadOnly();
	}

	public boolean isReadOnly() { return formSupport.option("readOnly", false, false); }

	/** Whether a record read may be saved under another key than the one it was read with. */
	public void setKeyEditable(boolean on) { formSupport.option("keyEditable", on); }

	boolean allowed(String what)
	{
		return !isReadOnly() && formSupport.option(what, true, false);
	}

	/** With the form read only, disables its fields but the key ones (still typed to find a record). */
	void showReadOnly()
	{
		if (isReadOnly())
			for (String c : formSupport.fields.getColumnNames())
				if (!formSupport.keyColumns.contains(c))
					formSupport.enable(formSupport.fields.getField(c), false);
	}

	/** With auto code on, a new record saved with its last key column empty takes the next number. */
	public void setAutoCode(boolean on) { formSupport.option("autoCode", on); }

	/** Whether the window's Buscar finds records with this form (it does while not set otherwise). */
	public void setSearchAllowed(boolean on) { formSupport.option("search", on); }

	/** An "Acción" button in the window's tool bar that runs the form's action (runAction/onAction). */
	public void setActionEnabled(boolean on)
	{
		if (on && formOwner instanceof BaseWindow)
			((BaseWindow) formOwner).formButton(this, "Acción", () -> {
				runAction();
				onAction();
			});
	}

	/** A "Probar correo" button in the window's tool bar that sends a test message with the form's settings. */
	public void setTestButton(boolean on)
	{
		if (on && formOwner instanceof BaseWindow)
			((BaseWindow) formOwner).formButton(this, "Probar correo", () -> {
				sendMailTest();
				sendTestMail();
			});
	}

	/** The table holds one row (a configuration, key 1): the form shows it once it is built, or starts it. */
	public void setSingleRecord(boolean on)
	{
		formSupport.option("singleRecord", on);
		if (on)
			FormSupport.later(0, () -> formSupport.guard(this::showSingleRecord));
	}

	void showSingleRecord() throws SQLException
	{
		if (!first())
		{
			newRecord();
			formSupport.fields.put(keys().get(0), 1);
		}
	}

	/** Whether the window asks before deleting the record (it does while not set otherwise). */
	public void setConfirmDelete(boolean on) { formSupport.option("confirmDelete", on); }

	void autoCode() throws SQLException
	{
		List<String> k = keys();
		String last = k.get(k.size() - 1);
		// A key column without a field of its own (no one can type it: CAJASCPV.CODIGO) is numbered as with auto code.
		boolean auto = formSupport.option("autoCode", false, false) || !(formSupport.fields.getField(last) instanceof java.awt.Component);
		if (!newRecord || !auto || !formSupport.fields.isEmpty(last))
			return;
		List<String> lead = k.subList(0, k.size() - 1);
		try (PreparedStatement ps = connection().prepareStatement("SELECT MAX(" + last + ") FROM " + table + where(lead)))
		{
			for (int i = 0; i < lead.size(); i++)
				ps.setObject(i + 1, formSupport.fields.get(lead.get(i)));
			try (ResultSet rs = ps.executeQuery())
			{
				Object max = rs.next() ? rs.getObject(1) : null;
				formSupport.fields.put(last, (Object) (max == null ? 1 : ((Number) max).intValue() + 1));
			}
		}
	}

	/**
	 * A key column that the user types (an enabled field of the form) may not be left empty: it
	 * says "Falta" and the label the form gives it or shows beside it; but the last one of a new
	 * record, when the lines or the form's procedure number it.
	 */
	void checkKeys() throws ValidationException
	{
		List<String> k = keys();
		for (int i = 0; i < k.size(); i++)
		{
			ObjectHolder f = formSupport.fields.getField(k.get(i));
			if (!(f instanceof JComponent) || !((JComponent) f).isEnabled() || !formSupport.fields.isEmpty(k.get(i))
				|| newRecord && i == k.size() - 1 && (formSupport.option("setLineNumbering", false, false) || numbered()))
				continue;
			String label = formSupport.labels.get(f);
			java.awt.Component cell = (JComponent) f;
			java.awt.Container parent = cell.getParent();
			// A field that starts a FormPanel2 row's panel of cells follows the label before that panel.
			if (parent != null && parent.getParent() instanceof FormPanel2 && parent.getComponentCount() > 0 && parent.getComponent(0) == cell)
			{
				cell = parent;
				parent = parent.getParent();
			}
			int at = parent == null ? -1 : java.util.Arrays.asList(parent.getComponents()).indexOf(cell);
			if (label == null && at > 0 && parent.getComponent(at - 1) instanceof javax.swing.JLabel)
				label = ((javax.swing.JLabel) parent.getComponent(at - 1)).getText();
			if (label == null || label.trim().replaceAll(":$", "").trim().isEmpty())
				continue;
			((JComponent) f).requestFocusInWindow();
			throw new ValidationException("Falta " + label.trim().replaceAll(":$", "").trim() + ".");
		}
	}

	/** Whether the form's procedure numbers the new rows of its table (it opens it with an index). */
	boolean numbered()
	{
		String name = procedure();
		if (name == null)
			return false;
		String form = sharedBy();
		return NUMBERED.computeIfAbsent(name + " " + form, n -> {
			try
			{
				RecordForm r = (RecordForm) data.jdbc.XDriver.getProcedure(name).getDeclaredConstructor().newInstance();
				if (form != null)
					r.reloadLines(form);
				else
					r.open();
				return r.index != null;
			}
			catch (Throwable e)
			{
				return false;
			}
		});
	}

	static final java.util.Map<String, Boolean> NUMBERED = new java.util.concurrent.ConcurrentHashMap<>();

	/** Refuses a save that the form does not allow. */
	void checkSave() throws ValidationException
	{
		if (!allowed(newRecord ? "insert" : "update"))
			throw new ValidationException(newRecord ? "No se permite añadir registros." : "No se permite modificar registros.");
		// A line takes the key of its master's record, which a new one does not have until it is saved.
		if (formSupport.master instanceof BaseForm && ((BaseForm) formSupport.master).newRecord)
			throw new ValidationException("Guarde primero el registro principal.");
		// A record whose key may not change keeps it, as does one that its procedure numbers (a transfer, a job): the rows that
		// name it (a transfer's lines) may have no key to follow another number.
		if (!newRecord && (!formSupport.option("keyEditable", true, false) || numbered())
			&& !Arrays.equals(keyValues(formSupport.fields), keyValues(formSupport.saved)))
			throw new ValidationException("No se puede cambiar la clave del registro.");
	}

	// ---- SQL built from the field map and the key

	List<String> columns()
	{
		return Arrays.asList(formSupport.fields.getColumnNames());
	}

	/** The key columns: those named, else the columns of the form's first order, else its first column. */
	List<String> keys()
	{
		if (formSupport.keyColumns.isEmpty() && !formSupport.orders.isEmpty())
			return Arrays.asList(formSupport.orders.get(0).trim().split("\\s*,\\s*"));
		return formSupport.keyColumns.isEmpty() ? columns().subList(0, 1) : formSupport.keyColumns;
	}

	/** The columns of an order, with the key columns after them so that each row has one place. */
	List<String> orderColumns(int index)
	{
		List<String> cols = new ArrayList<>();
		if (index < formSupport.orders.size())
			for (String c : formSupport.orders.get(index).split(","))
				cols.add(c.trim());
		for (String k : keys())
			if (!cols.contains(k))
				cols.add(k);
		return cols;
	}

	String selectSql()
	{
		return "SELECT " + String.join(",", columns()) + " FROM " + table;
	}

	static String where(List<String> cols)
	{
		StringBuilder sb = new StringBuilder();
		for (String c : cols)
			sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(c).append("=?");
		return sb.toString();
	}

	String findSql()
	{
		return selectSql() + where(keys());
	}

	/**
	 * The query of the row next to the given values in an order, forwards or backwards:
	 * (c1 > ?) OR (c1 = ? AND c2 > ?) ..., sorted the same way. An empty value (NULL, which the
	 * order puts before any other: a top category's PADRE) is sought as such (= is IS NULL, > is
	 * IS NOT NULL, < is none), and going backwards the empty ones come after a value.
	 */
	String seekSql(List<String> cols, boolean forward, boolean inclusive, Object[] values)
	{
		StringBuilder w = new StringBuilder(fixed().isEmpty() ? " WHERE (" : where(fixed()) + " AND ((");
		for (int i = 0; i < cols.size(); i++)
		{
			w.append(i == 0 ? "" : " OR (");
			for (int j = 0; j < i; j++)
				w.append(cols.get(j)).append(values[j] == null ? " IS NULL AND " : "=? AND ");
			boolean last = i == cols.size() - 1;
			String c = cols.get(i);
			if (values[i] != null)
				w.append(forward ? "" : "(").append(c).append(forward ? ">" : "<").append(inclusive && last ? "=" : "").append(forward ? "?)" : "? OR " + c + " IS NULL))");
			else if (forward)
				w.append(inclusive && last ? "1=1)" : c + " IS NOT NULL)");
			else
				w.append(inclusive && last ? c + " IS NULL)" : "1=0)");
		}
		return selectSql() + w + (fixed().isEmpty() ? "" : ")") + orderBy(cols, forward);
	}

	/** The key columns whose fields hold a constant (a contact form's TIPO): the form goes through their rows only. */
	List<String> fixed()
	{
		List<String> f = new ArrayList<>();
		for (String k : keys())
			if (formSupport.fields.getField(k) instanceof lib.util.ConstantValueHolder)
				f.add(k);
		return f;
	}

	/** The columns outside the key whose fields hold a constant (a supplier's pending payments' SITUACION '0'): the lines that the form lists hold that value; null for none. */
	FieldMap constants()
	{
		FieldMap c = new FieldMap();
		for (String n : columns())
			if (!keys().contains(n) && formSupport.fields.getField(n) instanceof lib.util.ConstantValueHolder)
				c.put(n, formSupport.fields.get(n));
		return c.getColumnNames().length == 0 ? null : c;
	}

	Object[] fixedValues(Object... more)
	{
		List<Object> v = new ArrayList<>();
		for (String k : fixed())
			v.add(formSupport.fields.get(k));
		v.addAll(Arrays.asList(more));
		return v.toArray();
	}

	static String orderBy(List<String> cols, boolean forward)
	{
		StringBuilder sb = new StringBuilder(" ORDER BY ");
		for (int i = 0; i < cols.size(); i++)
			sb.append(i > 0 ? "," : "").append(cols.get(i)).append(forward ? "" : " DESC");
		return sb.toString();
	}

	/** The columns that save writes: all but those set as not stored. */
	List<String> storedColumns()
	{
		List<String> cols = new ArrayList<>(columns());
		cols.removeAll(unstored);
		return cols;
	}

	/** With false, the field's column is read with the record but left out of what save writes. */
	public void setStored(ObjectHolder field, boolean stored)
	{
		for (String c : formSupport.fields.getColumnNames())
			if (formSupport.fields.getField(c) == field)
			{
				unstored.remove(c);
				if (!stored)
					unstored.add(c);
			}
	}

	String insertSql()
	{
		List<String> cols = storedColumns();
		return "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES ("
			+ String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
	}

	String updateSql()
	{
		StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
		List<String> cols = storedColumns();
		for (int i = 0; i < cols.size(); i++)
			sb.append(i > 0 ? "," : "").append(cols.get(i)).append("=?");
		return sb.append(where(keys())).toString();
	}

	String deleteSql()
	{
		return "DELETE FROM " + table + where(keys());
	}

	Connection connection()
	{
		return formSupport.connection();
	}

	/** Runs a query and shows its first row; false (and nothing changed) when there is none. */
	boolean show(String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = connection().prepareStatement(sql))
		{
			ps.setMaxRows(1);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return false;
				formSupport.quiet++;
				try
				{
					// The row written with the record (its contact data) is read again after it: none leaves it empty.
					for (FormSupport.Link l : details)
						l.target.clear();
					// The record is taken as read before the fields tell their listeners of it (a job's status compares with it), and again as the fields hold it.
					keepSaved(new FieldMap(formSupport.fields).load(rs));
					formSupport.fields.load(rs);
					keepSaved(formSupport.fields);
					newRecord = false;
				}
				finally
				{
					formSupport.quiet--;
				}
			}
		}
		formSupport.quiet++;
		try
		{
			rowShown();
		}
		finally
		{
			formSupport.quiet--;
		}
		return true;
	}

	/** Refreshes the lookups and runs the load listeners and hooks, after a record is shown. */
	void rowShown() throws SQLException
	{
		// What the record left locked comes free before this one's state is set (a billed contract's start date).
		formSupport.guard(this::onReload);
		formSupport.refreshAll();
		showReadOnly();
		for (ThrowingRunnable r : formSupport.loadListeners)
			formSupport.guard(r::run);
		// A form of lines runs its onLoad when its line is saved (writeLine), not as it is read.
		if (!(formSupport.master instanceof BaseForm))
			formSupport.guard(this::onLoad);
		formSupport.guard(this::afterLoad);
		formSupport.guard(this::onRecordLoaded);
		formSupport.guard(this::cargarDatos);
		formSupport.guard(this::loadExtraFields);
		// The same hook under the other names the forms give it, then what they work out from the record.
		formSupport.guard(this::onLoaded);
		formSupport.guard(this::showRecord);
		formSupport.guard(this::updateState);
		formSupport.guard(this::updateCheckboxes);
		formSupport.guard(this::updateCalculatedFields);
		formSupport.guard(this::recalculate);
		formSupport.guard(this::recalculateTotals);
		formSupport.guard(this::refreshFields);
		if (formOwner instanceof BaseWindow)
			((BaseWindow) formOwner).recordShown(this, formSupport.fields);
		showFollowers();
		keepDetails();
		shownHooks();
	}

	/** The hooks of a record or a new one shown: what follows it (a client's references), then the field the user goes on at. */
	void shownHooks()
	{
		formSupport.guard(this::recordChanged);
		formSupport.guard(this::focusInput);
	}

	/**
	 * Takes the values as the record read or saved, in savedFields' own entries, which are refilled
	 * and not replaced: the entries that a form made follow its fields (a job's totals) stay so.
	 */
	void keepSaved(FieldMap values)
	{
		for (String c : values.getColumnNames())
			if (formSupport.saved.getField(c) != formSupport.fields.getField(c))
				formSupport.saved.put(c, values.get(c));
	}

	/** Takes the detail rows' values as read or saved. */
	void keepDetails()
	{
		for (FormSupport.Link l : details)
			l.saved = new FieldMap(l.target);
	}

	/** The lists of the window whose master is this form (lines of another table, or of its own: a category's children) show the lines of its record. */
	void showFollowers()
	{
		if (formOwner instanceof BaseWindow)
			for (BaseForm g : ((BaseWindow) formOwner).forms)
				if (g != this && g.formSupport.master == this && g instanceof BaseAccessPanel && g.formSupport.grid != null)
					g.formSupport.guard(() -> g.followMaster(this));
	}

	/**
	 * Shows in the grid the lines whose leading key columns hold the master record's key (none
	 * while the master holds a new record), and clears the line's fields but that key.
	 */
	void followMaster(BaseForm m)
	{
		formSupport.quiet++;
		try
		{
			followKey(m);
		}
		finally
		{
			formSupport.quiet--;
		}
	}

	/** A new line that the user starts (BaseWindow.newLine): the line follows its master, then the hooks of a new one shown. */
	void follow(BaseForm m)
	{
		followMaster(m);
		shownHooks();
	}

	void followKey(BaseForm m)
	{
		// The master's columns that the lines' leading key holds: those named to setMaster (a client's CODIGO for CLIENTE), else its key.
		String named = (String) formSupport.params.get("masterColumns");
		List<String> cols = named != null ? Arrays.asList(named.split(",")) : m.keys();
		Object[] key = new Object[cols.size()];
		if (!m.newRecord)
			for (int i = 0; i < key.length; i++)
				key[i] = m.formSupport.saved.get(cols.get(i).trim());
		// The grid's rows carry the form's columns, which its computed columns read (a note line's TIPOLIN).
		for (String c : storedColumns())
			formSupport.grid.field(c);
		// The values the form's own filter gives its lines beside the master's key (a client's pending collections), else its constants.
		FieldMap filter = defaultFilter();
		if (filter == null)
			filter = constants();
		if (filter != null)
			formSupport.grid.setFilter(filter);
		formSupport.grid.setMasterKey(key);
		clearRecord();
		formSupport.fields.clear();
		// The maps that the links read are cleared with the fields: the same key typed again reads them again.
		formSupport.forget();
		formSupport.applyDefaults();
		for (int i = 0; i < key.length && i < keys().size(); i++)
			formSupport.fields.put(keys().get(i), key[i]);
		keepSaved(formSupport.fields);
		newRecord = true;
		newRecordShown();
		// The line's own lists (a contract line's billed notes) follow its new line.
		showFollowers();
	}

	/** The hooks of leaving the record shown, run before the fields are cleared. */
	void clearRecord()
	{
		// A hook that reloads the form (and so clears it again) runs them once.
		if (clearing)
			return;
		clearing = true;
		try
		{
			formSupport.guard(this::clear);
			formSupport.guard(this::clearFields);
			formSupport.guard(this::resetFields);
			formSupport.guard(this::onClear);
			formSupport.guard(this::onReload);
		}
		finally
		{
			clearing = false;
		}
	}

	boolean clearing;

	/** The hooks of a new record, run after its defaults are in: the defaults that the form works out, then the rest. */
	void newRecordShown()
	{
		// No row of the form's grid is shown as the one that the fields hold, so a click on any row loads it.
		if (formSupport.grid != null)
			formSupport.grid.dropCurrentRow();
		formSupport.guard(this::setDefaults);
		formSupport.guard(this::refreshDefaults);
		formSupport.guard(this::loadDefaults);
		if (!(formSupport.master instanceof BaseForm))
			formSupport.guard(this::onInsert);
		formSupport.guard(this::onNew);
		formSupport.guard(this::onNewRecord);
		formSupport.guard(this::prepareNew);
		formSupport.guard(this::initNew);
		formSupport.guard(this::startInsert);
		for (ThrowingRunnable r : newListeners)
			formSupport.guard(r::run);
	}

	/** What follows the record shown that a new record empties too (a Documentos tab's list), run after the hooks above. */
	final List<ThrowingRunnable> newListeners = new ArrayList<>();

	/** Reads the lookups and links that the new record's values select (a new document's default series and what it brings). */
	void refreshDefaults() throws SQLException
	{
		for (FormSupport.Lookup l : formSupport.lookups)
			if (l.code != null && l.code.getObject() != null)
				formSupport.refresh(l);
		for (FormSupport.Link l : formSupport.links)
			if (l.target != null && !formSupport.values(l).contains(null))
				formSupport.refresh(l);
	}

	/** Shows the row with the given key values; false when there is none. */
	public boolean find(Object... key) throws SQLException
	{
		return show(findSql(), key);
	}

	public boolean seek(Object... key) throws SQLException { return find(key); }

	/** Shows the row whose key columns hold the values of the map's; false when there is none. */
	public boolean locate(FieldMap key) throws SQLException
	{
		return find(keyValues(key));
	}

	/** Shows the first row of an order whose columns are at or after the given values. */
	public boolean findBy(int order, Object... values) throws SQLException
	{
		orderIndex = order;
		List<String> cols = orderColumns(order).subList(0, values.length);
		return show(seekSql(cols, true, true, values), fixedValues(seekParams(cols, values)));
	}

	static Object[] seekParams(List<String> cols, Object[] values)
	{
		List<Object> p = new ArrayList<>();
		for (int i = 0; i < cols.size(); i++)
			for (int j = 0; j <= i; j++)
				if (values[j] != null)
					p.add(values[j]);
		return p.toArray();
	}

	public boolean first() throws SQLException
	{
		return show(selectSql() + where(fixed()) + orderBy(orderColumns(orderIndex), true), fixedValues());
	}

	public boolean last() throws SQLException
	{
		return show(selectSql() + where(fixed()) + orderBy(orderColumns(orderIndex), false), fixedValues());
	}

	/** Moves forwards (or backwards) from the record shown in the current order. */
	public boolean next() throws SQLException
	{
		return step(true);
	}

	public boolean previous() throws SQLException
	{
		return step(false);
	}

	boolean step(boolean forward) throws SQLException
	{
		if (newRecord)
			return forward ? first() : last();
		List<String> cols = orderColumns(orderIndex);
		Object[] values = new Object[cols.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = formSupport.saved.get(cols.get(i));
		return show(seekSql(cols, forward, false, values), fixedValues(seekParams(cols, values)));
	}

	/** Shows the record again as the table holds it now (or a new one if it is gone). */
	public void reloadRecord() throws SQLException
	{
		if (newRecord || !find(keyValues(formSupport.saved)))
			newRecord();
	}

	Object[] keyValues(FieldMap m)
	{
		List<String> k = keys();
		Object[] v = new Object[k.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = m.get(k.get(i));
		return v;
	}

	/** Clears the fields for a new record and puts in the default values. */
	public void newRecord()
	{
		formSupport.quiet++;
		try
		{
			startNewRecord();
		}
		finally
		{
			formSupport.quiet--;
		}
	}

	void startNewRecord()
	{
		clearRecord();
		Object[] kept = new Object[fixedColumns.size()];
		for (int i = 0; i < kept.length; i++)
			kept[i] = formSupport.fields.get(fixedColumns.get(i));
		formSupport.fields.clear();
		for (int i = 0; i < kept.length; i++)
			formSupport.fields.put(fixedColumns.get(i), kept[i]);
		// The row written with the record (its contact data) starts empty too.
		for (FormSupport.Link l : details)
			l.target.clear();
		// The maps that the links read are cleared with the fields: the same key typed again reads them again.
		formSupport.forget();
		formSupport.applyDefaults();
		keepSaved(formSupport.fields);
		keepDetails();
		newRecord = true;
		showReadOnly();
		newRecordShown();
		if (formOwner instanceof BaseWindow)
			((BaseWindow) formOwner).recordShown(this, null);
		showFollowers();
		shownHooks();
	}

	/**
	 * Saves the record: checks the required columns and the validators, then inserts a new
	 * record or updates the one read, found by the key it was read with.
	 */
	public void update() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		try
		{
			boolean inserting = newRecord;
			checkSave();
			// What the form works out or checks before its record is written, under each name it gives it.
			prepareSave();
			// The fields that the form declares required are asked for before its own checks read them (JobForm's client); the key still to be numbered after.
			formSupport.checkRequired(inserting ? keys().get(keys().size() - 1) : null);
			validateBeforeSave();
			validateArticle();
			checkBilledChanges();
			checkRecord();
			if (!confirmChanges() || !confirmPriceUpdate() || !confirmarCambios())
				return;
			autoCode();
			checkKeys();
			formSupport.validate();
			// What the form sets on its record just before it is written (a finished order's end date).
			for (ThrowingRunnable r : saveListeners)
				r.run();
			// A stored record that may not change (an access) refuses the change; one saved under another key may refuse it
			// (the main warehouse), as its changeKey reads the key from the fields: they show the stored one while it runs.
			if (!inserting)
				checkUser();
			if (!inserting && !Arrays.equals(keyValues(formSupport.fields), keyValues(formSupport.saved)))
			{
				Object[] typed = keyValues(formSupport.fields);
				formSupport.quiet++;
				try
				{
					for (String k : keys())
						formSupport.fields.put(k, formSupport.saved.get(k));
					changeKey();
				}
				finally
				{
					for (int i = 0; i < typed.length; i++)
						formSupport.fields.put(keys().get(i), typed[i]);
					formSupport.quiet--;
				}
			}
			// The record and the user it grants (an access through USER_ADMIN) are stored together or not at all.
			FieldMap before = new FieldMap(formSupport.saved);
			try
			{
				formSupport.transaction(() -> {
					if (formSupport.master instanceof BaseForm)
						writeLine(inserting);
					else
						write();
					if (inserting)
						createUser();
				});
			}
			catch (Exception e)
			{
				keepSaved(before);
				newRecord = inserting;
				throw e;
			}
		}
		catch (Exception e)
		{
			throw FormSupport.sneaky(e);
		}
		// A line form shows the saved line in its grid.
		if (formSupport.grid != null)
			formSupport.grid.reload();
		formSupport.guard(this::saveLine);
		// What the form checks once its record is written (a breakdown that holds its own article) refuses the save,
		// which save's transaction then undoes.
		try
		{
			afterSave();
		}
		catch (ValidationException e)
		{
			throw FormSupport.sneaky(e);
		}
	}

	/**
	 * Writes a line through the hooks of a line saved, onInsert for a new one and onLoad for one
	 * read, whose base writes it: what they check comes before the write (a finished production
	 * order's lines), what they read again after it.
	 */
	void writeLine(boolean inserting) throws Exception
	{
		writingLine = true;
		try
		{
			if (inserting)
				onInsert();
			else
				onLoad();
		}
		finally
		{
			writingLine = false;
		}
	}

	/** True while a line is written through its hooks (writeLine). */
	boolean writingLine;

	void write() throws Exception
	{
		List<String> cols = storedColumns();
		boolean inserting = newRecord;
		// A form that writes its record itself (a user through USER_ADMIN) does so in its insertRecord or updateRecord.
		if (BaseWindow.overrides(this, BaseForm.class, inserting ? "insertRecord" : "updateRecord"))
		{
			if (inserting)
				insertRecord();
			else
				updateRecord();
		}
		// A form whose procedure's class binds no table writes through it as it deletes, handing it the table (Contract's
		// dates carried to its lines); but a party's (BaseDocument), whose rows of several tables the form writes itself,
		// and a record given another key (a size renamed), which the class would seek by the new one. Where the class binds
		// the table, such a record (an article's code) takes the new key first, the rows that name it following by their
		// keys, and the class finds it by that.
		else if (procedure() != null || ownsNoTable() && !BaseDocument.class.isAssignableFrom(data.jdbc.XDriver.getProcedure((String) formSupport.params.get("procedure")))
			&& (inserting || Arrays.equals(keyValues(formSupport.fields), keyValues(formSupport.saved))))
		{
			if (!inserting && !Arrays.equals(keyValues(formSupport.fields), keyValues(formSupport.saved)))
				writeRow("UPDATE " + table + " SET " + String.join("=?,", keys()) + "=?" + where(keys()), formSupport.fields, keys(), formSupport.saved, keys());
			call(inserting ? "INSERT" : "UPDATE");
		}
		else
			try (PreparedStatement ps = connection().prepareStatement(inserting ? insertSql() : updateSql()))
			{
				int i = 1;
				for (String c : cols)
					ps.setObject(i++, formSupport.fields.get(c));
				if (!inserting)
					for (Object k : keyValues(formSupport.saved))
						ps.setObject(i++, k);
				if (ps.executeUpdate() == 0)
					throw new SQLException("El registro ya no existe.");
			}
		// The record is written: a detail that fails is written again by the next save, an update.
		// Its details are found by the key it had, and take the new one (a party given another code).
		FieldMap had = new FieldMap(inserting ? formSupport.fields : formSupport.saved);
		keepSaved(formSupport.fields);
		newRecord = false;
		for (FormSupport.Link l : details)
			writeDetail(l, had);
		keepDetails();
	}

	/**
	 * The form's procedure, when a class runs it on the form's rows; without one the form writes
	 * its table itself. A class that binds no table as it opens (a document of several tables, such
	 * as a party and its CONTACTOS, or a class told its table by other commands) is none, unless it
	 * opens the table of the form named to it (sharedBy); it is handed the form's table (ownsNoTable).
	 */
	String procedure()
	{
		String name = (String) formSupport.params.get("procedure");
		Class handler = name == null ? null : data.jdbc.XDriver.getProcedure(name);
		return handler != null && (bindsTable(handler, null) || sharedBy() != null) ? name : null;
	}

	/**
	 * The form's name, when its procedure's class is one that several forms share: it binds no
	 * table as it opens, but opens the table of the form named to it (PurchaseOrderLine.reloadLines:
	 * COMPEDLIN or VENPEDLIN), which each command then carries after the action, as the class's
	 * own commands do (CLONAR, CANONES); else null.
	 */
	String sharedBy()
	{
		Class handler = data.jdbc.XDriver.getProcedure((String) formSupport.params.get("procedure"));
		return handler != null && !bindsTable(handler, null) && bindsTable(handler, getFormName()) ? getFormName() : null;
	}

	/**
	 * True when the form's procedure's class opens no table and is not shared: it works on the
	 * form's table, which the form hands it with the key before the record. A delete runs through
	 * it (StockAdjustmentBrowser deletes the adjustment's lines and their stock with it), and so
	 * does a save, but a party's or one of a record given another key (see write).
	 */
	boolean ownsNoTable()
	{
		String name = (String) formSupport.params.get("procedure");
		Class handler = name == null ? null : data.jdbc.XDriver.getProcedure(name);
		return handler != null && RecordForm.class.isAssignableFrom(handler) && procedure() == null && sharedBy() == null;
	}

	static final java.util.Map<String, Boolean> BINDS_TABLE = new java.util.concurrent.ConcurrentHashMap<>();

	static boolean bindsTable(Class handler, String formName)
	{
		return BINDS_TABLE.computeIfAbsent(handler.getName() + " " + formName, k -> {
			RecordForm form = null;
			try
			{
				form = (RecordForm) handler.getDeclaredConstructor().newInstance();
				if (formName != null)
					form.reloadLines(formName);
				else
					form.open();
			}
			catch (Throwable e)
			{
			}
			return form != null && form.getTableName() != null;
		});
	}

	/**
	 * Writes the record through the form's procedure, as its class's rules want (CALL FRM_table
	 * ('INSERT'|'UPDATE'|'DELETE', row)), and reads back the row that it hands back: the record as
	 * written (numbered) with the columns the procedure adds, such as the document's totals.
	 */
	void call(String action) throws Exception
	{
		FieldMap values = action.equals("DELETE") ? formSupport.saved : formSupport.fields;
		XMap row = new XMap();
		for (String c : storedColumns())
			row.put(c, values.get(c));
		row.putAll(handed);
		Object extra = formSupport.params.get("extraParameter");
		String shared = sharedBy();
		boolean handTable = ownsNoTable();
		try (PreparedStatement ps = connection().prepareStatement("CALL " + formSupport.params.get("procedure") + " ('" + action + "',"
			+ (shared != null ? "?," : "") + (handTable ? "?,?," : "") + "?" + (extra != null ? ",?" : "") + ")"))
		{
			int i = 1;
			if (shared != null)
				ps.setObject(i++, shared);
			if (handTable)
			{
				ps.setObject(i++, table);
				ps.setObject(i++, String.join(",", keys()));
			}
			ps.setObject(i++, row);
			if (extra != null)
				ps.setObject(i, extra);
			ResultSet rs = ps.executeQuery();
			if (rs != null && rs.next())
			{
				formSupport.quiet++;
				try
				{
					if (!action.equals("DELETE"))
						formSupport.fields.load(rs);
					rowReturned(rs, action);
				}
				finally
				{
					formSupport.quiet--;
				}
			}
		}
	}

	/** Runs the hooks that read the procedure's row (each form names it its own way). */
	void rowReturned(ResultSet rs, String action) throws Exception
	{
		loadRecord(rs, action);
		onRowLoaded(rs, action);
		afterLoad(rs, action);
		readHeader(rs, action);
		processResultSet(rs, action);
		readResult(rs, action);
		loadRow(rs, action);
		loadTotals(rs, action);
	}

	/** Tables whose one row per record (a party's CONTACTOS) is written with the record. */
	final List<FormSupport.Link> details = new ArrayList<>();

	/** Updates, or else inserts, a detail row: only of another table, keyed by the record's own key values, found by those it had. */
	void writeDetail(FormSupport.Link l, FieldMap had) throws SQLException
	{
		List<String> keys = Arrays.asList(l.columns.split(",")), cols = Arrays.asList(l.target.getColumnNames());
		for (String k : keys)
			if (l.table.equals(table) || !formSupport.fields.containsKey(k) || l.target.get(k) == null || !l.target.get(k).equals(formSupport.fields.get(k)))
				return;
		if (writeRow("UPDATE " + l.table + " SET " + String.join("=?,", cols) + "=? WHERE " + String.join("=? AND ", keys) + "=?", l.target, cols, had, keys) == 0)
			writeRow("INSERT INTO " + l.table + " (" + String.join(",", cols) + ") VALUES (?" + ",?".repeat(cols.size() - 1) + ")", l.target, cols, had, List.of());
	}

	/** Deletes the detail row of the record deleted (its contact data): only of another table, keyed by the record's own key values. */
	void deleteDetail(FormSupport.Link l) throws SQLException
	{
		List<String> keys = Arrays.asList(l.columns.split(","));
		for (String k : keys)
			if (l.table.equals(table) || !formSupport.saved.containsKey(k) || l.target.get(k) == null || !l.target.get(k).equals(formSupport.saved.get(k)))
				return;
		writeRow("DELETE FROM " + l.table + " WHERE " + String.join("=? AND ", keys) + "=?", l.target, List.of(), l.target, keys);
	}

	int writeRow(String sql, FieldMap row, List<String> cols, FieldMap keyed, List<String> keys) throws SQLException
	{
		try (PreparedStatement ps = connection().prepareStatement(sql))
		{
			int i = 1;
			for (String c : cols)
				ps.setObject(i++, row.get(c));
			for (String k : keys)
				ps.setObject(i++, keyed.get(k));
			return ps.executeUpdate();
		}
	}

	/** Deletes the record read, by the key it was read with, and starts a new one. */
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		if (newRecord)
			return;
		if (!allowed("delete"))
			throw FormSupport.sneaky(new ValidationException("No se permite borrar registros."));
		try
		{
			if (procedure() != null || ownsNoTable())
				call("DELETE");
			else
				try (PreparedStatement ps = connection().prepareStatement(deleteSql()))
				{
					Object[] k = keyValues(formSupport.saved);
					for (int i = 0; i < k.length; i++)
						ps.setObject(i + 1, k[i]);
					ps.executeUpdate();
				}
		}
		catch (Exception e)
		{
			throw FormSupport.sneaky(e);
		}
		for (FormSupport.Link l : details)
			formSupport.guard(() -> deleteDetail(l));
		dropUser();
		newRecord();
		formSupport.guard(this::afterDelete);
	}

	/** Saves the record's changes, where it has any, and reads it again as the table holds it: with what a procedure wrote in it (the client that Alta de cliente gives a quote). */
	public void commitChanges() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		try
		{
			if (isModified())
				save();
			refresh();
		}
		catch (Exception e)
		{
			throw FormSupport.sneaky(e);
		}
	}

	public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		try
		{
			// A form that saves under a Spanish name of its own (and calls super for the save itself) saves through it;
			// one whose save under that name calls save() (ContactForm.guardar) gets the save itself there.
			// The save itself is the form's saveRecord (a job's notice asked after it), then the hook of a save accepted.
			if (savingByName || !BaseWindow.overrides(this, BaseForm.class, "guardarCambios") && !BaseWindow.overrides(this, BaseForm.class, "guardar"))
			{
				// The form's steps after its write (a lot's stock adjustment) are one transaction with it: one that refuses
				// leaves nothing written, and the form and its grid as before the write, its fields as the user typed them
				// (not as the save set them: a lot's stock put back, a number given before the check that refused).
				boolean inserting = newRecord;
				FieldMap before = new FieldMap(formSupport.saved);
				FieldMap typed = new FieldMap(formSupport.fields);
				try
				{
					formSupport.transaction(this::saveRecord);
				}
				catch (Exception e)
				{
					boolean written = !before.sameValues(formSupport.saved, formSupport.saved.getColumnNames());
					keepSaved(before);
					newRecord = inserting;
					if (written && formSupport.grid != null)
					{
						formSupport.grid.dropCurrentRow();
						formSupport.grid.reload();
					}
					for (String c : formSupport.fields.changedFields(typed))
						formSupport.fields.put(c, typed.get(c));
					throw e;
				}
				accept();
			}
			else
			{
				savingByName = true;
				try
				{
					if (BaseWindow.overrides(this, BaseForm.class, "guardarCambios"))
						guardarCambios();
					else
						guardar();
				}
				finally
				{
					savingByName = false;
				}
			}
		}
		catch (Exception e)
		{
			throw FormSupport.sneaky(e);
		}
	}

	boolean savingByName;

	public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		try
		{
			delete();
		}
		catch (Exception e)
		{
			throw FormSupport.sneaky(e);
		}
	}

	public boolean canClose() throws IOException, SQLException
	{
		return true;
	}

	/** Enables or disables a field of the form. */
	public void setEnabled(Object field, boolean on)
	{
		formSupport.enable(field, on);
	}

	// ---- the short names that some callers use

	public void e(boolean on) { formSupport.option("e", on); }
	public void setSearchColumnNames(String searchColumns) { formSupport.params.put("searchColumns", searchColumns); }

	// ---- hooks that subclasses fill in (run at the points their names tell)

	public void onLoad() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { writeByHook(); }
	public void afterLoad() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { }
	public void onRecordLoaded() { }
	public void onInsert() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { writeByHook(); }
	/** The base of a line's hooks of a line saved: the write, while writeLine runs them. */
	void writeByHook() { if (writingLine) try { write(); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void afterSave() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { }
	public void afterDelete() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException { }

	// ---- members the forms share with the windows and dialogs

	public FieldMap getFields() { return formSupport.fields; }
	public void setFieldLabel(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public void setKey(String columns) { formSupport.keys(columns); }
	public void bindLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setOrderFields(String columns) { formSupport.order(columns); }
	public void setDefaultValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setPrimaryKey(String columns) { formSupport.keys(columns); }
	public void setSearchFields(String searchFields) { formSupport.params.put("setSearchFields", searchFields); }
	public void addNameLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	/** The name of a field that must be given: saving without it says "Falta <name>.". */
	public void setLabel(ObjectHolder field, String label) { formSupport.labels.put(field, label); formSupport.require(field, label); }
	/** A value that the field takes on a new record (a format's printed captions, InvoiceFormEditor.setDefaults). */
	public void setLabel(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void bindForeignLookup(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	public void setDefault(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setSearchColumns(String searchColumns) { formSupport.params.put("setSearchColumns", searchColumns); }
	public void setRequired(ObjectHolder field, String label) { formSupport.require(field, label); }
	public void setQuickEdit(boolean on) { formSupport.option("setQuickEdit", on); }
	public ParamSet getRecord() { return formSupport.fields; }
	public void setBrowseFields(String browseFields) { formSupport.params.put("setBrowseFields", browseFields); }
	public void addSearchColumn(String searchColumn, String unused) { formSupport.params.put("addSearchColumn", searchColumn); }
	public void setKeyColumns(String columns) { formSupport.keys(columns); }
	public void addSearchColumns(String searchColumns) { formSupport.params.put("addSearchColumns", searchColumns); }
	public JPanel getContentPanel() { return formSupport.content(); }
	public void setFieldEditable(Object field, boolean on) { formSupport.enable(field, on); }
	public Connection getConnection() { return formSupport.connection(); }
	public void setFieldEnabled(Object field, boolean on) { formSupport.enable(field, on); }
	public void setEditable(Object field, boolean on) { formSupport.enable(field, on); }
	public JPanel getContentArea() { return formSupport.content(); }
	public void addLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setInitialValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public AppContext getContext() { return formSupport.context; }
	public AppContext getApplication() { return formSupport.context; }
	public void addCodeLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setCheckDefault(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	/** A rule of the field: run as the field is left, and again at save (LaborForm's price on the operator and date). */
	public void addValidator(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); formSupport.onExit(field, check::run); }

	/** The reports of the program, to print one with the values of this form (printReport). */
	public AppContext getReports() { return formSupport.context; }

	/**
	 * The chooser of a field: a double click on it, or F4, opens the dialog over the form's
	 * connection; with a code chosen, the field's lookup fills its name again.
	 */
	public void setSelectorDialog(ObjectHolder field, AccountDialog dialog)
	{
		formSupport.onList(field, true, () -> {
			if (dialog.open(this, connection()))
				for (FormSupport.Lookup l : formSupport.lookups)
					if (l.code == field)
						formSupport.refresh(l);
			return true;
		});
	}

	/** The field's starting value (as setDefault): the lines' zero discounts (PurchaseOfferLinesPanel, BudgetLinesForm). */
	public void setMinimum(ObjectHolder field, Object min)
	{
		setDefault(field, min);
	}

	/** The field's starting value, and its label (as setRequiredDefault, the order lines' name for it). */
	public void setMinimum(ObjectHolder field, Object min, String label)
	{
		setRequiredDefault(field, min, label);
	}

	public AppContext getApp() { return formSupport.context; }
	public FieldMap fields() { return formSupport.fields; }
	public void setListColumns(String listColumns) { formSupport.params.put("setListColumns", listColumns); }
	public JPanel getContent() { return formSupport.content(); }
	public void setFormName(String name) { setProcedure(name); formSupport.params.put("formName", name); }
	public void bindLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setDeleteEnabled(boolean on) { setDeleteAllowed(on); }
	public void addSearchField(String searchField) { formSupport.params.put("addSearchField", searchField); }
	public void joinTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setEmptyValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	/** The form's panel, holding (once) what the form's createContent() builds, else the grid that its createColumns built (MailRecipientsWindow). */
	public JPanel getPanel()
	{
		if (getComponentCount() == 0)
		{
			JComponent c = createContent();
			if (c == null)
				c = formSupport.grid;
			if (c != null)
				add(c, BorderLayout.CENTER);
		}
		return formSupport.content();
	}
	public AppContext getMainFrame() { return formSupport.context; }
	public void setInsertable(boolean on) { setInsertAllowed(on); }
	/** Whether the record is being changed: a new one not saved yet, or the one read with a field changed. */
	public boolean isEditing() { return newRecord || isModified(); }
	public void setInsertEnabled(boolean on) { setInsertAllowed(on); }
	public void addLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setDefaultFlag(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addChangeHandler(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public FieldMap getOriginalFieldMap() { return formSupport.saved; }
	/** Reads the record again, and the rows of its grid (that a procedure changed together: CANONES, COPIAR). */
	public void reload() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { formSupport.refresh(); if (formSupport.grid != null) formSupport.grid.reload(); }
	public void setFieldName(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public void addRelatedTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public JPanel body() { return formSupport.content(); }
	public void setDeletable(boolean on) { setDeleteAllowed(on); }
	public void setOrder(String columns) { formSupport.order(columns); }
	public void enableField(Object field, boolean on) { formSupport.enable(field, on); }
	public void bindDescription(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addCodeLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public FieldMap getSavedRecord() { return formSupport.saved; }
	/** Names the form's procedure (FRM_table), which writes its records: see call. */
	public void setProcedure(String procedure) { formSupport.params.put("procedure", procedure); }
	public void addLookup(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	public void setFormKey(String procedure) { setProcedure(procedure); }
	public void setMandatory(ObjectHolder field, String label) { formSupport.require(field, label); }
	public void setKeyColumn(String columns) { formSupport.keys(columns); }
	/** Whether the form shows no record: no key field holds a value (the lines of an order not saved yet). */
	public boolean isBlank() { return isEmpty(); }
	public AppContext getSession() { return formSupport.context; }
	/** A column whose value (set by the window: a register's warehouse and number) a new record keeps. */
	public void setFixedColumn(String column) { fixedColumns.add(column); }

	final List<String> fixedColumns = new ArrayList<>();
	public JPanel getMainPanel() { return formSupport.content(); }
	public JPanel contentPanel() { return formSupport.content(); }
	public void setDefaultChecked(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setSearchable(boolean on) { setSearchAllowed(on); }
	public FieldMap getSavedRow() { return formSupport.saved; }
	public String getDialogTitle() { return (String) formSupport.params.get("title"); }
	/** Whether no key field holds a value; a form keyed by its order, by its first column (a client's code). */
	public boolean isEmpty() { for (String k : keys()) if (!formSupport.fields.isEmpty(k)) return false; return true; }
	public void setKeys(String columns) { formSupport.keys(columns); }
	public void setKeyField(String columns) { formSupport.keys(columns); }
	public void addOrderField(String columns) { formSupport.order(columns); }
	public void bindCheckedLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void bindHolderLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public FieldMap getOriginalFields() { return formSupport.saved; }
	public void setOrderColumns(String columns) { setOrderBy(columns); }
	public void addReference(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addReference(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setQueryMode(boolean on) { formSupport.option("setQueryMode", on); }
	public void setSearchColumns(String searchColumns, String unused) { formSupport.params.put("setSearchColumns", searchColumns); }
	public void linkLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void linkTitledLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setCanInsert(boolean on) { setInsertAllowed(on); }
	public void setCanDelete(boolean on) { setDeleteAllowed(on); }
	public void addSearch(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setNavigable(boolean on) { formSupport.option("setNavigable", on); }
	public void showError(Throwable error) { formSupport.showError(error); }
	public Object[] getKey() { return formSupport.currentKey(); }
	public void addWatchedField(ObjectHolder field) { formSupport.track(field); }
	public void addIndex(String columns) { formSupport.order(columns); }
	/** The row written with the record in another table: a key typed with no row there yet (a new record's) keeps what the form gave it. */
	public void addDetailTable(String columns, FieldMap fields, String table) { FormSupport.Link l = formSupport.link(columns, fields, table, null); l.keepUnknown = true; details.add(l); }
	public void addKeyLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	/** Runs a job in one transaction; its failure, undone, stops the caller, whose action shows it. */
	public void runInTransaction(ThrowingRunnable job) { runTransaction(job); }
	public void setComponentEnabled(Object field, boolean on) { formSupport.enable(field, on); }
	public void addRelation(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public AppContext app() { return formSupport.context; }
	public void addNameLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public FieldMap getFilterMap() { return formSupport.fields; }
	public void addDescription(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void setEditableOnNew(ObjectHolder field) { formSupport.track(field); }
	public Object[] getRecordKey() { return formSupport.currentKey(); }
	public Object getOwnerWindow() { return null; }
	public void setProtected(ObjectHolder field) { formSupport.track(field); }
	public void addNameLookup(String column, ObjectHolder name, String table, String title) { formSupport.lookup(formSupport.fields.getField(column), name, table, title); }
	public void s(boolean on) { formSupport.option("s", on); }
	/** Whether the rows are edited in the grid (SupplierTariffForm: false, its lines are entered in the form), which no grid here does. */
	public void setEditable(boolean on) { formSupport.option("setEditable", on); }
	public void r(boolean on) { formSupport.option("r", on); }
	/** In lookup mode, leaving the key field with a code shows that record, as Buscar does (the client of the references window). */
	public void setLookupMode(boolean on) { formSupport.option("setLookupMode", on); }

	boolean lookupBound;

	@Override
	public void addNotify()
	{
		super.addNotify();
		// The key field is bound once the form is built, before it is shown.
		if (formSupport.option("setLookupMode", false, false) && !lookupBound && !columns().isEmpty())
		{
			lookupBound = true;
			String key = keys().get(0);
			formSupport.onExit(formSupport.fields.getField(key), () -> {
				if (!formSupport.fields.isEmpty(key) && !java.util.Objects.equals(formSupport.fields.get(key), formSupport.saved.get(key)))
					BaseWindow.find(this);
			});
		}
	}
	public void setReferenced(boolean on) { formSupport.option("setReferenced", on); }
	/** The window whose other forms (the detail lists) follow this form's record. */
	public BaseWindow getLinks() { return (BaseWindow) formOwner; }
	public void setCodeEditable(boolean on) { setKeyEditable(on); }
	public void setFormId(String procedure) { setProcedure(procedure); }
	public void setNewAllowed(boolean on) { setInsertAllowed(on); }
	public void load() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { formSupport.refresh(); }
	public void performDelete(ThrowingRunnable job) { formSupport.guard(() -> formSupport.transaction(job::run)); }
	public void setAutoNumberColumn(String autoNumberColumn) { formSupport.params.put("setAutoNumberColumn", autoNumberColumn); }
	public void bindProcedure(String columns, FieldMap fields, String table, boolean unused) { formSupport.link(columns, fields, table, null); }
	public void bindSearch(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void bindBrowse(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addLinkedTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addLinkedTable(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public FieldMap getCurrentValues() { return formSupport.fields; }
	public void addPendingSearch(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addSearch(String search, String unused) { formSupport.params.put("addSearch", search); }
	public AppContext getParentWindow() { return formSupport.context; }
	public void runTask(ThrowingRunnable job) { formSupport.guard(job::run); }
	public JPanel createCodePanelFields() { return new JPanel(new java.awt.BorderLayout()); }
	public void setDescription(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public void setAllowInsert(boolean on) { setInsertAllowed(on); }
	public void setAllowDelete(boolean on) { setDeleteAllowed(on); }
	/** The value the column takes while empty (on a new record). */
	public void setColumnRange(String column, Object value) { formSupport.setDefault(column, value); }
	public void addLookup(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void addMultiLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setAutoLoad(boolean on) { formSupport.option("setAutoLoad", on); }
	public void setLookup(String lookup, String unused) { formSupport.params.put("setLookup", lookup); }
	public void setFilterField(ObjectHolder field) { formSupport.track(field); }
	public void setEditMode(boolean on) { formSupport.option("setEditMode", on); }
	public void setNewRecordValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void runAction(ThrowingRunnable job) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.guard(job::run); }
	public String getSearchFields() { return (String) formSupport.params.get("setSearchFields"); }
	public void addJoin(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void onRecordLoaded(ThrowingRunnable listener) { formSupport.loadListeners.add(listener); }
	public void setLookupView(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setEditEnabled(boolean on) { setUpdateAllowed(on); }
	public void addJoinedTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addReferencedTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addDerivedTable(String columns, FieldMap fields, String table, boolean unused) { formSupport.link(columns, fields, table, null); }
	public void onChange(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void setColumnLabel(String column, String label) { formSupport.params.put("setColumnLabel", column); }
	public void addRecordListener(ThrowingRunnable listener) { formSupport.loadListeners.add(listener); }
	public void setRecordFilter(String recordFilter) { formSupport.params.put("setRecordFilter", recordFilter); }
	public void linkTable(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	public FieldMap getOriginalRecord() { return formSupport.saved; }
	public void setBrowseOnly(boolean on) { setReadOnly(on); }
	/** The order of the rows; a form that names no key columns is keyed by it. */
	public void setOrderBy(String columns)
	{
		formSupport.order(columns);
		if (formSupport.keyColumns.isEmpty())
			formSupport.keys(columns);
	}
	public void runGuarded(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void setLineOrdered(boolean on) { formSupport.option("setLineOrdered", on); }
	public void setDefault(String column, boolean value) { formSupport.setDefault(column, value); }
	/** After a save or a delete: whether the form holds no stored record (a delete leaves it on a new one). */
	public boolean isDeleting() { return newRecord; }
	public FieldMap originalFields() { return formSupport.saved; }
	public AppContext mainWindow() { return formSupport.context; }
	public String title() { return (String) formSupport.params.get("title"); }
	public void setPrintAllowed(boolean on) { formSupport.option("setPrintAllowed", on); }
	public void setColumnEmptyValue(String column, Object value) { formSupport.setDefault(column, value); }
	public void addSelect(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addLoadListener(ThrowingRunnable listener) { formSupport.loadListeners.add(listener); }
	public void addValueHandler(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void addEditHandler(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void runWithConnection(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void addMappedReference(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	/** Whether the lists that follow this form's record (its lines) hold a row. */
	public boolean hasDetails()
	{
		if (formOwner instanceof BaseWindow)
			for (BaseForm g : ((BaseWindow) formOwner).forms)
				if (g != this && g.formSupport.master == this && g.formSupport.grid != null && g.formSupport.grid.hasRows())
					return true;
		return false;
	}
	public void setInitial(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setManualUpdate(boolean on) { formSupport.option("setManualUpdate", on); }
	public void setListColumns(String listColumns, String unused) { formSupport.params.put("setListColumns", listColumns); }
	public void bindLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void addLookupField(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setDefaultProvider(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addFieldListener(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public String getCaption() { return (String) formSupport.params.get("title"); }
	public void q(boolean on) { formSupport.option("q", on); }
	public void addDetailLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addHidden(String column) { formSupport.params.put("addHidden", column); }
	public void addSource(ObjectHolder field) { formSupport.track(field); }
	public void runSafely(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void setFilterColumn(String filterColumn) { formSupport.params.put("setFilterColumn", filterColumn); }
	public void addLookupTable(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addSearch(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void enableEditing(boolean on) { formSupport.option("enableEditing", on); }
	public AppContext getAppContext() { return formSupport.context; }
	public void addKeyFilter(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addProcedureFields(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setUpdatable(boolean on) { setUpdateAllowed(on); }
	public void setBrowse(String browse, String unused) { formSupport.params.put("setBrowse", browse); }
	public void setFilter(String filter) { formSupport.params.put("setFilter", filter); }
	public void addCheckedRelation(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addDependentRelation(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	protected JComponent createGeneralPanel() { return null; }
	/** The "Documentos" tab: the documents' list that the form gives (getContentComponent), else the list of those kept for its record. */
	public JPanel createDocumentsPanel()
	{
		JPanel p = new JPanel(new java.awt.BorderLayout());
		p.add(getContentComponent() != null ? getContentComponent() : new ActionBar(formOwner, this).buildDocumentsPanel());
		return p;
	}
	protected JComponent getContentComponent() { return null; } // hook
	protected JPanel createHeaderPanel() { return new JPanel(new java.awt.BorderLayout()); }
	/** Puts a value into a column of the record that save writes. */
	public void updateColumn(String column, Object value) { formSupport.fields.put(column, value); }
	public void setBooleanDefault(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addLinkedLookup(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	public AppContext windowManager() { return formSupport.context; }
	public void setAuditable(boolean on) { formSupport.option("setAuditable", on); }
	public void addTypeLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setRequired(ObjectHolder field) { formSupport.require(field, null); }
	protected JComponent buildGeneralPanel() { return null; }
	protected JComponent buildOtherPanel() { return null; }
	public void setNewRecordsAllowed(boolean on) { setInsertAllowed(on); }
	public void addLinkedTable(String columns, ParamSet fields, String table) { formSupport.link(columns, (FieldMap) fields, table, null); }
	public void bindLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setMandatory(ObjectHolder field) { formSupport.require(field, null); }
	public JPanel createGeneralTab() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel createOtherTab() { return new JPanel(new java.awt.BorderLayout()); }
	public void setLoadEnabled(boolean on) { formSupport.option("setLoadEnabled", on); }
	public void setSqlInsertEnabled(boolean on) { formSupport.option("setSqlInsertEnabled", on); }
	public void setSaveEnabled(boolean on) { formSupport.option("setSaveEnabled", on); }
	public void setCancellationEnabled(boolean on) { formSupport.option("setCancellationEnabled", on); }
	public void runInBackground(ThrowingRunnable job) { formSupport.guard(job::run); }
	/** Shows the record whose key the fields hold where it is another (the row that a window's selectRecord copied into them), else reads the record again. */
	public void refresh() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException
	{
		if (Arrays.equals(keyValues(formSupport.fields), keyValues(formSupport.saved)) || !find(keyValues(formSupport.fields)))
			formSupport.refresh();
	}
	public void setNumbering(boolean on) { formSupport.option("setNumbering", on); }
	public void addReferenceLookup(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	public void addSaveListener(ThrowingRunnable listener) { saveListeners.add(listener); }
	/** What runs before the record is written (update). */
	final List<ThrowingRunnable> saveListeners = new ArrayList<>();
	public void setLookupTable(String lookupTable, String unused) { formSupport.params.put("setLookupTable", lookupTable); }
	public void k(boolean on) { formSupport.option("k", on); }
	public void addLookup(String columns, FieldMap fields, String table, String unused, FieldMap unused2, String unused3) { formSupport.link(columns, fields, table, null); }
	public void finish() { formSupport.close(); }
	public void bindTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public AppContext appContext() { return formSupport.context; }
	public AppContext getMainApp() { return formSupport.context; }
	public String tableName() { return (String) formSupport.params.get("tableName"); }
	public FieldMap savedFields() { return formSupport.saved; }
	public FieldMap currentFields() { return formSupport.fields; }
	public void addConditionField(ObjectHolder field) { formSupport.track(field); }
	public void bindCodeLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void linkFields(ObjectHolder code, ObjectHolder name) { formSupport.lookup(code, name, null, null); }
	public void chainLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void addEditListener(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public FieldMap getSavedFieldMap() { return formSupport.saved; }
	public void addOptionalLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addHolderLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void execute(ThrowingRunnable job) throws java.sql.SQLException { formSupport.guard(job::run); }
	public void setFormCode(String procedure) { setProcedure(procedure); }
	public FieldMap createFieldMap() { return formSupport.fields; }
	public void addDetailLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public FieldMap fieldMap() { return formSupport.fields; }
	public void bindChain(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void bindTable(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void linkTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addValidation(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); }
	public ParamSet recordParams() { return formSupport.fields; }
	public void addParentJoin(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setPrintable(boolean on) { formSupport.option("setPrintable", on); }
	public void addCheckedLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addLinkedLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addChangeListener(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void addLookupListener(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public Object[] getCurrentKey() { return formSupport.currentKey(); }
	public void settabCodeEdit(boolean on) { formSupport.option("settabCodeEdit", on); }
	public void bindLabel(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public void addReferenceTable(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addTitledLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addDependency(ObjectHolder code, ObjectHolder name) { formSupport.lookup(code, name, null, null); }
	public void addNamedLookup(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	public void addSearchLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void updateView() { formSupport.refresh(); }
	public Object[] currentKey() { return formSupport.currentKey(); }
	public void bindTo(Object master) { formSupport.master = master; }
	public void close() throws java.sql.SQLException { formSupport.close(); }
	public void setAutoInit(boolean on) { formSupport.option("setAutoInit", on); }
	public void addRefresh(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void addSupportForm(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addDetailLookup(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public String getKeyColumns() { return String.join(",", keys()); }
	public void setKeepOpen(boolean on) { formSupport.option("setKeepOpen", on); }
	public void setAutoSave(boolean on) { formSupport.option("setAutoSave", on); }
	public void bindContact(ObjectHolder code, ObjectHolder name) { formSupport.lookup(code, name, null, null); }
	public void setColumnDefault(String column, boolean value) { formSupport.setDefault(column, value); }
	public void addKeyedJoin(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	public void addJoin(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void runBusy(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void setDeleted(boolean on) { formSupport.option("setDeleted", on); }
	/** Shows the record whose key the fields hold, as Buscar does. */
	public void findRecord() { formSupport.guard(() -> BaseWindow.find(this)); }
	/** Reads the record again; one with a change not saved yet (a client's new special tariff) keeps it, its detail rows too (its CONTACTOS), and what its fields select is read again. */
	public void refreshRecord() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException
	{
		if (isModified())
			formSupport.refreshAll(details);
		else
			formSupport.refresh();
	}
	public void setBuffered(boolean on) { formSupport.option("setBuffered", on); }
	public void bindTable(String columns, FieldMap fields, String table, String unused, String unused2) { formSupport.link(columns, fields, table, null); }
	public void registerChain(ObjectHolder field) { formSupport.track(field); }
	public void bindAction(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	/** Runs the job in one transaction; a failure, undone, goes on to the caller (which then shows no success). */
	public void runTransaction(ThrowingRunnable job) { try { formSupport.transaction(job::run); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void lookupName(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void registerHolder(ObjectHolder field) { formSupport.track(field); }
	public void addParentLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setDefaultSelected(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setDefaultNumber(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void restoreDefault(ObjectHolder field) { formSupport.track(field); }
	public void setFlag(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public JPanel createTopPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel createNotesPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel textsPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel notesPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public void presetChecked(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	protected FormPanel2 createOptionsPanel() { return null; }
	public JPanel createFooterTextsPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel createTextsPanel() { return new JPanel(new java.awt.BorderLayout()); }
	protected JPanel buildLocalePanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel getTextsPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel getNotesPanel() { return new JPanel(new java.awt.BorderLayout()); }
	protected FormPanel2 createDateFormatPanel() { return null; }
	protected JPanel createFooterPanel() { return new JPanel(new java.awt.BorderLayout()); }
	protected JPanel dateAndLanguagePanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel topPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public void presetChoice(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	protected FormPanel2 formatsPanel() { return null; }
	protected FormPanel2 createFieldsPanel() { return null; }
	public JPanel headerBar() { return new JPanel(new java.awt.BorderLayout()); }
	protected FormPanel2 createFormatPanel() { return null; }
	public JPanel createObservationsPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel buildTrackingPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel buildFollowUpPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public ColumnSet getGrid() { return formSupport.grid(this); }
	public ColumnSet getTable() { return formSupport.grid(this); }
	public ColumnSet getColumns() { return formSupport.grid(this); }
	public ColumnSet grid() { return formSupport.grid(this); }
	public ColumnSet createColumns(int rows) { return formSupport.createGrid(this, rows); }
	public ColumnSet createColumnSet(int rows) { return formSupport.createGrid(this, rows); }
	public void setCopyAllowed(boolean on) { formSupport.option("setCopyAllowed", on); }
	/**
	 * The column of a field: of the form's table, else of a table that a lookup or a link of the
	 * form reads it from (the article's NOMBRE of an order line), which the form's grid then joins
	 * to its rows.
	 */
	public String columnOf(ObjectHolder field)
	{
		String column = formSupport.columnOf(field);
		for (int i = 0; column == null && formSupport.grid != null && i < formSupport.lookups.size(); i++)
		{
			FormSupport.Lookup l = formSupport.lookups.get(i);
			if (l.name == field && !FormSupport.CONTACT_TABLES.contains(l.table))
				// A code field read through a link itself (a bulto line's article) joins on its joined column.
				column = joined("K" + i, l.code == field ? null : columnOf(l.code), l.table, l.codeColumn, l.nameColumn);
		}
		for (int i = 0; column == null && formSupport.grid != null && i < formSupport.links.size(); i++)
		{
			FormSupport.Link l = formSupport.links.get(i);
			for (String n : l.target.getColumnNames())
				if (l.target.getField(n) == field)
				{
					List<String> own = new ArrayList<>();
					for (String k : l.columns.split(","))
					{
						ObjectHolder key = l.target.containsKey(k.trim()) ? l.target.getField(k.trim()) : null;
						// A constant key (a supplier's CONTACTOS row, TIPO 'P') joins on its value, a key that another link fills (the supplier's MONEDA) on that link's column.
						own.add(key == null ? k.trim() : key instanceof lib.util.ConstantValueHolder ? "'" + key.getObject() + "'" : key == field ? null : columnOf(key));
					}
					column = joined("J" + i, own.contains(null) ? null : String.join(",", own), l.table, l.keyColumns, n);
				}
		}
		return column;
	}

	/**
	 * The column of a table that the grid joins by the form's columns (comma separated) to its
	 * rows, under the alias; null when a key of the join is no column of the form (the order's
	 * supplier), the name is no table (a query of the search dialog) or the table has no such
	 * column (OPERARIOS, whose names are CONTACTOS'); the engine's SYS tables are there. A
	 * procedure (CONTRATOS_FACHASTA) is called with the form's columns for each row.
	 */
	@lombok.SneakyThrows
	String joined(String alias, String own, String table, String keyColumns, String column)
	{
		boolean call = table != null && data.jdbc.XDriver.getProcedure(table) != null;
		if (own == null || table == null || !call
			&& !table.startsWith("SYS.") && !(data.jdbc.ConnectionBase.tableExists(connection(), table) && data.jdbc.ConnectionBase.columnExists(connection(), table, column)))
			return null;
		if (formSupport.grid.fields.stream().noneMatch(f -> f.startsWith(alias + ".")))
			if (call)
				formSupport.grid.addJoinTable(table + " (" + own + ") " + alias);
			else
				formSupport.grid.join(own, keyColumns, table + " " + alias);
		formSupport.grid.field(alias + "." + column);
		return alias + "." + column;
	}
	public FieldMap getSubsets() { return formSupport.fields; }
	public void linkMaster(Object master, String columns) { setMaster(master, columns); }
	public ColumnSet createGrid(int rows) { return formSupport.createGrid(this, rows); }
	public String getColumnName(ObjectHolder field) { return columnOf(field); }
	/** The name the form goes by: the one setFormName gives it, else its table (a form whose procedure several forms share: COMPEDLIN). */
	public String getFormName() { return formSupport.params.containsKey("formName") ? (String) formSupport.params.get("formName") : table; }
	public void setCopyEnabled(boolean on) { formSupport.option("setCopyEnabled", on); }
	public void onUpdate(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public JPanel getTablePanel() { return formSupport.grid(this); }
	public String columnFor(ObjectHolder field) { return columnOf(field); }
	public void setMaster(Object master) { formSupport.master = master; }
	public void setRequiredDefault(ObjectHolder field, Object value, String label) { formSupport.setDefault(field, value); formSupport.labels.put(field, label); }
	public void setCanEdit(boolean on) { setUpdateAllowed(on); }
	public void setRefreshAction(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void setSelectable(boolean on) { formSupport.option("setSelectable", on); }
	/** The master form, and its columns (comma separated) that the leading key columns of these lines hold. */
	public void setMaster(Object master, String columns) { formSupport.master = master; formSupport.params.put("masterColumns", columns); }
	public void setMasterForm(Object master) { formSupport.master = master; }
	public void addCommitListener(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	/** True while the form holds a record not stored yet: it can't be cloned nor take a photo, and a new order line takes its sizes and colours. */
	public boolean isLocked() { return newRecord; }
	public void addReference(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void n(boolean on) { formSupport.option("n", on); }
	public void m(boolean on) { formSupport.option("m", on); }
	public void o(boolean on) { formSupport.option("o", on); }
	public String lookupName(ObjectHolder field) { return columnOf(field); }
	public void setLineKeyColumns(String columns) { formSupport.keys(columns); }
	public void addLink(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	/** Binds a column to another form's field, read through: clearing this form's record leaves that field as it is. */
	public void linkColumn(String column, ObjectHolder field) { formSupport.fields.bind(column, new lib.util.DefaultChainedValueHolder(field)); }
	public String getLookupColumn(ObjectHolder field) { return columnOf(field); }
	public void setEditAllowed(boolean on) { setUpdateAllowed(on); }
	public void addLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public AppContext getWindow() { return formSupport.context; }
	public void addCodeLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	/** Whether the record read has changes not saved, which the actions on the stored record (a line's copy) wait for. */
	public boolean isBlocked() { return isModified(); }
	public void addLookupRelation(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	/** Reads again the lines that a procedure changed (CANONES, COPIAR) and the master's record, whose totals it changed with them: the master read again shows its lines. */
	public void reloadRows() { formSupport.guard(formSupport.master instanceof BaseForm ? ((BaseForm) formSupport.master)::reload : this::reload); }
	public void setModifiable(boolean on) { setUpdateAllowed(on); }
	public void setSequenceKeys(String columns) { formSupport.keys(columns); setAutoCode(true); }
	public void addTableLookup(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void setDefaultValue(ObjectHolder field, Object value, String label) { formSupport.setDefault(field, value); formSupport.labels.put(field, label); }
	/** A value the form hands its procedure with the record: a column of the form, else a parameter its table lacks (DeliveryNoteLineForm's REFERENCIA). */
	public void setValue(String column, Object value) { if (formSupport.fields.containsKey(column)) formSupport.fields.put(column, value); else handed.put(column, value); }
	final java.util.Map<String, Object> handed = new java.util.HashMap<>();
	public void setAutoRefresh(boolean on) { formSupport.option("setAutoRefresh", on); }
	public void setCanOpen(boolean on) { formSupport.option("setCanOpen", on); }
	public String keyOf(ObjectHolder field) { return columnOf(field); }
	public void setCanModify(boolean on) { setUpdateAllowed(on); }
	public void setReportEnabled(boolean on) { formSupport.option("setReportEnabled", on); }
	public void setAutoSearch(boolean on) { formSupport.option("setAutoSearch", on); }
	public void setSearch(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public String lookupColumn(ObjectHolder field) { return columnOf(field); }
	public void onFieldChange(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public JPanel getListComponent() { return formSupport.grid(this); }
	public void l(boolean on) { formSupport.option("l", on); }
	public void addRequired(ObjectHolder field) { formSupport.require(field, null); }
	public ColumnSet getColumnSet() { return formSupport.grid(this); }
	public void setSource(Object master) { formSupport.master = master; }
	public void addGridLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addCodeLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setContent(JComponent component, boolean unused) { formSupport.content().add(component); }
	public JPanel listComponent() { return formSupport.grid(this); }
	public void setDerived(ObjectHolder field) { formSupport.track(field); }
	public void onRowChange(ThrowingRunnable listener) { formSupport.loadListeners.add(listener); }
	public String getColumnAlias(ObjectHolder field) { return columnOf(field); }
	/** The extra parameter of the next save, handed to the form's procedure after the record (a supplier reference, or an array of options). */
	public void setExtraParameter(Object extraParameter) { formSupport.params.put("extraParameter", extraParameter); }
	public void attachTabs(JComponent component, boolean unused) { formSupport.content().add(component); }
	public JPanel getGridComponent() { return formSupport.grid(this); }
	public ParamSet getParams() { return formSupport.fields; }
	public void setParent(Object master) { formSupport.master = master; }
	public String labelFor(ObjectHolder field) { return columnOf(field); }
	public void setCustomBuild(boolean on) { formSupport.option("setCustomBuild", on); }
	public FieldMap getSavedFields() { return formSupport.saved; }
	public void setLineKey(String columns) { formSupport.keys(columns); }
	public void setResetValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void onCommit(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void setViewable(boolean on) { formSupport.option("setViewable", on); }
	public Object[] getSelectedKey() { return formSupport.currentKey(); }
	public void setTableLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setTableAlias(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public FieldMap getStoredFieldMap() { return formSupport.saved; }
	public void setDetail(boolean on) { formSupport.option("setDetail", on); }
	public void keepValue(ObjectHolder field) { formSupport.track(field); }
	public void onEdit(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void addRefreshAction(ThrowingRunnable listener) { formSupport.loadListeners.add(listener); }
	public void addDetailLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void refreshLines() { reloadRows(); }
	public JPanel getListPanel() { return formSupport.grid(this); }
	public void bindLabeledBrowse(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void bindTabs(JComponent component, boolean unused) { formSupport.content().add(component); }
	public void setInserting(boolean on) { formSupport.option("setInserting", on); }
	public void addTitledCodeLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addLink(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addDetailLink(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setLoadAction(ThrowingRunnable listener) { formSupport.loadListeners.add(listener); }
	public void setParentForm(Object master) { formSupport.master = master; }
	public void linkName(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void loadDefaults() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void runStatement(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void setLineNumbering(boolean on) { formSupport.option("setLineNumbering", on); }
	public void setLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setSearchEnabled(boolean on) { setSearchAllowed(on); }
	public void setCanSearch(boolean on) { setSearchAllowed(on); }
	/** A table whose row the values of the map's columns select (SubcategoryPanel's WCATEGORIAS by CODIGO). */
	public void addTable(String table, FieldMap fields) { formSupport.link(String.join(",", fields.getColumnNames()), fields, table, null); }
	public void setAutoEdit(boolean on) { formSupport.option("setAutoEdit", on); }
	public void addCompositeLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public FieldMap getOriginalValues() { return formSupport.saved; }
	public void setAllowCreate(boolean on) { setInsertAllowed(on); }
	public void wrapField(ObjectHolder field) { formSupport.track(field); }
	public void setCustomInsert(boolean on) { formSupport.option("setCustomInsert", on); }
	public void linkValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addTabs(JComponent component, boolean unused) { formSupport.content().add(component); }
	/** The grid of the form's lines (a panel), for the form's own layout. */
	public JPanel getGridPane() { return formSupport.grid(this); }
	public void setPresenter(Object master) { formSupport.master = master; }
	public void setFocusField(ObjectHolder field) { formSupport.track(field); }
	public void addLookupDescription(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addDescriptionLookup(ObjectHolder code, ObjectHolder name, String table) { formSupport.lookup(code, name, table, null); }
	public void addSearchLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addSearchField(ObjectHolder field) { formSupport.track(field); }
	public void setDetailPanel(JComponent component, boolean unused) { formSupport.content().add(component); }
	public void setMasterPanel(Object master) { formSupport.master = master; }
	public void setTaxTypeField(ObjectHolder field) { formSupport.track(field); }
	public void setDetailTabs(JComponent component, boolean unused) { formSupport.content().add(component); }
	public void setProcedureName(String procedure) { setProcedure(procedure); }
	public void setForeignKey(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void addExitCheck(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); }
	public void addStandardTabs(JComponent component, boolean unused) { formSupport.content().add(component); }
	public void setExtraParams(Object parameter) { setExtraParameter(parameter); }
	public FieldMap getLastRecord() { return formSupport.saved; }
	public void setDefaultSupplier(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setRowInsertAllowed(boolean on) { setInsertAllowed(on); }
	public void setRowDeleteAllowed(boolean on) { setDeleteAllowed(on); }
	public void addLookupField(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void addDateField(ObjectHolder field, ObjectHolder value) { formSupport.setDefault(field, value); }
	public void addBeforeChange(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void addAfterChange(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public String columnName(ObjectHolder field) { return columnOf(field); }
	public void setMasterColumn(Object master, String columns) { setMaster(master, columns); }
	public void addTitledNameLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void bindField(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addListener(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void setDetailKeyFields(String columns) { formSupport.keys(columns); }
	public void setValidator(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); }
	public void addAction(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public String columnKey(ObjectHolder field) { return columnOf(field); }
	public void setLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setSelector(ObjectHolder code, String table) { formSupport.lookup(code, null, table, null); }
	public void bindLookupField(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void bindTableLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setCompact(boolean on) { formSupport.option("setCompact", on); }
	public void setClosable(boolean on) { formSupport.option("setClosable", on); }
	public void bindList(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setDefaultValue(String column, int value) { formSupport.setDefault(column, value); }
	public JPanel getMainTabs() { return formSupport.content(); }
	public Connection getConn() { return formSupport.connection(); }

	// ---- hooks that subclasses override
	public boolean confirmarCambios() throws java.io.IOException, java.sql.SQLException { return true; } // hook
	public void guardarCambios() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { try { update(); } catch (SQLException e) { throw FormSupport.sneaky(e); } }
	public void changeKey() throws java.sql.SQLException {  } // hook
	public void recordChanged() {  } // hook
	public void extraAction() {  } // hook
	public void add() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void onReload() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void recalculateTotals() {  } // hook
	public void performAction() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void refreshParent(boolean onlyVisible) {  } // hook
	public void onAction() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void runExtraAction() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void focusFirstField() {  } // hook
	public void printDocument() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	/** A double click on a row of the form's list: its openFromRecord() opens the row's record (JobsPage, VatPage). */
	public void openRecord() { openFromRecord(); }
	public void print() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void customAction() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void openMenu() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void openMovements() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void clear() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void loadExtraFields() {  } // hook
	public void insertRecord() {  } // hook
	public void updateRecord() {  } // hook
	public void openFromRecord() {  } // hook
	public JComponent defaultFocus() { return null; } // hook
	/** Saves the record (Guardar, through save; TransportDataDialog, after putting its values in the note's fields); forms that do more around the save override it and call it. */
	public void saveRecord() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { update(); }
	public void checkRecord() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void showRecord() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void showOptions() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected void initForm() {  } // hook
	protected void agregarCampos(FieldMap fields) {  } // hook
	protected void crearPestanas() {  } // hook
	public void cargarDatos() {  } // hook
	public void guardar() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { try { update(); } catch (SQLException e) { throw FormSupport.sneaky(e); } }
	public void mostrarMenu() {  } // hook
	public void runAction() throws java.sql.SQLException {  } // hook
	protected void initExtras() {  } // hook
	protected void addEditorFields(FieldMap fields) {  } // hook
	protected JComponent buildHeader() { return null; } // hook
	public void showMenu() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected void initDisplay() {  } // hook
	protected void addKeyParams(FieldMap params) {  } // hook
	protected JComponent createHeader() { return null; } // hook
	void layoutPanels() {  } // hook
	public void goToRecord() {  } // hook
	public void updateCalculatedFields() {  } // hook
	public void clearFields() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void showActionMenu() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void onRefresh() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void updateState() {  } // hook
	public void computeTotal() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	protected void readResult(java.sql.ResultSet rs, String action) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public boolean confirmChanges() throws java.io.IOException, java.sql.SQLException { return true; } // hook
	public void resetFields() {  } // hook
	public void prepareInsert() throws java.sql.SQLException {  } // hook
	public void prepareUpdate() throws java.sql.SQLException {  } // hook
	public void prepareDelete() throws java.sql.SQLException {  } // hook
	public void deleteOrder() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void refreshMenuState() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public JComponent getSeriesComponent() { return null; } // hook
	public void updateCheckboxes() {  } // hook
	protected void addDataFields(FieldMap fields) {  } // hook
	protected void checkNotBlocked() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected void setDefaults() {  } // hook
	/** Copies into the master's record the lines of another: the "Copiar" of a form of lines with copy enabled (PurchaseOfferLinesPanel). */
	public void copyLinesFromOffer() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException, SQLException {  } // hook
	JComponent buildContent() { return null; } // hook
	protected void registerFields(FieldMap fields) {  } // hook
	protected void addLanguageCombo() {  } // hook
	protected void initLabels() {  } // hook
	JComponent createContentPanel() { return null; } // hook
	protected JComponent createFormComponent() { return null; } // hook
	protected void addLookups() {  } // hook
	protected void applyLabels() {  } // hook
	protected void addLineFields(Object form) {  } // hook
	public void addShippingFields(Object form) {  } // hook
	protected void addExtraTabs(Object tabs) {  } // hook
	protected void defineLabels() {  } // hook
	JComponent createContent() { return null; } // hook
	protected void initValues() {  } // hook
	protected void initLookups() {  } // hook
	protected void formValues(FieldMap fields) {  } // hook
	protected void addExtraFields() {  } // hook
	protected void addFieldLabels() {  } // hook
	public void onLoaded() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException, java.sql.SQLException {  } // hook
	public void onNew() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected void onRowLoaded(java.sql.ResultSet rs, String action) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void updateTariffs() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	protected void afterLoad(java.sql.ResultSet rs, String action) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected boolean hasCanons() { return true; } // hook
	public void afterShow() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void apply() {  } // hook
	protected void registerKeys(FieldMap fields) {  } // hook
	public void createUser() {  } // hook
	public void checkUser() {  } // hook
	public void dropUser() {  } // hook
	public void focusInput() {  } // hook
	public void saveLine() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected boolean isCanones() { return true; } // hook
	protected void loadRecord(java.sql.ResultSet rs, String action) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected void processResultSet(java.sql.ResultSet rs, String action) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void onNewRecord() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException {  } // hook
	public void linkSalesNotes() {  } // hook
	public void onCancel() {  } // hook
	public void onSelect() {  } // hook
	public void validateArticle() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void checkBilledChanges() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public boolean confirmDelete() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { return true; } // hook
	public FieldMap defaultFilter() { return null; } // hook
	public void registerSubset() {  } // hook
	public FieldMap createNewRecord() { return null; } // hook
	public void recalculate() {  } // hook
	public void startInsert() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void startEdit() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void accept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void showReport() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void openDetails() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void registerRecord() {  } // hook
	public void insertRow(FieldMap row) {  } // hook
	public void refreshFields() {  } // hook
	public void prepareSave() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void initNew() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public boolean confirmPriceUpdate() throws java.io.IOException, java.sql.SQLException { return true; } // hook
	protected void loadRow(java.sql.ResultSet rs, String action) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected boolean isDependent() { return true; } // hook
	public void prepareNew() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	protected void readHeader(java.sql.ResultSet rs, String action) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public FieldMap newDefaultKey() { return null; } // hook
	public FieldMap masterKeyValues() { return null; } // hook
	protected void bindListeners() {  } // hook
	protected void loadTotals(java.sql.ResultSet rs, String action) throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void onEdit() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void onClear() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void onOpen() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void onClose() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void validateBeforeSave() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void sendTestMail() {  } // hook
	public void sendMailTest() {  } // hook
	public AppContext getDesktop() { return getMainFrame(); }
	public void addLabeledLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	/** Writes the record as it stands (after a change made outside the form). */
	public void confirmRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { update(); }
	/** Reads the record again, dropping what the form holds of it. */
	public void releaseRecord() throws SQLException { reloadRecord(); }
	/** The fields read from the table (the form's own map). */
	public FieldMap getQueryFields(String table) { return formSupport.fields; }
	/** The values as last read or saved, kept after each save. */
	public FieldMap getRefreshFields(String table) { return formSupport.saved; }
	public void registerTabs(JComponent tabs) { formSupport.params.put("registerTabs", tabs); }
	public void setTabsPersistent(JComponent tabs, boolean on) { formSupport.option("setTabsPersistent", on); }
	public FieldMap filters() { return getFilterMap(); }
}
