package app.sales;

import javax.swing.JToolBar;
import java.sql.ResultSet;
import lib.util.XDate;
import lib.util.XArray;
import lib.util.XMap;
import java.awt.BorderLayout;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * A modal dialog over the main frame with its fields, bound in a field map, and Aceptar /
 * Cancelar. Aceptar checks the required fields and validators, runs {@link #accept()} and
 * closes; {@link #isAccepted()} tells afterwards how the dialog was left.
 */
public class BaseDialog extends javax.swing.JDialog implements BindingHost
{
	public FormSupport bindingSupport()
	{
		return formSupport;
	}

	final FormSupport formSupport;
	boolean accepted;
	/** Whether the fields take their default values each time the dialog opens. */
	boolean resetOnOpen;
	/** The report whose options the dialog holds, when a report made it: Aceptar runs it with them (run). */
	final ReportBase report;
	/** Columns of the field map whose last accepted value is their value the next time. */
	final java.util.List<String> savedKeys = new java.util.ArrayList<>();

	public BaseDialog(Object owner, String title)
	{
		super(owner instanceof Window ? (Window) owner : null, title, ModalityType.APPLICATION_MODAL);
		formSupport = new FormSupport(this, FormSupport.contextOf(owner));
		report = owner instanceof ReportBase ? (ReportBase) owner : null;
		if (report != null)
			report.setOptionsDialog(this);
		FormSupport parent = FormSupport.of(owner);
		if (parent != null)
			formSupport.connection = parent.connection;
		formSupport.onClose = this::dispose;
		// A dialog holds no record: refreshing it puts the default values back into its fields.
		formSupport.onRefresh = formSupport::applyDefaults;
		JPanel buttons = new JPanel();
		// Its buttons leave the focus where the user works (ActionButton): hooks that act on the grid focused need it there.
		JButton ok = new ActionButton("Aceptar");
		ok.addActionListener(e -> confirmDialog());
		JButton cancel = new ActionButton("Cancelar");
		cancel.addActionListener(e -> { if (canClose() && confirmClose()) closeWindow(); });
		buttons.add(ok);
		buttons.add(cancel);
		// The buttons of the jobs that the subclass does beside Aceptar (its hooks), and only those.
		if (BaseWindow.overrides(this, BaseDialog.class, "delete"))
			buttons.add(button("Borrar", this::delete));
		if (BaseWindow.overrides(this, BaseDialog.class, "confirmDelete"))
			buttons.add(button("Borrar", this::confirmDelete));
		if (BaseWindow.overrides(this, BaseDialog.class, "handleMenuAction"))
			buttons.add(button("Menú", this::handleMenuAction));
		super.getContentPane().add(buttons, BorderLayout.SOUTH);
		formSupport.content = new JPanel(new BorderLayout());
		super.getContentPane().add(formSupport.content, BorderLayout.CENTER);
		// The dialog that a process makes as it is made (what createProcess returns) is its window:
		// it shows itself once built, unless its maker shows it first. Those made later, on demand,
		// are shown by their makers.
		if (owner instanceof BaseDialog3 && ((BaseDialog3) owner).madeIn == java.awt.EventQueue.getCurrentEvent()
			&& !java.awt.GraphicsEnvironment.isHeadless())
		{
			if (title == null)
				setTitle(((BaseDialog3) owner).getTitle());
			javax.swing.SwingUtilities.invokeLater(() -> {
				if (!shown && !isVisible())
					showDialog();
			});
		}
	}

	private JButton button(String text, FormSupport.Job job)
	{
		JButton b = new ActionButton(text);
		b.addActionListener(e -> formSupport.guard(job));
		return b;
	}

	private static void reloadLists(java.awt.Container c)
	{
		for (java.awt.Component k : c.getComponents())
			if (k instanceof ColumnSet)
				((ColumnSet) k).load();
			else if (k instanceof java.awt.Container)
				reloadLists((java.awt.Container) k);
	}

	/** Whether the dialog has been shown (showDialog). */
	private boolean shown;

	public BaseDialog(Object owner)
	{
		this(owner, null);
	}

	/** The panel for the dialog's fields, above the buttons. */
	@Override
	public java.awt.Container getContentPane()
	{
		return formSupport == null ? super.getContentPane() : formSupport.content;
	}

	void confirmDialog()
	{
		if (formSupport.guard(this::saveAndClose))
		{
			if (closesItself(getClass()) && isVisible())
				return;
			accepted = true;
			for (String column : savedKeys)
				formSupport.setDefault(column, formSupport.fields.get(column));
			dispose();
		}
	}

	/** A dialog of steps (one that decides when it may close, canClose) closes itself at its last step: Aceptar at an earlier step keeps it open. */
	@lombok.SneakyThrows
	static boolean closesItself(Class<? extends BaseDialog> type)
	{
		return type.getMethod("canClose").getDeclaringClass() != BaseDialog.class;
	}

	public boolean isAccepted()
	{
		return accepted;
	}

	/** Whether showDialog is making the dialog visible (setVisible comes through show()). */
	private boolean opening;

	/** The first commit opens some dialogs with show(): they open as showDialog opens them, sized and placed. */
	@Override
	@Deprecated
	public void show()
	{
		if (opening || isVisible())
		{
			super.show();
			return;
		}
		showDialog();
	}

	/** Shows the dialog (modal); {@link #isAccepted()} tells afterwards how it was left. */
	public void showDialog()
	{
		accepted = false;
		shown = true;
		if (resetOnOpen)
			reset();
		// The lookups show the rows of the codes that the dialog opens with.
		formSupport.guard(formSupport::refreshAll);
		pack();
		setLocationRelativeTo(getOwner());
		onShow();
		opening = true;
		try
		{
			setVisible(true);
		}
		finally
		{
			opening = false;
		}
	}


	public boolean isConfirmed() { return formSupport.option("isConfirmed", false, false); }
	public void addValidator(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); }
	/** Runs a check of the field's value at Aceptar (Numbers.NUMBER_VALIDATOR). */
	public void addValidator(ObjectHolder field, Numbers.FieldCheck check) { formSupport.validators.add(() -> check.check(field)); }
	public Connection getConnection() { return formSupport.connection(); }
	public void setResetValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setRequired(ObjectHolder field, String label) { formSupport.require(field, label); }
	public FieldMap getFields() { return formSupport.fields; }
	public void linkTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void showError(Throwable error) { formSupport.showError(error); }
	public void addLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	/** The value the field takes at each reset; an empty field takes it now (a dialog may be accepted unshown, BudgetPrintDialog.loadValues). */
	public void setDefault(ObjectHolder field, Object value) { formSupport.setDefault(field, value); if (field.getObject() == null && !(value instanceof ObjectHolder) && !(value instanceof java.util.function.Supplier)) field.setObject(value); }
	public void setDefaultValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void requireField(ObjectHolder field, String label) { formSupport.require(field, label); }
	public AppContext getContext() { return formSupport.context; }
	public void addLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public ParamSet getParams() { return formSupport.fields; }
	public void refresh() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { reload(); if (!isVisible()) showDialog(); }
	public void showMessage(String message) { formSupport.showMessage(message); }
	public FieldMap getRecord() { return formSupport.fields; }
	public void setInitialValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void linkSelectableTable(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void registerField(ObjectHolder field) { formSupport.track(field); }
	public void setFieldTitle(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public AppContext getApplication() { return formSupport.context; }
	public void addLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void reset() { formSupport.refresh(); }
	public void linkRecord(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	/** The number that the document's procedure gives when it is left empty: nothing is read by it (linkRecord reads the document by its whole key). */
	public void linkAutoNumber(String column, FieldMap fields, String table) {  }
	public AppContext getMainWindow() { return formSupport.context; }
	public void linkLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public FieldMap getFieldMap() { return formSupport.fields; }
	public void linkLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addUpdateHook(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public Connection getDatabase() { return formSupport.connection(); }
	public void addCodeLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setFieldLabel(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public void addChangeHandler(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void addDetailLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public FieldMap getFilters() { return formSupport.fields; }
	/** Puts the default values in and shows the dialog (modal: until the user closes it), unless it is showing. */
	public void loadDefaults() { formSupport.refresh(); if (!isVisible()) showDialog(); }
	/** An optional default: when it gives no value (a binding still empty) the field keeps what it holds. */
	public void setOptionalDefault(ObjectHolder field, Object value) { formSupport.setDefault(field, (java.util.function.Supplier<Object>) () -> { Object v = value instanceof ObjectHolder ? ((ObjectHolder) value).getObject() : value; return v != null ? v : field.getObject(); }); }
	public void addField(String column) { formSupport.params.put("addField", column); }
	/** Shows the values loaded; a dialog not showing yet is shown (modal: until the user closes it). */
	public void updateView() { formSupport.refresh(); if (!isVisible()) showDialog(); }
	/** Runs the job in one transaction; a failure rolls it back and goes on to the caller (the job stops there). */
	public void performTransaction(ThrowingRunnable job) { try { formSupport.transaction(job::run); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void setRequired(String column) { formSupport.params.put("setRequired", column); }
	public void setAutoClose(boolean on) { formSupport.option("setAutoClose", on); }
	/** Marks how the dialog was left, as {@link #isAccepted()} tells it (a finish done without showing the dialog). */
	public void setAccepted(boolean accept) { accepted = accept; }
	public void bindLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void bindCatalogLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public AppContext getDataContext() { return formSupport.context; }
	public void trackValue(ObjectHolder field) { formSupport.track(field); }
	public void bindTable(String columns, ParamSet fields, String table) { formSupport.link(columns, (FieldMap) fields, table, null); }
	public void setEditable(boolean on) { formSupport.option("setEditable", on); }
	public void closeDialog() { formSupport.close(); }
	public void addRequired(ObjectHolder field) { formSupport.require(field, null); }
	public void setCompleted(boolean accept) { setAccepted(accept); }
	/** Runs the dialog's work where the caller stands; its failure goes back to the caller, who shows it and goes no further (a ticket not saved is not finished). */
	@lombok.SneakyThrows
	public void runTask(ThrowingRunnable job) { job.run(); }
	public void addLinkedTable(String columns, FieldMap fields, String table) { updates.add(formSupport.link(columns, fields, table, null)); }
	public void setEditMode(boolean on) { formSupport.option("setEditMode", on); }
	public AppContext getAppContext() { return formSupport.context; }
	public void onChange(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void close() { formSupport.close(); }
	public void addSearch(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addLink(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addKey(String columns) { formSupport.keys(columns); }
	public void register(ObjectHolder field) { formSupport.track(field); }
	public void setInitialState(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	/** A rule of the field: run as its value changes (typed, or fired again by code) over the rows that value selects, and again at Aceptar. */
	public void addVerifier(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); if (field instanceof TextField) ((TextField) field).addValidator(advance -> formSupport.guard(() -> { formSupport.refreshKeyedBy(field); check.run(); })); }
	public void addCodeLookup(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void addDependency(ObjectHolder field) { formSupport.track(field); }
	public void addRecordLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addChangeListener(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void bindCodeName(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void bindEntityLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void bindLinkedLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addFormValidator(ThrowingRunnable check) { formSupport.validators.add(check); }
	public void setBusy(boolean on) { formSupport.option("setBusy", on); }
	public void closeForm() { formSupport.close(); }
	public void runInTransaction(ThrowingRunnable job) { try { formSupport.transaction(job::run); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void setFixedSize(boolean on) { formSupport.option("setFixedSize", on); }
	public Connection connectionForLines() { return formSupport.connection(); }
	public void addDependent(ObjectHolder field) { formSupport.track(field); }
	public void setConfirmed(boolean on) { formSupport.option("setConfirmed", on); }
	public void linkExisting(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void bindSeriesList(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void bindRecordLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void linkCodeTable(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void bindKeyLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addLookup(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void runSafely(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void linkCodeLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void updateState() { formSupport.refresh(); }
	public void bindDetail(String columns, ParamSet fields, String table) { formSupport.link(columns, (FieldMap) fields, table, null); }
	public void bindValidatedLookup(String columns, ParamSet fields, String table, String unused) { formSupport.link(columns, (FieldMap) fields, table, null); }
	public void addFieldValidator(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); }
	public void setValidator(ThrowingRunnable check) { formSupport.validators.add(check); }
	public void finish() { formSupport.close(); }
	public void setDescription(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public void addKeyLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addRecordLink(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addRecordUpdate(String columns, FieldMap fields, String table) { updates.add(formSupport.link(columns, fields, table, null)); }
	public void setSaveEnabled(boolean on) { formSupport.option("setSaveEnabled", on); }
	public void addSecondaryLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setNavigable(boolean on) { formSupport.option("setNavigable", on); }
	public void setCloseOnAccept(boolean on) { formSupport.option("setCloseOnAccept", on); }
	public void setFocusField(ObjectHolder field) { formSupport.track(field); }
	public void linkTable(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setParameter(String column, Object value) { formSupport.fields.put(column, value); }
	public void addValidation(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void runInBackground(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void setFieldName(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public AppContext getApp() { return formSupport.context; }
	public FieldMap keyFields() { return formSupport.fields; }
	public void execute(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void bindLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void bindValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void setValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void revalidateForm() { formSupport.refresh(); }
	public void load() { formSupport.refresh(); }
	public void addLookupWithLabel(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void setAutoClear(boolean on) { formSupport.option("setAutoClear", on); }
	/** A required field (named by the label) whose default value is the one the other holder gives. */
	public void setRequiredWithDefault(ObjectHolder field, ObjectHolder value, String label) { formSupport.require(field, label); formSupport.setDefault(field, value); }
	public void addFormVerifier(ThrowingRunnable check) { formSupport.validators.add(check); }
	public void setSaving(boolean on) { formSupport.option("setSaving", on); }
	public void bindLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void bindLabel(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public Connection connection() { return formSupport.connection(); }
	/** Closes the dialog (Cancelar): closeDialog, which a subclass may also override. */
	public void closeWindow() { closeDialog(); }
	/** Puts the values back and loads again the lists that the dialog shows (its rows as they stand now). */
	public void reload() { formSupport.refresh(); reloadLists(getContentPane()); }
	public void addSearchLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addNameLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void remember(ObjectHolder field) { formSupport.track(field); }
	public void rememberWithDefault(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void initField(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addListLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public AppContext getDesktop() { return formSupport.context; }
	public void require(String column) { formSupport.require(column, null); }
	public FieldMap fieldMap() { return formSupport.fields; }
	public void require(ObjectHolder field) { formSupport.require(field, null); }
	public void setLastComponents(JComponent... components) { formSupport.focusOrder(components); }
	public void setFocusComponents(JComponent... components) { formSupport.focusOrder(components); }
	public void addReference(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addLabeledLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	/** A check box is never empty (FALSE): its default goes in at once, as an empty field's does (setDefault). */
	public void setDefaultSelected(ObjectHolder field, Object value) { formSupport.setDefault(field, value); if (!(value instanceof ObjectHolder) && !(value instanceof java.util.function.Supplier)) field.setObject(value); }
	public void bindLookup(String columns, ParamSet fields, String table, String unused) { formSupport.link(columns, (FieldMap) fields, table, null); }
	public void addValidator(ThrowingRunnable check) { formSupport.validators.add(check); }

	/** Refuses, on accept, the map's values of the key columns (all given) that a row of the table already holds (a purchase note's date and number) for a record to be made new (isNewRecord); it reads nothing into the map. */
	public void checkUnique(String columns, FieldMap fields, String table)
	{
		String[] keys = columns.replace(" ", "").split(",");
		formSupport.validators.add(() -> {
			if (!isNewRecord())
				return;
			try (java.sql.PreparedStatement ps = formSupport.connection().prepareStatement("SELECT * FROM " + table + " WHERE " + String.join("=? AND ", keys) + "=?"))
			{
				for (int i = 0; i < keys.length; i++)
					if (fields.get(keys[i]) == null)
						return;
					else
						ps.setObject(i + 1, fields.get(keys[i]));
				if (ps.executeQuery().next())
					throw new ValidationException("El registro ya existe.");
			}
		});
	}

	/** Whether the dialog makes its record new, which checkUnique refuses to duplicate; else it names one that exists. */
	protected boolean isNewRecord() { return true; }

	/** Links whose map the dialog writes back to the row they read, as it is accepted (a client's notes edited at the end of a sale). */
	final java.util.List<FormSupport.Link> updates = new java.util.ArrayList<>();

	/**
	 * Writes each update link's map to the row that its key values select: the columns of its table, and for a contact
	 * table (a client) those of its CONTACTOS row, under its TIPO. Keys and constants are not written.
	 */
	void writeUpdates() throws java.sql.SQLException
	{
		for (FormSupport.Link l : updates)
		{
			Connection c = formSupport.connection();
			java.util.List<String> keys = java.util.Arrays.asList(l.columns.replace(" ", "").split(",")), own = new java.util.ArrayList<>(), contact = new java.util.ArrayList<>();
			for (String n : l.target.getColumnNames())
				if (keys.contains(n) || l.target.getField(n) instanceof lib.util.ConstantValueHolder)
					continue;
				else if (data.jdbc.ConnectionBase.columnExists(c, l.table, n))
					own.add(n);
				else if (FormSupport.CONTACT_TABLES.contains(l.table) && data.jdbc.ConnectionBase.columnExists(c, "CONTACTOS", n))
					contact.add(n);
			String where = " WHERE " + String.join("=? AND ", keys) + "=?";
			update(c, "UPDATE " + l.table + " SET " + String.join("=?,", own) + "=?" + where, l.target, own, keys);
			update(c, "UPDATE CONTACTOS SET " + String.join("=?,", contact) + "=? WHERE (TIPO,CODIGO) IN (SELECT TIPO,CODIGO FROM " + l.table + where + ")", l.target, contact, keys);
		}
	}

	private static void update(Connection c, String sql, FieldMap map, java.util.List<String> columns, java.util.List<String> keys) throws java.sql.SQLException
	{
		if (columns.isEmpty())
			return;
		try (java.sql.PreparedStatement ps = c.prepareStatement(sql))
		{
			int i = 1;
			for (String n : columns)
				ps.setObject(i++, map.get(n));
			for (String k : keys)
				ps.setObject(i++, map.get(k));
			ps.executeUpdate();
		}
	}

	/** Refuses, on accept, a numeric value of the field below the minimum. */
	public void setMinimum(ObjectHolder field, Object min)
	{
		formSupport.validators.add(() -> {
			Object v = field.getObject();
			if (v != null && new BigDecimal(v.toString()).compareTo(new BigDecimal(min.toString())) < 0)
				throw new ValidationException("El valor de " + formSupport.label(field, null) + " no puede ser menor que " + min + ".");
		});
	}

	// ---- hooks that subclasses override
	public JComponent getFocusComponent() { return null; } // hook
	/** Puts the fields back to their initial values, as discardChanges does (the form then shows them). */
	public void resetForm() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.applyDefaults(); }
	public void reloadLines() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException {  } // hook
	public boolean confirmClose() { return true; } // hook
	/**
	 * Aceptar: the checks of the fields, beforeAccept, the rows written back (writeUpdates), the job ({@link #accept()}), then what follows
	 * a done job (onPostSave, complete, confirm, afterAccept); the dialog closes when it ends without an error.
	 */
	public void saveAndClose() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException, java.sql.SQLException
	{
		try
		{
			formSupport.validate();
			beforeAccept();
			writeUpdates();
			accept();
			onPostSave();
			complete();
			confirm();
			afterAccept();
		}
		catch (Exception e)
		{
			throw FormSupport.sneaky(e);
		}
	}
	/** Aceptar, once the fields pass their checks: the dialog's job, {@link #save()}; a subclass that overrides it calls super.accept() to run the job. */
	public void accept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { try { save(); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public boolean canClose() { return true; } // hook
	public void clearForm() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public JComponent getDefaultFocus() { return null; } // hook
	/** The job of the dialog: store() for the dialogs that name it so, else execute() (the dialogs that name it execute() override that instead). */
	public void save() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { if (BaseWindow.overrides(this, BaseDialog.class, "store")) store(); else execute(); }
	public JComponent getFocusField() { return null; } // hook
	/** The job under another name (the dialogs that make a document); the next names are runUpdate, saveChanges, applySupplier, openSummary, runCostUpdate, updateCosts, applyPercentage, printReport and run. */
	public void generate() { try { runUpdate(); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void confirm() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	/** Puts the default values in and shows the dialog (as loadDefaults); a subclass sets its own values first (SplitNoteDialog). */
	public void resetDefaults() { loadDefaults(); }
	public void applyPercentage() { printReport(); }
	public void complete() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	/** Borrar, once confirmed: the update that deletes the rows chosen (applyUpdate). */
	public void confirmDelete() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { applyUpdate(); }
	public void applyUpdate() {  } // hook
	protected void addExtraFields(Object form) {  } // hook
	/** Puts the defaults into the fields and shows the dialog, its lists loaded again (refresh). */
	@lombok.SneakyThrows
	public void open() { reset(); refresh(); }

	/** Ends the set-up: sizes the dialog to its content; with true, each opening starts from the defaults. */
	public void initDialog(boolean resetOnOpen) { this.resetOnOpen = resetOnOpen; pack(); }

	/** Keeps the accepted value of a column of the field map for the next time the dialog opens. */
	public void saveKey(String column) { savedKeys.add(column); }
	public void loadFromParent() {  } // hook
	public void store() {  } // hook
	/** The job under the name of a later link; the dialogs that name it performAction() (or generate...) override that instead. */
	public void execute() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { performAction(); }
	public void runUpdate() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { if (BaseWindow.overrides(this, BaseDialog.class, "redeemTicket")) redeemTicket(); else saveChanges(); }
	public void redeemTicket() {  } // hook
	public void clearData() {  } // hook
	public void runCostUpdate() throws java.sql.SQLException { updateCosts(); }
	public void afterAccept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void applySupplier() { openSummary(); }
	/** The last name of the job: a report's options dialog runs its report with the values. */
	public void run() { if (report != null) try { report.print(formSupport.fields); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void onPostSave() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	/** Shows the dialog with the values loaded (no defaults put back over them). */
	public void loadAndRefresh() { showDialog(); }
	/** The job under one of the last names that save() passes through. */
	public void openSummary() { try { runCostUpdate(); } catch (java.sql.SQLException e) { throw FormSupport.sneaky(e); } }
	public void saveChanges() { applySupplier(); }
	public void onAccept() {  } // hook
	/** Puts the fields back to their initial values (those set with setInitialValue, setResetValue...). */
	public void discardChanges() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.applyDefaults(); }
	public void performAction() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { generate(); }
	public void prepare() {  } // hook
	public void beforeAccept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void onShow() {  } // hook
	/** Borrar, once confirmed: the update that deletes the rows chosen (performUpdate). */
	public void delete() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { performUpdate(); }
	public void performUpdate() {  } // hook
	/** Shows the dialog with the values that the subclass loads before calling this. */
	public void loadFields() { if (!isVisible()) loadAndRefresh(); }
	public void printReport() { run(); }
	public void onSave() {  } // hook
	public void updateCosts() { applyPercentage(); }
	public void handleMenuAction() {  } // hook
	public void showEmpty() {  } // hook
}
