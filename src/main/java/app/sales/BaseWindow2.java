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


	public void markRestricted(JComponent... a0) { formSupport.focusOrder(a0); }
	public Connection getConnection() { return formSupport.connection(); }
	public void presetFieldValue(ObjectHolder a0, Object a1) { formSupport.setDefault(a0, a1); }
	public FieldMap getFieldMap() { return formSupport.fields; }
	public AppContext getApp() { return formSupport.context; }
	public Connection getConnectionProvider() { return formSupport.connection(); }
	public void setDefaultValue(ObjectHolder a0, Object a1) { formSupport.setDefault(a0, a1); }
	public void bindLookup(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	public void setRequired(ObjectHolder a0, String a1) { formSupport.require(a0, a1); }
	public AppContext getApplication() { return formSupport.context; }
	public void addLookup(String a0, FieldMap a1, String a2, String a3) { formSupport.link(a0, a1, a2, null); }
	public void closeWindow() { formSupport.close(); }
	public AppContext getAppContext() { return formSupport.context; }
	public AppContext getParentContext() { return formSupport.context; }
	public void setFocusOrder(JComponent... a0) { formSupport.focusOrder(a0); }
	public FieldMap getFields() { return formSupport.fields; }
	public void setLabel(ObjectHolder a0, Object a1) { formSupport.labels.put(a0, String.valueOf(a1)); }
	public void showError(Throwable a0) { formSupport.showError(a0); }
	public void setFieldName(ObjectHolder a0, Object a1) { formSupport.labels.put(a0, String.valueOf(a1)); }
	public void closeForm() { formSupport.close(); }
	public AppContext getMainWindow() { return formSupport.context; }
	public void setDefault(ObjectHolder a0, Object a1) { formSupport.setDefault(a0, a1); }
	public void initValue(ObjectHolder a0, Object a1) { formSupport.setDefault(a0, a1); }
	public Connection getDbConnection() { return formSupport.connection(); }
	public void setCommitFields(JComponent... a0) { formSupport.focusOrder(a0); }
	public void requireField(ObjectHolder a0, String a1) { formSupport.require(a0, a1); }
	public void hideWindow() { formSupport.close(); }
	public void close() { formSupport.close(); }
	public void addCodeLookup(ObjectHolder a0, String a1, String a2) { formSupport.lookup(a0, null, a1, a2); }
	public void setRequired(ObjectHolder a0) { formSupport.require(a0, null); }
	public void refresh() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.refresh(); }
	public void addTableFields(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void setFieldValue(ObjectHolder a0, Object a1) { formSupport.setDefault(a0, a1); }
	public void addValidator(ObjectHolder a0, ThrowingRunnable a1) { formSupport.validators.add(a1); }
	public void addKeyField(ObjectHolder a0) { formSupport.track(a0); }
	public void addReference(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void bindCodeLookup(ObjectHolder a0, String a1, String a2) { formSupport.lookup(a0, null, a1, a2); }
	public void addLookup(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	public AppContext getDesktop() { return formSupport.context; }
	public void setStretchable(boolean a0) { formSupport.option("setStretchable", a0); }
	public void addCodeLookup(String a0, FieldMap a1, String a2, String a3) { formSupport.link(a0, a1, a2, null); }
	public void bindNameLookup(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	public void bindTableLookup(String a0, FieldMap a1, String a2, String a3) { formSupport.link(a0, a1, a2, null); }
	public void bindReference(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void setInitial(ObjectHolder a0, Object a1) { formSupport.setDefault(a0, a1); }
	public void initField(ObjectHolder a0, Object a1) { formSupport.setDefault(a0, a1); }
	/** The name of a field, for the messages about it. */
	public void initField(ObjectHolder a0, String a1) { formSupport.labels.put(a0, a1); }
	public void setAcceptFields(JComponent... a0) { formSupport.focusOrder(a0); }
	public AppContext getSession() { return formSupport.context; }
	public void addCheckedTableFields(String a0, FieldMap a1, String a2, String a3) { formSupport.link(a0, a1, a2, null); }
	public void runTask(ThrowingRunnable a0) { formSupport.guard(a0::run); }
	public AppContext getContext() { return formSupport.context; }
	public void addChangeAction(ObjectHolder a0, ThrowingRunnable a1) { formSupport.onChange(a0, a1); }
	public void setMandatory(ObjectHolder a0) { formSupport.require(a0, null); }
	public void bindOption(ObjectHolder a0, Object a1) { formSupport.setDefault(a0, a1); }
	public void closeDialog() { formSupport.close(); }
	public void addCodeLookup(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	public void linkDescription(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	public void addNameLookup(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	public void addLinkedTable(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void setFirstField(ObjectHolder a0) { formSupport.track(a0); }
	public void registerComponents(JComponent... a0) { formSupport.focusOrder(a0); }
	public void setMaximized(boolean a0) { formSupport.option("setMaximized", a0); }
	public void bindRecord(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void runWithProgress(ThrowingRunnable a0) { formSupport.guard(a0::run); }
	public void addExistsCheck(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void setFocusComponents(JComponent... a0) { formSupport.focusOrder(a0); }
	public ParamSet createParams() { return formSupport.fields; }
	public void setDefault(ObjectHolder a0, Object a1, String a2) { formSupport.setDefault(a0, a1); formSupport.labels.put(a0, a2); }
	public void setCancelEnabled(boolean a0) { formSupport.option("setCancelEnabled", a0); }
	public void addSearch(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void runTransaction(ThrowingRunnable a0) { try { formSupport.transaction(a0::run); } catch (Exception e) { throw FormSupport.sneaky(e); } }
	public void setEditable(boolean a0) { formSupport.option("setEditable", a0); }
	public void setFinalFields(JComponent... a0) { formSupport.focusOrder(a0); }
	public void setDiscardEnabled(boolean a0) { formSupport.option("setDiscardEnabled", a0); }
	public void setRefreshEnabled(boolean a0) { formSupport.option("setRefreshEnabled", a0); }
	public void addViewSearch(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void addTableSearch(String a0, FieldMap a1, String a2, String a3) { formSupport.link(a0, a1, a2, null); }
	public void runInTransaction(ThrowingRunnable a0) { runTransaction(a0); }
	public String getKeyFields() { return (String) formSupport.params.get("getKeyFields"); }
	public void bindLookup(String a0, FieldMap a1, String a2, String a3) { formSupport.link(a0, a1, a2, null); }
	public void reload() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.refresh(); }
	public void setExpandable(boolean a0) { formSupport.option("setExpandable", a0); }
	public AppContext getDataContext() { return formSupport.context; }
	/** Limpiar: the fields empty, then their initial values again. */
	public void reset() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.fields.clear(); formSupport.applyDefaults(); }
	public void setCentered(boolean a0) { formSupport.option("setCentered", a0); }
	public ParamSet getParams() { return formSupport.fields; }
	public void addLookupWithLabel(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	public void addPlainLookup(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void addValidation(ObjectHolder a0, ThrowingRunnable a1) { formSupport.validators.add(a1); }
	public void setDefaultAndLabel(ObjectHolder a0, Object a1, String a2) { formSupport.setDefault(a0, a1); formSupport.labels.put(a0, a2); }
	public void setBackEnabled(boolean a0) { formSupport.option("setBackEnabled", a0); }
	public void addSecondaryLookup(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void linkLookup(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void addLookupWithLabel(String a0, FieldMap a1, String a2, String a3) { formSupport.link(a0, a1, a2, null); }
	public JPanel getPanel() { return formSupport.content(); }
	public ParamSet getParameters() { return formSupport.fields; }
	public void addExistenceCheck(String a0, FieldMap a1, String a2) { formSupport.link(a0, a1, a2, null); }
	public void addCompositeLookup(String a0, FieldMap a1, String a2, String a3) { formSupport.link(a0, a1, a2, null); }
	public void addValidator(ThrowingRunnable a0) { formSupport.validators.add(a0); }
	public void keepValues(JComponent... a0) { formSupport.focusOrder(a0); }
	public void setStepMode(boolean a0) { formSupport.option("setStepMode", a0); }
	public void addValidation(ThrowingRunnable a0) { formSupport.validators.add(a0); }
	public void linkCodeLookup(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	public AppContext getParentWindow() { return formSupport.context; }
	public void bindParameter(String a0, ObjectHolder a1) { formSupport.fields.bind(a0, a1); }
	public void linkLookup(ObjectHolder a0, ObjectHolder a1, String a2, String a3) { formSupport.lookup(a0, a1, a2, a3); }
	/** A parameter of fixed value. */
	public void bindParameter(String a0, Object a1) { formSupport.fields.put(a0, a1); }
	public void onChange(ObjectHolder a0, ThrowingRunnable a1) { formSupport.onChange(a0, a1); }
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
