package app.sales;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.function.Consumer;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * What a field that binds itself needs from the form, window or dialog that holds it: the
 * connection, the log, the change listeners, the lookups and links to other tables, and the
 * default values. The framework's forms, windows and dialogs are binding hosts.
 */
public interface BindingHost
{
	/** The rules of the host, which the defaults below hand the work to. */
	FormSupport bindingSupport();

	default Connection getConnection() { return bindingSupport().connection(); }
	default PrintStream getLogStream() { return System.err; }
	default void addChangeListener(ObjectHolder field, ThrowingRunnable action) { bindingSupport().onChange(field, action); }
	default void onChange(Object field, ThrowingRunnable action) { bindingSupport().onChange(field, action); }
	default void setDefault(ObjectHolder field, Object value) { bindingSupport().setDefault(field, value); }

	/**
	 * The host's record selects a row of the table through the map's key, under the values that the map's columns
	 * before it bind (a serial's stock flag, article and warehouse); a key that need not exist keeps the other fields.
	 */
	default void addLookup(String columns, FieldMap map, String table, boolean mustExist)
	{
		java.util.List<String> names = java.util.Arrays.asList(map.getColumnNames());
		String bound = String.join(",", names.subList(0, Math.max(names.indexOf(columns), 0)));
		bindingSupport().link(bound.isEmpty() ? columns : bound + "," + columns, map, table, null).keepUnknown = !mustExist;
	}
	default void addJoinedTable(String columns, FieldMap map, String table) { bindingSupport().link(columns, map, table, null); }
	default void addChildTable(String columns, FieldMap map, String table) { bindingSupport().link(columns, map, table, null); }
	default void bindTable(ObjectHolder code, String table, String title) { bindingSupport().lookup(code, null, table, title); }

	/** A field whose value the host sets when it shows a record. */
	default void bindField(ObjectHolder field, Consumer<Object> setter) { bindingSupport().track(field); }
}
