package app.sales;

import javax.swing.JToolBar;
import java.sql.ResultSet;
import lib.util.XDate;
import lib.util.XArray;
import lib.util.XMap;
import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * The window of a process (or of a report's options): an internal frame of the main frame's
 * desktop with its fields, bound in a field map, and a tool bar whose Aceptar checks the
 * required fields and validators and then runs the process ({@link #accept()}, which the
 * subclasses override under one of its names: onAccept, generate, execute...).
 */
public class BaseWindow2 extends BaseWindow
{
	final Object ownerWindow;
	final javax.swing.JToolBar toolBar = new javax.swing.JToolBar();

	public BaseWindow2(Object owner)
	{
		super(FormSupport.contextOf(owner));
		setTitle(owner instanceof BaseDialog3 ? ((BaseDialog3) owner).title : "");
		ownerWindow = owner;
		FormSupport parent = FormSupport.of(owner);
		if (parent != null)
			formSupport.connection = parent.connection;
		toolBar.setFloatable(false);
		// Its buttons leave the focus where the user works (ActionButton): the windows that act on the field or list focused need it there.
		javax.swing.JButton ok = new ActionButton("Aceptar");
		ok.setName("Aceptar");
		ok.addActionListener(e -> acceptPressed());
		toolBar.add(ok);
		acceptButton = ok;
		if (overrides(this, BaseWindow2.class, "runImport"))
		{
			javax.swing.JButton importer = new javax.swing.JButton(AppIcons.IMPORT);
			importer.setToolTipText("Importar");
			importer.addActionListener(e -> formSupport.guard(this::runImport));
			toolBar.add(importer);
		}
		// The buttons of the steps that the subclass does (its hooks), and only those.
		if (overrides(this, BaseWindow2.class, "goBack") || overrides(this, BaseWindow2.class, "confirmBack"))
			toolButton("Volver", () -> {
				if (confirmBack())
					goBack();
			});
		if (overrides(this, BaseWindow2.class, "showPreview"))
			toolButton("Actualizar", this::showPreview);
		if (overrides(this, BaseWindow2.class, "applyCostUpdate"))
			toolButton("Actualizar", this::applyCostUpdate);
		if (overrides(this, BaseWindow2.class, "discard"))
			toolButton("Descartar", this::discard);
		if (overrides(this, BaseWindow2.class, "cancel"))
			toolButton("Cancelar", this::cancel);
		if (overrides(this, BaseWindow2.class, "showMenu"))
			toolButton("Menú", this::showMenu);
		// The window's own jobs on what it shows, where it does them.
		if (overrides(this, BaseWindow2.class, "startNew"))
			toolButton("Nuevo", this::startNew);
		if (overrides(this, BaseWindow2.class, "alternateAction"))
			toolButton("Guardar albarán", this::alternateAction);
		if (overrides(this, BaseWindow2.class, "onEdit"))
			toolButton("Modificar", this::onEdit);
		if (overrides(this, BaseWindow2.class, "onConsult"))
			toolButton("Consultar", this::onConsult);
		if (overrides(this, BaseWindow2.class, "openRecordSheet"))
			toolButton("Ficha", this::openRecordSheet);
		if (overrides(this, BaseWindow2.class, "openReceiptDialog"))
			toolButton("Recibo", this::openReceiptDialog);
		// Asked as the record bar's Borrar is, then the window's list read again (its refresh).
		if (overrides(this, BaseWindow2.class, "deleteSelected"))
			toolButton("Borrar", () -> {
				if (Dialogs.confirm(this, getTitle(), "¿Borrar el registro?", "Sí", "No", Dialogs.QUESTION))
				{
					deleteSelected();
					refresh();
				}
			});
		if (overrides(this, BaseWindow2.class, "reset") || overrides(this, BaseWindow2.class, "resetFilters"))
			toolButton("Limpiar", () -> {
				if (resetFilters())
					reset();
			});
		if (overrides(this, BaseWindow2.class, "reload"))
			toolButton("Refrescar", this::reload);
		// The later links of the Aceptar chain, when an earlier link is the subclass's own.
		if (overrides(this, BaseWindow2.class, "openSelected") && overrides(this, BaseWindow2.class, "execute"))
			toolButton("Abrir", this::openSelected);
		if (overrides(this, BaseWindow2.class, "performAction") && overrides(this, BaseWindow2.class, "accept"))
			toolButton("Acción", this::performAction);
		if (overrides(this, BaseWindow2.class, "execute") && overrides(this, BaseWindow2.class, "accept") && !overrides(this, BaseWindow2.class, "openSelected"))
			toolButton("Ejecutar", this::execute);
		javax.swing.JButton close = new ActionButton("Cerrar");
		close.addActionListener(e -> { if (mayClose() && onCancel()) dispose(); });
		toolBar.add(close);
		// The frame's own close box asks the same.
		addVetoableChangeListener(e -> {
			if (IS_CLOSED_PROPERTY.equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue()) && !mayClose())
				throw new java.beans.PropertyVetoException("", e);
		});
		getRootPane().getContentPane().add(toolBar, BorderLayout.NORTH);
		FormSupport.showLater(this, formSupport.context);
	}

	/** A form of a process window is laid out by the window itself: it is only counted. */
	@Override
	void addForm(BaseForm form)
	{
		forms.add(form);
	}

	javax.swing.JButton toolButton(String text, FormSupport.Job job)
	{
		javax.swing.JButton b = new ActionButton(text);
		b.setName(text);
		b.addActionListener(e -> formSupport.guard(job));
		toolBar.add(b);
		return b;
	}

	javax.swing.JButton acceptButton, saveButton, deleteButton;

	/** Shows (or hides) the button of a hook, made the first time it is shown. */
	javax.swing.JButton hookButton(javax.swing.JButton b, String text, FormSupport.Job job, boolean on)
	{
		if (b == null && on)
			b = toolButton(text, job);
		if (b != null)
			b.setVisible(on);
		return b;
	}

	/** A "Guardar" button that runs save(). */
	public void enableSave(boolean on) { saveButton = hookButton(saveButton, "Guardar", this::save, on); }

	/** A "Borrar" button that asks (confirmDelete), runs delete() and then afterDelete(). */
	public void enableDelete(boolean on)
	{
		deleteButton = hookButton(deleteButton, "Borrar", () -> {
			if (confirmDelete())
			{
				delete();
				afterDelete();
			}
		}, on);
	}
	public void setDeleteEnabled(boolean on) { enableDelete(on); }

	public void setAcceptEnabled(boolean on) { acceptButton.setEnabled(on); }

	/** Whether the window may be closed. */
	public void setCloseEnabled(boolean on) { setClosable(on); }
	public void setCloseable(boolean on) { setClosable(on); }

	/** Whether the window may close now: the subclass's canClose, confirmExit and confirmClose. */
	boolean mayClose()
	{
		return canClose() && confirmExit() && confirmClose();
	}

	boolean initialValuesShown;

	@Override
	public void addNotify()
	{
		super.addNotify();
		showInitialValues();
	}

	/**
	 * Once, as the window first shows: the initial values go into their fields, then the values
	 * that commit() kept from the last time over them.
	 */
	void showInitialValues()
	{
		if (initialValuesShown)
			return;
		initialValuesShown = true;
		// A first form that the window did not lay out itself goes in the middle of it.
		if (!forms.isEmpty() && forms.get(0).getParent() == null)
		{
			formSupport.content.add(forms.get(0), BorderLayout.CENTER);
			// A window that edits records (setEditable) shows its form's record tool bar and title,
			// with the saving of the lines that follow the form.
			if (formSupport.option("setEditable", false, false))
			{
				toolBar.setVisible(false);
				formSupport.content.add(recordBar = toolBar(forms.get(0)), BorderLayout.NORTH);
				setTitle((String) forms.get(0).formSupport.params.get("title"));
				if (overrides(this, BaseWindow2.class, "showMenu"))
					button(recordBar, "Menú", this::showMenu);
				if (overrides(this, BaseWindow2.class, "print"))
					button(recordBar, "Imprimir", this::print);
				if (overrides(this, BaseWindow2.class, "openRecordSheet"))
					button(recordBar, "Ficha", this::openRecordSheet);
				lineButtons();
			}
			pack();
			// Within the desktop that it shows in, as the main frame keeps the windows that it opens.
			if (getParent() instanceof javax.swing.JDesktopPane)
				setSize(Math.min(getWidth(), getParent().getWidth()), Math.min(getHeight(), getParent().getHeight()));
		}
		formSupport.applyDefaults();
		formSupport.guard(this::afterShow);
		java.util.prefs.Preferences kept = keptValues();
		java.util.List<ObjectHolder> fields = keptFields();
		for (int i = 0; i < fields.size(); i++)
		{
			String v = kept.get(Integer.toString(i), null);
			if (v != null && v.length() > 1)
			{
				String text = v.substring(2);
				switch (v.charAt(0))
				{
					case 'S': fields.get(i).setObject(text); break;
					case 'B': fields.get(i).setObject(Boolean.valueOf(text)); break;
					case 'I': fields.get(i).setObject(Integer.valueOf(text)); break;
					case 'D': fields.get(i).setObject(new BigDecimal(text)); break;
				}
			}
		}
	}

	/** Where this kind of window keeps the values of its fields for the next time (per user). */
	java.util.prefs.Preferences keptValues()
	{
		// An anonymous window (the mail dialogs') is named after its process.
		Class<?> c = getClass().isAnonymousClass() && ownerWindow != null ? ownerWindow.getClass() : getClass();
		while (c.getSimpleName().isEmpty())
			c = c.getSuperclass();
		return java.util.prefs.Preferences.userRoot().node("fact/opciones/" + c.getSimpleName());
	}

	/** The fields whose values commit() keeps: those with an initial value, then those added. */
	java.util.List<ObjectHolder> keptFields()
	{
		java.util.List<ObjectHolder> list = new java.util.ArrayList<>();
		for (Object k : formSupport.defaults.keySet())
			if (k instanceof ObjectHolder)
				list.add((ObjectHolder) k);
		for (String c : formSupport.fields.getColumnNames())
		{
			ObjectHolder h = formSupport.fields.getField(c);
			if (h != null && !list.contains(h))
				list.add(h);
		}
		return list;
	}

	/**
	 * Keeps the values of the window's fields (texts, numbers, switches) as the ones it shows the
	 * next time it opens, for this user.
	 */
	public void commit()
	{
		java.util.prefs.Preferences kept = keptValues();
		java.util.List<ObjectHolder> fields = keptFields();
		for (int i = 0; i < fields.size(); i++)
		{
			Object v = fields.get(i).getObject();
			String type = v instanceof String ? "S" : v instanceof Boolean ? "B" : v instanceof Integer ? "I"
				: v instanceof BigDecimal ? "D" : null;
			if (type != null)
				kept.put(Integer.toString(i), type + ":" + v);
			else
				kept.remove(Integer.toString(i));
		}
	}

	/** Aceptar: the required fields and validators, the subclass's confirmation, then the process. */
	void acceptPressed()
	{
		if (formSupport.guard(formSupport::validate) && confirm() && confirmPurge() && confirmSend() && canExecute() && formSupport.guard(this::accept))
		{
			// What the window shows after the process: its totals again, and the input back where the next one starts (the point of sale's units).
			formSupport.guard(this::updateSummary);
			formSupport.guard(this::reloadTotal);
			formSupport.guard(this::resetFocus);
			formSupport.guard(() -> {
				JComponent next = getFocusComponent();
				if (next != null)
					next.requestFocusInWindow();
			});
		}
	}

	/** Asks before the process runs; a subclass overrides it (or confirmPurge, confirmSend, canExecute) to ask the user. */
	public boolean confirm()
	{
		return true;
	}

	// The process runs through this chain; a subclass overrides the link it knows.
	// A window that saves (its own save: the point of sale, manual invoicing, serving orders) saves on Aceptar; one that sends, sends;
	// one that collects notes, collects them.
	public void accept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.IOException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException { try { if (overrides(this, BaseWindow2.class, "save")) { save(); afterSave(); } else if (overrides(this, BaseWindow2.class, "send")) send(); else if (overrides(this, BaseWindow2.class, "collectNotes")) collectNotes(); else onAccept(); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void onAccept() throws java.sql.SQLException { try { generate(); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void generate() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { try { execute(); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void execute() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { openSelected(); }

	public Object getOwnerWindow()
	{
		return ownerWindow;
	}

	public javax.swing.JToolBar getToolBar()
	{
		return toolBar;
	}

	public void setToolbarVisible(boolean on)
	{
		toolBar.setVisible(on);
	}

	public void showWindow()
	{
		showInitialValues();
		// The lookups and links show the rows of the values that the window opens with (as BaseDialog.showDialog).
		formSupport.guard(formSupport::refreshAll);
		pack();
		// On the desktop now, so shown in front and selected, and within it as showInitialValues keeps a window
		// (the constructor's showLater would add it later, behind the window that opened it, at its full width).
		java.awt.Component main = formSupport.context == null ? null : formSupport.context.getComponent();
		javax.swing.JDesktopPane desk = main instanceof java.awt.Container ? FormSupport.desktop((java.awt.Container) main) : null;
		if (getParent() == null && desk != null)
			desk.add(this);
		if (getParent() instanceof javax.swing.JDesktopPane)
			setSize(Math.min(getWidth(), getParent().getWidth()), Math.min(getHeight(), getParent().getHeight()));
		setVisible(true);
	}

	public FieldMap bind(String column, ObjectHolder field) { return formSupport.fields.bind(column, field); }
	public FieldMap register(String column, ObjectHolder field) { return formSupport.fields.bind(column, field); }
	public void addField(ObjectHolder field, String column) { formSupport.fields.bind(column, field); }


	public void markRestricted(JComponent... components) { formSupport.focusOrder(components); }
	public Connection getConnection() { return formSupport.connection(); }
	public void presetFieldValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public FieldMap getFieldMap() { return formSupport.fields; }
	public AppContext getApp() { return formSupport.context; }
	public Connection getConnectionProvider() { return formSupport.connection(); }
	public void setDefaultValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void bindLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void setRequired(ObjectHolder field, String label) { formSupport.require(field, label); }
	public AppContext getApplication() { return formSupport.context; }
	public void addLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void closeWindow() { formSupport.close(); }
	public AppContext getAppContext() { return formSupport.context; }
	public AppContext getParentContext() { return formSupport.context; }
	public void setFocusOrder(JComponent... components) { formSupport.focusOrder(components); }
	public FieldMap getFields() { return formSupport.fields; }
	public void setLabel(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public void showError(Throwable error) { formSupport.showError(error); }
	public void setFieldName(ObjectHolder field, Object label) { formSupport.labels.put(field, String.valueOf(label)); }
	public void closeForm() { formSupport.close(); }
	public AppContext getMainWindow() { return formSupport.context; }
	public void setDefault(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void initValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public Connection getDbConnection() { return formSupport.connection(); }
	public void setCommitFields(JComponent... components) { formSupport.focusOrder(components); }
	public void requireField(ObjectHolder field, String label) { formSupport.require(field, label); }
	public void hideWindow() { formSupport.close(); }
	public void close() { formSupport.close(); }
	public void addCodeLookup(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void setRequired(ObjectHolder field) { formSupport.require(field, null); }
	public void refresh() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.refresh(); }
	public void addTableFields(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setFieldValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addValidator(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); }
	public void addKeyField(ObjectHolder field) { formSupport.track(field); }
	public void addReference(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void bindCodeLookup(ObjectHolder code, String table, String title) { formSupport.lookup(code, null, table, title); }
	public void addLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public AppContext getDesktop() { return formSupport.context; }
	public void setStretchable(boolean on) { formSupport.option("setStretchable", on); }
	public void addCodeLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void bindNameLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void bindTableLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void bindReference(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setInitial(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void initField(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	/** The name of a field, for the messages about it. */
	public void initField(ObjectHolder field, String label) { formSupport.labels.put(field, label); }
	public void setAcceptFields(JComponent... components) { formSupport.focusOrder(components); }
	public AppContext getSession() { return formSupport.context; }
	public void addCheckedTableFields(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void runTask(ThrowingRunnable job) { formSupport.guard(job::run); }
	public AppContext getContext() { return formSupport.context; }
	public void addChangeAction(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public void setMandatory(ObjectHolder field) { formSupport.require(field, null); }
	public void bindOption(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void closeDialog() { formSupport.close(); }
	public void addCodeLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void linkDescription(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addNameLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addLinkedTable(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setFirstField(ObjectHolder field) { formSupport.track(field); }
	public void registerComponents(JComponent... components) { formSupport.focusOrder(components); }
	public void setMaximized(boolean on) { formSupport.option("setMaximized", on); }
	public void bindRecord(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void runWithProgress(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void addExistsCheck(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void setFocusComponents(JComponent... components) { formSupport.focusOrder(components); }
	public ParamSet createParams() { return formSupport.fields; }
	public void setDefault(ObjectHolder field, Object value, String label) { formSupport.setDefault(field, value); formSupport.labels.put(field, label); }
	public void setCancelEnabled(boolean on) { formSupport.option("setCancelEnabled", on); }
	public void addSearch(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void runTransaction(ThrowingRunnable job) { try { formSupport.transaction(job::run); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void setEditable(boolean on) { formSupport.option("setEditable", on); }
	public void setFinalFields(JComponent... components) { formSupport.focusOrder(components); }
	public void setDiscardEnabled(boolean on) { formSupport.option("setDiscardEnabled", on); }
	public void setRefreshEnabled(boolean on) { formSupport.option("setRefreshEnabled", on); }
	public void addViewSearch(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addTableSearch(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void runInTransaction(ThrowingRunnable job) { runTransaction(job); }
	public String getKeyFields() { return (String) formSupport.params.get("getKeyFields"); }
	public void bindLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void reload() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.refresh(); }
	public void setExpandable(boolean on) { formSupport.option("setExpandable", on); }
	public AppContext getDataContext() { return formSupport.context; }
	/** Limpiar: the fields empty, then their initial values again. */
	public void reset() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.fields.clear(); formSupport.applyDefaults(); }
	public void setCentered(boolean on) { formSupport.option("setCentered", on); }
	public ParamSet getParams() { return formSupport.fields; }
	public void addLookupWithLabel(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public void addPlainLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addValidation(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); }
	public void setDefaultAndLabel(ObjectHolder field, Object value, String label) { formSupport.setDefault(field, value); formSupport.labels.put(field, label); }
	public void setBackEnabled(boolean on) { formSupport.option("setBackEnabled", on); }
	public void addSecondaryLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void linkLookup(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addLookupWithLabel(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public JPanel getPanel() { return formSupport.content(); }
	public ParamSet getParameters() { return formSupport.fields; }
	public void addExistenceCheck(String columns, FieldMap fields, String table) { formSupport.link(columns, fields, table, null); }
	public void addCompositeLookup(String columns, FieldMap fields, String table, String unused) { formSupport.link(columns, fields, table, null); }
	public void addValidator(ThrowingRunnable check) { formSupport.validators.add(check); }
	public void keepValues(JComponent... components) { formSupport.focusOrder(components); }
	public void setStepMode(boolean on) { formSupport.option("setStepMode", on); }
	public void addValidation(ThrowingRunnable check) { formSupport.validators.add(check); }
	public void linkCodeLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	public AppContext getParentWindow() { return formSupport.context; }
	public void bindParameter(String column, ObjectHolder field) { formSupport.fields.bind(column, field); }
	public void linkLookup(ObjectHolder code, ObjectHolder name, String table, String title) { formSupport.lookup(code, name, table, title); }
	/** A parameter of fixed value. */
	public void bindParameter(String column, Object value) { formSupport.fields.put(column, value); }
	public void onChange(ObjectHolder field, ThrowingRunnable action) { formSupport.onChange(field, action); }
	public JPanel createHeaderPanel() { return new JPanel(new java.awt.BorderLayout()); }
	public JPanel headerPanel() { return new JPanel(new java.awt.BorderLayout()); }

	// ---- hooks that subclasses override
	public void openOfferForm() {  } // hook
	public void save() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public boolean cancel() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { return true; } // hook
	public boolean confirmExit() { return true; } // hook
	public void onConsult() {  } // hook
	public void openRecordSheet() {  } // hook
	public boolean canClose() { return true; } // hook
	public void performAction() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void onEdit() {  } // hook
	public boolean onCancel() { return true; } // hook
	public void runImport() throws java.io.IOException, java.sql.SQLException {  } // hook
	public void alternateAction() throws java.sql.SQLException {  } // hook
	public void updateSummary() {  } // hook
	public void startNew() {  } // hook
	public void afterDelete() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public boolean confirmDelete() { return true; } // hook
	public void delete() {  } // hook
	public void limpiarLinea() {  } // hook
	public boolean isPosForm() { return true; } // hook
	public JComponent getFocusComponent() { return null; } // hook
	public void afterShow() {  } // hook
	public void print() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public boolean resetFilters() { return true; } // hook
	public void openSelected() throws java.sql.SQLException { try { performAction(); } catch (Exception e) { throw FormSupport.sneaky(e); } } // the last link of the chain
	public boolean confirmPurge() { return true; } // hook
	public boolean confirmClose() { return true; } // hook
	public void discard() throws java.sql.SQLException {  } // hook
	public void reloadTotal() {  } // hook
	public void resetFocus() {  } // hook
	public boolean goBack() { return true; } // hook
	public void applyCostUpdate() {  } // hook
	public void deleteSelected() {  } // hook
	public void showMenu() {  } // hook
	public boolean confirmSend() { return true; } // hook
	public void clearForm() {  } // hook
	public void collectNotes() throws java.sql.SQLException {  } // hook
	public void openReceiptDialog() {  } // hook
	public boolean confirmBack() { return true; } // hook
	public void showPreview() {  } // hook
	public void send() {  } // hook
	public void afterSave() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public boolean canExecute() { return true; } // hook
	public void open() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void prepareRun() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
}
