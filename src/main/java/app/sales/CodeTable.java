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
