package app.sales;

import java.awt.Component;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * What a window asks of the running program: its connection, the loaded parameters, the user's
 * rights, and the commands of the main frame (modules, reports, processes and the listings that
 * lookups show). The main frame (BaseFrame2) is the one implementation; the many method names
 * are the ones the windows use, each leading to one of the few abstract ones.
 */
public interface AppContext
{
	/** Work run for a window: execute shows its failure to the user, runTask hands it back. */
	interface Job
	{
		void run() throws Exception;
	}

	/** The connection of the main frame. */
	Connection getConnection();

	/** A new connection to the same database with the same user, for work off the event thread. */
	Connection openConnection() throws SQLException;

	/** The management parameters of the company. */
	ManagementParams getParams();

	/** The general parameters of the company. */
	Session getEnvironment();

	/** The rights of the user that logged in. */
	UserRights getRights();

	/** The user and password of the session. */
	SessionInfo getSessionInfo();

	/** The listing (lookup descriptor) of a command, or null when there is none. */
	FormDescriptor findListing(String command);

	/** Opens the module of a command; the open window of that command is brought to front. */
	BaseWindow openModule(String command);

	/** Opens the report of a command. */
	ReportBase runReport(String command);

	/** Opens the process of a command. */
	BaseDialog3 openProcess(String command);

	/** A new report object of a command, not shown. */
	ReportBase newReportObject(String command);

	/** A new process of a command, not shown. */
	BaseDialog3 newProcessObject(String command);

	/** The open window (module or process) of a command, or null. */
	Object get(String command);

	/** The frame that windows and dialogs hang from. */
	Component getComponent();

	/** Runs a job on the event thread, showing its error. */
	void execute(Job job);

	/** Shows an error to the user. */
	void showError(Throwable error);

	/** The certificate that documents are signed with, or null when the database has none. */
	SignatureSettings getSignatureSettings();

	/** Remembered bounds of a window by its name, or null. */
	Rectangle getSavedBounds(String name);

	/** Remembers the bounds of a window by its name. */
	void storeBounds(String name, Rectangle bounds);

	/** Announces that something happened: the report of that command opens for its values. */
	default void fireEvent(String command, Object values)
	{
		if (values instanceof FieldMap)
			runReport(command, (FieldMap) values);
		else
			runReport(command);
	}

	// ---- the connection under the names the windows use ----

	default Connection getDatabase() { return getConnection(); }
	default Connection database() { return getConnection(); }
	default Connection getSchema() { return getConnection(); }

	// ---- listings ----

	default FormDescriptor getTable(String command) { return findListing(command); }
	default FormDescriptor getLookupForm(String command) { return findListing(command); }
	default FormDescriptor getCatalog(String command) { return findListing(command); }
	default FormDescriptor getModule(String command) { return findListing(command); }
	default FormDescriptor findForm(String command) { return findListing(command); }
	default FormDescriptor getTableName(String command) { return findListing(command); }
	default FormDescriptor restriction(String command) { return findListing(command); }
	default FormDescriptor findDescriptor(String command) { return findListing(command); }
	default FormDescriptor getDescriptor(String command) { return findListing(command); }
	default FormDescriptor getString(String command) { return findListing(command); }

	/**
	 * The listing of a command or, for a command that has none, a new process object (as
	 * "FirmaManual", the signature dialog).
	 */
	@SuppressWarnings("unchecked")
	default <T> T getForm(String command)
	{
		Object form = findListing(command);
		if (form == null)
			form = newProcessObject(command);
		return (T) form;
	}

	/**
	 * The window of a command: the one open, else its module opened (a command with a listing is
	 * a table's module, as "COMFACTURAS"), else a new process object (as "FirmaManual").
	 */
	@SuppressWarnings("unchecked")
	default <T> T getWindow(String command)
	{
		Object window = get(command);
		if (window == null)
			window = findListing(command) != null ? openModule(command) : newProcessObject(command);
		return (T) window;
	}

	// ---- opening commands ----

	default BaseWindow openForm(String command) { return openModule(command); }

	/**
	 * Opens the module of a command and shows in it the record whose key the map holds; a window
	 * that takes such values its own way (its selectRecord) is given the map.
	 */
	default BaseWindow openForm(String command, FieldMap key)
	{
		BaseWindow window = openModule(command);
		if (window != null && key != null && !window.getForms().isEmpty())
		{
			BaseForm form = window.getForms().get(0);
			boolean ownSelect;
			try
			{
				ownSelect = window.getClass().getMethod("selectRecord", FieldMap.class).getDeclaringClass() != BaseWindow.class;
			}
			catch (NoSuchMethodException e)
			{
				ownSelect = false;
			}
			if (ownSelect)
				execute(() -> window.selectRecord(key));
			else
				execute(() -> {
					// A key column that the map leaves out and the form fixes (a contact form's TIPO) takes the form's own value.
					Object[] values = form.keyValues(key);
					// A one-column key named otherwise (an article's ARTICULO for a form keyed CODIGO) is taken as it stands.
					if (values.length == 1 && values[0] == null && key.size() == 1)
						values[0] = key.get(1);
					for (int i = 0; i < values.length; i++)
						if (values[i] == null && form.fixed().contains(form.keys().get(i)))
							values[i] = form.getFieldMap().get(form.keys().get(i));
					form.find(values);
				});
		}
		return window;
	}

	default BaseWindow openRecord(String command, FieldMap key) { return openForm(command, key); }
	default BaseWindow open(String command, FieldMap key) { return openForm(command, key); }
	default BaseWindow openTable(String command, FieldMap key) { return openForm(command, key); }
	default BaseWindow openWindow(String command, FieldMap key) { return openForm(command, key); }
	default BaseWindow show(String command, FieldMap key) { return openForm(command, key); }
	default BaseWindow openModule(String command, FieldMap key) { return openForm(command, key); }

	/** Opens the module of a command on the first of some records. */
	default BaseWindow openQuery(String command, java.util.List<FieldMap> keys)
	{
		return openForm(command, keys == null || keys.isEmpty() ? null : keys.get(0));
	}

	/** Opens the process of a command for a record (its key values), which is given them. */
	default BaseDialog3 runModule(String command, Object key) { return runProcess(command, key); }
	default BaseDialog3 runAction(String command, Object key) { return runProcess(command, key); }
	default BaseDialog3 runScript(String command, Object key) { return runProcess(command, key); }
	default BaseDialog3 openFunction(String command, Object values) { return runProcess(command, values); }

	/**
	 * Opens the report of a command with the values of a form as its options; a report that takes
	 * such values its own way (its fillData or the names that follow it, as the cash report's options dialog) is given them there.
	 */
	default ReportBase runReport(String command, FieldMap values)
	{
		ReportBase report = newReportObject(command);
		if (report != null)
		{
			if (report.fillsOwnWay())
				execute(() -> report.fillData(values));
			else
			{
				report.setParams(values);
				execute(report::open);
			}
		}
		return report;
	}

	default ReportBase showReport(String command, FieldMap values) { return runReport(command, values); }

	/** Prints the report of a command on the printer, with the given values as its options. */
	default ReportBase printReport(String command, FieldMap values)
	{
		ReportBase report = newReportObject(command);
		if (report != null)
		{
			report.setDestination(ReportBase.PRINTER);
			execute(() -> report.print(values));
		}
		return report;
	}
	default BaseDialog3 getComponent(String command) { return openProcess(command); }
	default BaseDialog3 runTask(String command, Object values) { return runProcess(command, values); }

	default Object find(String command) { return get(command); }
	default BaseWindow showRecord(String command, FieldMap key) { return openForm(command, key); }
	default BaseWindow openList(String command) { return openModule(command); }
	/** Opens the process of a command for some values (a form's). */
	BaseDialog3 runProcess(String command, Object values);
	default BaseDialog3 runForm(String command) { return openProcess(command); }
	/** The open process of a command (the point of sale, "TPV"), or null. */
	default BaseDialog3 getProcess(String command) { return (BaseDialog3) get(command); }
	default ReportBase openReport(String command) { return runReport(command); }
	default ReportBase getReport(String command) { return newReportObject(command); }
	default ReportBase newReport(String command) { return newReportObject(command); }

	/**
	 * Runs a window's work where the caller stands; its failure goes back to the caller, who shows
	 * it and goes no further (a refused recovery loads nothing into the point of sale).
	 */
	@lombok.SneakyThrows
	default void runTask(Job job) { job.run(); }

	// ---- the session and the user ----

	default SessionInfo getSession() { return getSessionInfo(); }
	default UserRights getUser() { return getRights(); }
	default UserRights getPermissions() { return getRights(); }
	default UserRights getUserRights() { return getRights(); }
	default UserRights userRights() { return getRights(); }
	default UserRights rights() { return getRights(); }
	default UserRights permissions() { return getRights(); }
	default String getUserCode() { return getRights().getLogin(); }
	default boolean isAdmin() { return getRights().isAdmin(); }
	default boolean getBoolean(String option) { return getRights().hasPermission(option); }
	default boolean hasOption(String option) { return getRights().hasPermission(option); }
	default Settings getSettings() { return getEnvironment().getSettings(); }
}
