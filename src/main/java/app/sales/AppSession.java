package app.sales;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * A form or page of a window as the line editors and panels bound to it see it: its fields, its
 * lookups and defaults, what runs when it loads or a field changes, and its window. The forms
 * are the implementations: BaseForm (and so BaseAccessPanel) implements it in place of
 * BindingHost, which it extends; every member works on their binding support, and BaseForm
 * already has the abstract ones.
 */
public interface AppSession extends BindingHost
{
	default void addLookup(String columns, FieldMap map, String table) { bindingSupport().link(columns, map, table, null); }
	default void addLookupOnly(String columns, FieldMap map, String table) { bindingSupport().link(columns, map, table, null).keepUnknown = true; }
	default void addDetailQuery(String columns, FieldMap map, String table) { bindingSupport().link(columns, map, table, null); }
	default void addSearch(String columns, FieldMap map, String table, String title) { bindingSupport().link(columns, map, table, null); }
	default void registerTable(String columns, FieldMap map, String table) { bindingSupport().link(columns, map, table, null); }

	/** A value the record takes without a field showing it. */
	default void addHidden(ObjectHolder field, Object value) { bindingSupport().setDefault(field, value); }
	default void setDefaultValue(ObjectHolder field, Object value) { bindingSupport().setDefault(field, value); }

	default void registerField(ObjectHolder field, boolean tracked) { if (tracked) bindingSupport().track(field); }

	default void onUpdate(ObjectHolder field, ThrowingRunnable action) { bindingSupport().onChange(field, action); }
	default void afterChange(ObjectHolder field, ThrowingRunnable action) { bindingSupport().onChange(field, action); }

	/** Runs when a record is loaded. */
	default void onLoad(ThrowingRunnable action) { bindingSupport().loadListeners.add(action); }

	default void addValidator(ObjectHolder field, ThrowingRunnable check) { bindingSupport().validators.add(check); }

	default void setEditable(ObjectHolder field, boolean editable) { bindingSupport().enable(field, editable); }

	/** Marks a field as in use or not: one not in use (a serial for an article without serial type) is disabled. */
	default void setValid(ObjectHolder field, boolean valid)
	{
		bindingSupport().enable(field, valid);
	}

	default FieldMap fields() { return bindingSupport().fields; }
	default FieldMap getFieldMap() { return bindingSupport().fields; }
	default FieldMap getFields() { return bindingSupport().fields; }
	default FieldMap savedFields() { return bindingSupport().saved; }

	/** The columns of the key of the form's table. */
	default String getKeyNames() { return String.join(",", bindingSupport().keyColumns); }

	/** The form's table and the columns of its key (what DLG_TARIFACLI reads first, RateAssignDialog). */
	default String getSourceId() { return (String) bindingSupport().params.get("table"); }
	default String getSourceValue() { return getKeyNames(); }

	default boolean isLocked() { return bindingSupport().option("isLocked", false, false); }
	default boolean isReadOnly() { return bindingSupport().option("isReadOnly", false, false); }

	default void runTask(ThrowingRunnable job) { bindingSupport().guard(job::run); }
	default void showError(Throwable error) { bindingSupport().showError(error); }

	/** The frame's context of the form's window. */
	AppContext getWindow();

	boolean isEnabled();

	/** Reads the record again. */
	void refresh() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
		java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException;

	/** The title of the form. */
	default String getTitle()
	{
		Object title = bindingSupport().params.get("title");
		return title == null ? "" : title.toString();
	}

	/** The window that shows the form. */
	default Window getFrame() { return this instanceof Component ? SwingUtilities.getWindowAncestor((Component) this) : null; }
}
