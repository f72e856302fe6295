package app.sales;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * The state and rules that every form, window and dialog of the framework shares: the field
 * map, where the connection comes from, the code-to-name lookups, the links to other tables,
 * required fields, default values, validators and change actions, and the on/off options
 * (insert, delete, ...). The base classes hold one and hand their members to it.
 */
final class FormSupport
{
	final ParamSet fields = new ParamSet();
	Supplier<Connection> connection = () -> null;
	Object owner;

	/** A code field whose description is read from a table into a name field. */
	static final class Lookup
	{
		ObjectHolder code, name;
		String table, title, codeColumn = "CODIGO", nameColumn = "NOMBRE";
	}

	/** Columns of the form that select a row of another table, whose columns fill a map. */
	static final class Link
	{
		String columns, table, keyColumns;
		FieldMap target;
		/** The key values that the map was last read with. */
		List<Object> read;
		/** Whether the name is a table (else a query of the search dialog); null until asked. */
		Boolean isTable;
		/** A key with no row keeps the other fields (a new serial of a purchase line keeps its article). */
		boolean keepUnknown;
		/** A detail's values as last read or saved, to tell what changed. */
		FieldMap saved;
	}

	static final java.util.Set<String> CONTACT_TABLES = java.util.Set.of("CLIENTES", "PROVEEDORES", "ACREEDORES", "REPRESENTANTES");

	final List<Lookup> lookups = new ArrayList<>();
	final List<Link> links = new ArrayList<>();
	final LinkedHashMap<Object, String> required = new LinkedHashMap<>();
	final LinkedHashMap<Object, Object> defaults = new LinkedHashMap<>();
	final Map<Object, String> labels = new HashMap<>();
	final List<ThrowingRunnable> validators = new ArrayList<>();
	final List<ThrowingRunnable> changeActions = new ArrayList<>();
	final Map<String, Boolean> options = new HashMap<>();
	final Map<String, Object> params = new HashMap<>();

	/** The values of the record as last read or saved, to tell what changed. */
	FieldMap saved = new FieldMap();
	AppContext context;
	/** The form or record that this one follows (master of a detail list). */
	Object master;
	final List<ObjectHolder> tracked = new ArrayList<>();
	final List<ThrowingRunnable> loadListeners = new ArrayList<>();
	final List<String> keyColumns = new ArrayList<>();
	final List<String> orders = new ArrayList<>();
	java.awt.Component[] focusOrder = new java.awt.Component[0];
	JPanel content;
	ColumnSet grid;
	Runnable onRefresh = () -> { }, onClose = () -> { };

	FormSupport(Object owner)
	{
		this.owner = owner;
	}

	FormSupport(Object owner, AppContext context)
	{
		this.owner = owner;
		this.context = context;
		connection = () -> this.context == null ? null : this.context.getDatabase();
	}

	/** The context that an owner (a context, window, form or dialog) stands in. */
	static AppContext contextOf(Object owner)
	{
		if (owner instanceof AppContext)
			return (AppContext) owner;
		// The options window of a report belongs to the report's program.
		if (owner instanceof ReportBase)
			return ((ReportBase) owner).getContext();
		if (owner instanceof FilterDialog)
			return contextOf(((FilterDialog) owner).report);
		FormSupport s = of(owner);
		return s == null ? null : s.context;
	}

	/** The support of a framework object, or null for any other object. */
	static FormSupport of(Object o)
	{
		if (o instanceof BaseForm)
			return ((BaseForm) o).formSupport;
		if (o instanceof BaseWindow)
			return ((BaseWindow) o).formSupport;
		if (o instanceof BaseWindow2)
			return ((BaseWindow2) o).formSupport;
		if (o instanceof BaseDialog)
			return ((BaseDialog) o).formSupport;
		if (o instanceof BaseDialog3)
			return ((BaseDialog3) o).formSupport;
		return null;
	}

	JPanel content()
	{
		if (content == null)
			content = new JPanel(new java.awt.BorderLayout());
		return content;
	}

	ColumnSet grid(Object owner)
	{
		if (grid == null)
			grid = createGrid(owner, 9);
		return grid;
	}

	/** The grid of the lines of the form's table, keyed like the form. */
	ColumnSet createGrid(Object owner, int rows)
	{
		String table = (String) params.get("table");
		// The lines of a master that name no key but an order (PendingCollectionsView) are keyed by that order, which the master's key leads.
		List<String> keys = keyColumns.isEmpty() && master != null && owner instanceof BaseForm ? ((BaseForm) owner).orderColumns(0) : keyColumns;
		grid = new ColumnSet(rows, connection(), table, String.join(",", keys), 0, true);
		grid.master = this;
		// The row that becomes the current one in the grid is shown in the form, to be edited.
		if (owner instanceof BaseForm)
			grid.rowListeners.add(() -> {
				BaseForm form = (BaseForm) owner;
				FieldMap row = grid.getSelectedRow();
				if (row != null && !form.columns().isEmpty() && !Arrays.equals(form.keyValues(row), form.keyValues(fields)))
					form.locate(row);
			});
		// A double click on a row opens its record in the window of its table (the form's openRecord or goToRecord).
		if (owner instanceof BaseForm)
			grid.grid.addMouseListener(new java.awt.event.MouseAdapter()
			{
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e)
				{
					if (e.getClickCount() == 2 && guard(((BaseForm) owner)::openRecord))
						guard(((BaseForm) owner)::goToRecord);
				}
			});
		return grid;
	}

	void keys(String columns)
	{
		keyColumns.clear();
		for (String c : columns.split(","))
			if (!c.trim().isEmpty())
				keyColumns.add(c.trim());
	}

	void order(String columns)
	{
		if (!orders.contains(columns))
			orders.add(columns);
	}

	void focusOrder(java.awt.Component... order)
	{
		focusOrder = order;
	}

	void enable(Object field, boolean on)
	{
		if (field instanceof java.awt.Component)
			((java.awt.Component) field).setEnabled(on);
	}

	void track(ObjectHolder h)
	{
		tracked.add(h);
	}

	/**
	 * A change action runs when its field is left, with every change action after a load, and
	 * when code (not the reading of a record) sets the field to another value while the user is
	 * not typing in it. A field's actions run in the order they were added, either way.
	 */
	void onChange(Object field, ThrowingRunnable action)
	{
		changeActions.add(action);
		if (field instanceof JComponent)
			((JComponent) field).addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusLost(FocusEvent e)
				{
					guard(action::run);
				}
			});
		// One document listener a field runs its actions in order: a document tells its listeners the last added
		// first, so a serial's rule ran before the article's load that fills the serial's state.
		if (codeChanges.containsKey(field))
			codeChanges.get(field).add(action);
		else if (field instanceof javax.swing.text.JTextComponent && field instanceof ObjectHolder)
		{
			List<ThrowingRunnable> actions = new ArrayList<>(List.of(action));
			codeChanges.put(field, actions);
			javax.swing.text.JTextComponent text = (javax.swing.text.JTextComponent) field;
			Object[] last = { ((ObjectHolder) field).getObject() };
			boolean[] pending = { false };
			text.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
			{
				public void insertUpdate(javax.swing.event.DocumentEvent e) { changed(); }
				public void removeUpdate(javax.swing.event.DocumentEvent e) { changed(); }
				public void changedUpdate(javax.swing.event.DocumentEvent e) { }

				void changed()
				{
					if (quiet > 0 || text.isFocusOwner() || pending[0] || BackgroundTask.running.get() != null)
						return;
					pending[0] = true;
					// A value set by code may come as a removal and an insertion: it runs once, on the value it ends with.
					SwingUtilities.invokeLater(() -> {
						pending[0] = false;
						Object now = ((ObjectHolder) field).getObject();
						if (!java.util.Objects.equals(now, last[0]))
						{
							last[0] = now;
							for (ThrowingRunnable a : new ArrayList<>(actions))
								guard(a::run);
						}
					});
				}
			});
		}
	}

	/** The change actions of each text field, for a value that code sets. */
	final Map<Object, List<ThrowingRunnable>> codeChanges = new java.util.IdentityHashMap<>();

	/** While above 0, the form is reading a record or starting a new one: values set then run no change action. */
	int quiet;

	/** The column under which a field is bound, or null. */
	String columnOf(ObjectHolder h)
	{
		for (String n : fields.getColumnNames())
			if (fields.getField(n) == h)
				return n;
		return null;
	}

	/** Whether a column of the record reads the field through a chained holder (linkColumn: a line's warehouse from its header). */
	boolean readByColumn(ObjectHolder h)
	{
		for (String n : fields.getColumnNames())
			if (fields.getField(n) instanceof lib.util.ChainedValueHolder && ((lib.util.ChainedValueHolder) fields.getField(n)).getSource() == h)
				return true;
		return false;
	}

	Object[] currentKey()
	{
		Object[] k = new Object[keyColumns.size()];
		for (int i = 0; i < k.length; i++)
			k[i] = fields.get(keyColumns.get(i));
		return k;
	}

	void refresh()
	{
		onRefresh.run();
	}

	void close()
	{
		onClose.run();
	}

	Connection connection()
	{
		return connection.get();
	}

	// ---- options

	void option(String name, boolean on)
	{
		options.put(name, on);
	}

	boolean option(String name, boolean whenUnset, boolean unused)
	{
		Boolean b = options.get(name);
		return b == null ? whenUnset : b;
	}

	// ---- lookups and links

	Lookup lookup(ObjectHolder code, ObjectHolder name, String table, String title)
	{
		Lookup l = new Lookup();
		l.code = code;
		l.name = name;
		l.table = table;
		l.title = title;
		lookups.add(l);
		if (title != null)
			labels.put(code, title);
		onExit(code, () -> refresh(l));
		if (table != null)
			onList(code, false, () -> pick(code, l.codeColumn, new FieldMap().put(l.codeColumn, code), l.table));
		return l;
	}

	/** The job of a list of a field: opens it and says so, or says that there is none. */
	interface ListJob
	{
		boolean open() throws Exception;
	}

	/**
	 * F4 or a double click on a field (a choice: on its buttons) opens the first of its lists that there is: an
	 * account chooser's (given first), its lookups' in their order, its record window's (given last). A serial's
	 * selector is the field that shows it (SerialField).
	 */
	@SuppressWarnings("unchecked")
	void onList(Object field, boolean first, ListJob job)
	{
		Object shown = field instanceof OwnerTextField ? ((OwnerTextField) field).owner : field;
		if (!(shown instanceof JComponent))
			return;
		JComponent c = (JComponent) shown;
		List<ListJob> jobs = (List<ListJob>) c.getClientProperty(ListJob.class);
		if (jobs == null)
		{
			List<ListJob> all = jobs = new ArrayList<>();
			c.putClientProperty(ListJob.class, all);
			Job open = () -> {
				for (ListJob j : new ArrayList<>(all))
					if (j.open())
						return;
			};
			List<Component> clicked = new ArrayList<>(Arrays.asList(c.getComponents()));
			clicked.add(c);
			for (Component k : clicked)
				k.addMouseListener(new java.awt.event.MouseAdapter()
				{
					@Override
					public void mouseClicked(java.awt.event.MouseEvent e)
					{
						if (e.getClickCount() == 2 && c.isEnabled())
							guard(open);
					}
				});
			c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F4, 0), "list");
			c.getActionMap().put("list", new javax.swing.AbstractAction()
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					guard(open);
				}
			});
		}
		jobs.add(first ? 0 : jobs.size(), job);
	}

	/** The list's fixed keys that the values lack come from another link of the field (an agency's TIPO 'A', its CONTACTOS link's). */
	void linkedKeys(FormDescriptor list, Object field, String column, FieldMap values)
	{
		for (String k : list.keys().subList(0, Math.min(list.fixedKeys, list.keys().size())))
			for (Link l : links)
				if (!values.containsKey(k) && l.target != null && l.target.getField(column) == field && l.target.containsKey(k))
					values.put(k, l.target.get(k));
	}

	/**
	 * Opens the list of a lookup's table (or the list it names; false where there is none) at the field's value, over the rows that hold
	 * the map's other values but those that a link of the map reads (a contact's name); Aceptar puts the chosen
	 * row's key values in the map's fields and reads what they select, as typing the code does.
	 */
	boolean pick(ObjectHolder field, String column, FieldMap map, String table) throws SQLException
	{
		FormDescriptor list = context == null || table == null ? null : context.findListing(table);
		if (list == null)
			return false;
		FieldMap values = new FieldMap();
		for (String n : map.getColumnNames())
			if (n.equals(column) || !filled(map, n))
				values.put(n, map.get(n));
		linkedKeys(list, field, column, values);
		list.search(column, values, true);
		if (!list.wasAccepted())
			return true;
		for (String k : list.keys())
			if (map.containsKey(k) && !java.util.Objects.equals(map.get(k), list.getSelected().get(k)))
				map.put(k, list.getSelected().get(k));
		// The record's own key field beside its fixed key columns (a client's code under TIPO 'C'), or the key of a form that names
		// none, taken as it saves by (BaseForm.keys: its order, a client's references' CODIGO), shows the record chosen, as Buscar does.
		BaseForm form = owner instanceof BaseForm ? (BaseForm) owner : null;
		if (form != null && keyColumns.size() != 1 && columnOf(field) != null && form.fixed().size() == form.keys().size() - 1
			&& form.keys().contains(columnOf(field)))
		{
			form.find(form.keyValues(fields));
			return true;
		}
		refreshKeyedBy(field);
		for (Lookup l : lookups)
			if (l.code == field)
				refresh(l);
		return true;
	}

	/** Whether a link of a table (or a procedure) on the map fills the column from the row it reads. */
	boolean filled(FieldMap map, String column) throws SQLException
	{
		for (Link l : links)
			if (l.target == map && !Arrays.asList(l.columns.replace(" ", "").split(",")).contains(column)
				&& (data.jdbc.XDriver.getProcedure(l.table) != null || data.jdbc.ConnectionBase.tableExists(connection(), l.table)))
				return true;
		return false;
	}

	/** Runs a job (a lookup's refresh) each time a field is left. */
	void onExit(Object field, Job job)
	{
		if (field instanceof JComponent)
			((JComponent) field).addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusLost(FocusEvent e)
				{
					guard(job);
				}
			});
	}

	/** Fills the name of a lookup from its table; an unknown code clears it. */
	void refresh(Lookup l) throws SQLException
	{
		Object code = l.code.getObject();
		if (l.name == null || l.table == null)
			return;
		if (code == null || code instanceof String && ((String) code).trim().isEmpty())
		{
			l.name.setObject(null);
			return;
		}
		Connection c = connection();
		if (c == null)
			return;
		// The names of a contact table's rows (clients, suppliers, creditors, sellers) are those of
		// its CONTACTOS row, under the table's TIPO.
		try (PreparedStatement ps = c.prepareStatement(CONTACT_TABLES.contains(l.table)
			? "SELECT X.NOMBREF FROM " + l.table + " T,CONTACTOS X WHERE T." + l.codeColumn + "=? AND X.TIPO=T.TIPO AND X.CODIGO=T.CODIGO"
			: "SELECT " + l.nameColumn + " FROM " + l.table + " WHERE " + l.codeColumn + "=?"))
		{
			ps.setObject(1, code);
			try (ResultSet rs = ps.executeQuery())
			{
				l.name.setObject(rs.next() ? rs.getObject(1) : null);
			}
		}
	}

	Link link(String columns, FieldMap target, String table, String keyColumns)
	{
		Link l = new Link();
		l.columns = columns;
		l.target = target;
		l.table = table;
		l.keyColumns = keyColumns == null ? columns : keyColumns;
		links.add(l);
		// The map is read again as one of its key fields is left with another value, but for a part
		// of the record's key when the map reads the record itself (a note's supplier counts).
		for (String k : columns.split(","))
		{
			ObjectHolder h = target == null ? null : target.getField(k.trim());
			onExit(h, () -> {
				if (!(this.keyColumns.contains(columnOf(h)) && readsRecord(l)) && !values(l).equals(l.read))
					refresh(l);
			});
		}
		// F4 or a double click on its last key field opens the list of the table (or the list that it names), but
		// for a map keyed by the record's whole key (a client's web password, a user's menus): the window's list.
		String last = columns.substring(columns.lastIndexOf(',') + 1).trim();
		if (target != null)
			onList(target.getField(last), false, () -> !readsRecord(l) && pick(target.getField(last), last, target, table));
		return l;
	}

	/** Forgets what every link read, and the names of the codes left empty, as a new record starts. */
	void forget()
	{
		for (Link l : links)
			forget(l);
		for (Lookup k : lookups)
			if (k.code != null && k.code.getObject() == null)
				guard(() -> refresh(k));
	}

	/**
	 * Forgets what a link's map read, as a new record starts. A map that reads the record itself (a
	 * contract's billed-until date), which the new record's key typed does not read again, is
	 * cleared as a key with no row clears it: but its key fields, the record's own columns and the
	 * master's fields that these read. A map whose key the new record leaves empty (the last
	 * order's client: his name, his payment form's) is cleared as an empty key clears it.
	 */
	void forget(Link l)
	{
		l.read = null;
		if (l.target != null && !readsRecord(l) && values(l).contains(null))
			guard(() -> refresh(l));
		if (l.target == null || !readsRecord(l))
			return;
		List<String> cols = Arrays.asList(l.columns.replace(" ", "").split(","));
		for (String n : l.target.getColumnNames())
			if (!cols.contains(n) && !ownColumn(l.target.getField(n)) && !readByColumn(l.target.getField(n)))
				l.target.getField(n).setObject(null);
	}

	/** Whether a link's key fields hold the record's whole key: its map reads the record itself. */
	boolean readsRecord(Link l)
	{
		List<String> own = new ArrayList<>();
		for (String c : l.columns.split(","))
			own.add(columnOf(l.target.getField(c.trim())));
		return !keyColumns.isEmpty() && own.containsAll(keyColumns);
	}

	/** The key values of a link: its map's own key fields, else the form's columns. */
	List<Object> values(Link l)
	{
		List<Object> v = new ArrayList<>();
		for (String k : l.columns.split(","))
			v.add((l.target.containsKey(k.trim()) ? l.target : fields).get(k.trim()));
		return v;
	}

	/**
	 * Reads into a link's map the row of its table that the key values select; the map's key
	 * fields stay as they are, its other fields are cleared when there is no such row.
	 */
	void refresh(Link l) throws SQLException
	{
		String[] cols = l.columns.replace(" ", "").split(",");
		String[] keys = l.keyColumns.split(",");
		Connection c = connection();
		if (c == null || l.target == null)
			return;
		FieldMap rest = new FieldMap();
		for (String n : l.target.getColumnNames())
			if (!Arrays.asList(cols).contains(n) && !(loading && ownColumn(l.target.getField(n))))
				rest.put(n, l.target.getField(n));
		// A stored procedure (ALMACEN_SELECT) takes the key values as its arguments.
		boolean call = data.jdbc.XDriver.getProcedure(l.table) != null;
		// A name that is neither a procedure nor a table is a query of the search dialog
		// (ContactosPorTipo): it fills nothing.
		if (!call && l.isTable == null)
			l.isTable = data.jdbc.ConnectionBase.tableExists(c, l.table);
		if (!call && !l.isTable)
			return;
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(l.table).append(call ? " (" : " WHERE ");
		for (int i = 0; i < keys.length; i++)
			sql.append(i > 0 ? call ? "," : " AND " : "").append(call ? "?" : keys[i].trim() + "=?");
		sql.append(call ? ")" : "");
		List<Object> values = l.read = values(l);
		// A key left empty clears what the map reads, but not the record's own columns (a serial's article and warehouse),
		// nor the master's fields that its columns read (a transfer line's exit warehouse).
		if (values.contains(null))
		{
			for (String n : rest.getColumnNames())
				if (columnOf(rest.getField(n)) == null && !readByColumn(rest.getField(n)))
					rest.getField(n).setObject(null);
		}
		else
			try (PreparedStatement ps = c.prepareStatement(sql.toString()))
			{
				for (int i = 0; i < keys.length; i++)
					ps.setObject(i + 1, values.get(Math.min(i, values.size() - 1)));
				try (ResultSet rs = ps.executeQuery())
				{
					if (rs.next())
						rest.load(rs);
					else if (!l.keepUnknown)
						rest.clear();
				}
			}
		// The later links keyed by a value that this one fills (an operator's category) are read again.
		List<ObjectHolder> filled = new ArrayList<>();
		for (String n : rest.getColumnNames())
		{
			filled.add(rest.getField(n));
			// A field filled through a chained holder (a supplier's payment form) is filled too.
			if (rest.getField(n) instanceof lib.util.ChainedValueHolder)
				filled.add(((lib.util.ChainedValueHolder) rest.getField(n)).getSource());
		}
		for (Link m : new ArrayList<>(links.subList(links.indexOf(l) + 1, links.size())))
			for (String k : m.columns.split(","))
				if (m.target != null && filled.contains(m.target.getField(k.trim())))
				{
					refresh(m);
					break;
				}
		// So are the names of the codes it fills (a supplier's payment form).
		for (Lookup k : lookups)
			if (filled.contains(k.code))
				refresh(k);
	}

	/** Reads the links keyed by a field that its value has not been read with yet, before the field's rule runs (a series' type). */
	void refreshKeyedBy(ObjectHolder field) throws SQLException
	{
		for (Link l : new ArrayList<>(links))
			for (String k : l.columns.split(","))
				if (l.target != null && l.target.getField(k.trim()) == field && !values(l).equals(l.read))
				{
					refresh(l);
					break;
				}
	}

	/**
	 * Refreshes every lookup and link, after a record is shown. A record read keeps its own columns: the
	 * values a link puts in them (a client's agency or payment form for a new note) are for a new record
	 * or a code typed.
	 */
	void refreshAll() throws SQLException
	{
		refreshAll(List.of());
	}

	/** Refreshes them but the links given (a changed record's detail rows, which keep what was typed). */
	void refreshAll(List<Link> kept) throws SQLException
	{
		for (Lookup l : lookups)
			refresh(l);
		loading = true;
		try
		{
			for (Link l : links)
				if (!kept.contains(l))
					refresh(l);
		}
		finally
		{
			loading = false;
		}
	}

	boolean loading;

	/** Whether a field of a link's map is (or puts its value in) a column of the record. */
	boolean ownColumn(ObjectHolder h)
	{
		// Through every holder of a chain (a quote's client payment form: a default over a chain over the field).
		while (h instanceof lib.util.ChainedValueHolder)
			h = ((lib.util.ChainedValueHolder) h).getSource();
		return columnOf(h) != null;
	}

	// ---- rules

	void require(Object field, String label)
	{
		required.put(field, label);
	}

	void setDefault(Object field, Object value)
	{
		defaults.put(field, value);
	}

	/** Puts the default values into their fields, as a new record starts. */
	void applyDefaults()
	{
		for (Map.Entry<Object, Object> e : defaults.entrySet())
		{
			Object v = e.getValue();
			if (v instanceof ObjectHolder)
				v = ((ObjectHolder) v).getObject();
			else if (v instanceof Supplier)
				v = ((Supplier<?>) v).get();
			if (e.getKey() instanceof ObjectHolder)
				((ObjectHolder) e.getKey()).setObject(v);
			else
				fields.put((String) e.getKey(), v);
		}
	}

	/**
	 * Refuses a record with a required field empty (the first one, by its label), then runs the
	 * validators in the order they were added. A disabled field is not asked for (a card while
	 * paying in cash).
	 */
	void validate() throws Exception
	{
		checkRequired(null);
		for (ThrowingRunnable r : validators)
			r.run();
	}

	/** Refuses a record with a required field empty, but the column given (one still to be numbered). */
	void checkRequired(String numbered) throws ValidationException
	{
		for (Map.Entry<Object, String> e : required.entrySet())
		{
			if (e.getKey() instanceof Component && !((Component) e.getKey()).isEnabled()
				|| numbered != null && (numbered.equals(e.getKey()) || e.getKey() == fields.getField(numbered)))
				continue;
			Object v = e.getKey() instanceof ObjectHolder ? ((ObjectHolder) e.getKey()).getObject()
				: fields.get((String) e.getKey());
			if (v == null || v instanceof String && ((String) v).trim().isEmpty())
			{
				if (e.getKey() instanceof Component)
					((Component) e.getKey()).requestFocusInWindow();
				throw new ValidationException("Falta " + label(e.getKey(), e.getValue()) + ".");
			}
		}
	}

	String label(Object field, String given)
	{
		if (given != null)
			return given;
		String l = labels.get(field);
		return l != null ? l : field instanceof String ? (String) field : "un dato";
	}

	void onChange(ThrowingRunnable action)
	{
		changeActions.add(action);
	}

	/** Runs the change actions, as a field is left. */
	void fireChange()
	{
		for (ThrowingRunnable r : changeActions)
			guard(r::run);
	}

	// ---- running

	interface Job
	{
		void run() throws Exception;
	}

	/** Runs a job; a failure is shown to the user. Returns whether it ran through. */
	boolean guard(Job job)
	{
		try
		{
			job.run();
			return true;
		}
		catch (Exception | AssertionError ex)
		{
			showError(ex);
			return false;
		}
	}

	/**
	 * Runs a job in one transaction of the form's connection: all of it or nothing. A job run inside
	 * another (the write inside the form's save) is part of that one.
	 */
	void transaction(Job job) throws Exception
	{
		if (transacting)
		{
			job.run();
			return;
		}
		Connection c = connection();
		boolean auto = c == null || c.getAutoCommit();
		if (c != null)
			c.setAutoCommit(false);
		transacting = true;
		try
		{
			job.run();
			if (c != null)
				c.commit();
		}
		catch (Exception | Error ex)
		{
			if (c != null)
				c.rollback();
			throw ex;
		}
		finally
		{
			transacting = false;
			if (c != null)
				c.setAutoCommit(auto);
		}
	}

	/** True while a job of transaction runs. */
	boolean transacting;

	void showError(Throwable ex)
	{
		String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
		Component parent = owner instanceof Component ? (Component) owner : null;
		if (java.awt.GraphicsEnvironment.isHeadless())
			System.err.println(msg);
		else
			JOptionPane.showMessageDialog(parent, Dialogs.wrap(msg), "Error", JOptionPane.ERROR_MESSAGE);
	}

	void showMessage(String msg)
	{
		Component parent = owner instanceof Component ? (Component) owner : null;
		if (java.awt.GraphicsEnvironment.isHeadless())
			System.out.println(msg);
		else
			JOptionPane.showMessageDialog(parent, Dialogs.wrap(msg));
	}

	/**
	 * Puts a window on the desktop of the main frame (the desktop pane found inside the context's
	 * frame) once its builder has filled it in.
	 */
	static void showLater(javax.swing.JInternalFrame frame, AppContext context)
	{
		if (java.awt.GraphicsEnvironment.isHeadless() || context == null || !(context.getComponent() instanceof java.awt.Container))
			return;
		SwingUtilities.invokeLater(() -> {
			javax.swing.JDesktopPane desk = desktop((java.awt.Container) context.getComponent());
			if (desk == null || frame.getParent() != null || !frame.isDisplayable() && frame.isClosed())
				return;
			frame.pack();
			desk.add(frame);
			frame.setVisible(true);
		});
	}

	static javax.swing.JDesktopPane desktop(java.awt.Container c)
	{
		if (c instanceof javax.swing.JDesktopPane)
			return (javax.swing.JDesktopPane) c;
		for (java.awt.Component k : c.getComponents())
			if (k instanceof java.awt.Container)
			{
				javax.swing.JDesktopPane d = desktop((java.awt.Container) k);
				if (d != null)
					return d;
			}
		if (c instanceof javax.swing.RootPaneContainer && c != ((javax.swing.RootPaneContainer) c).getContentPane())
			return desktop(((javax.swing.RootPaneContainer) c).getRootPane());
		return null;
	}

	static void later(int delay, Runnable r)
	{
		if (delay <= 0)
			SwingUtilities.invokeLater(r);
		else
		{
			javax.swing.Timer t = new javax.swing.Timer(delay, e -> r.run());
			t.setRepeats(false);
			t.start();
		}
	}

	/** Reads the columns of a result set row into a map of its own. */
	static FieldMap row(ResultSet rs) throws SQLException
	{
		FieldMap m = new ParamSet();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++)
			m.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
		return m;
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T
	{
		throw (T) t;
	}
}
