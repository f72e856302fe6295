package app.sales;

import java.sql.ResultSet;
import lib.util.XDate;
import lib.util.XArray;
import lib.util.XMap;
import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * A window of the main frame (an internal frame of its desktop) that holds one or more forms.
 * A form registers itself as it is built; the first one gets the record tool bar (new, save,
 * delete, find, first, previous, next, last).
 */
public class BaseWindow extends javax.swing.JInternalFrame implements BindingHost
{
	public FormSupport bindingSupport()
	{
		return formSupport;
	}

	final FormSupport formSupport;
	final List<BaseForm> forms = new ArrayList<>();
	JComponent[] lastFields = new JComponent[0];
	/** The record tool bar of the first form. */
	JToolBar recordBar;

	public BaseWindow(AppContext context)
	{
		super("", true, true, true, true);
		formSupport = new FormSupport(this, context);
		formSupport.onClose = this::dispose;
		// The tool bar goes above the panel of the window's forms, which is what the window lays out.
		super.getContentPane().setLayout(new BorderLayout());
		formSupport.content = new JPanel(new BorderLayout());
		super.getContentPane().add(formSupport.content, BorderLayout.CENTER);
	}

	/** The panel for the window's forms, below the tool bar. */
	@Override
	public java.awt.Container getContentPane()
	{
		return formSupport == null || formSupport.content == null ? super.getContentPane() : formSupport.content;
	}

	public BaseWindow(Object owner, String title)
	{
		this(FormSupport.contextOf(owner));
		setTitle(title);
	}

	public BaseWindow(String title)
	{
		this((AppContext) null);
		setTitle(title);
	}

	/** Takes in a form: its panel goes in the window and the first form gets the tool bar. */
	void addForm(BaseForm form)
	{
		forms.add(form);
		if (getTitle() == null || getTitle().isEmpty())
			setTitle((String) form.formSupport.params.get("title"));
		if (forms.size() == 1)
		{
			getContentPane().add(form, BorderLayout.CENTER);
			super.getContentPane().add(recordBar = toolBar(form), BorderLayout.NORTH);
		}
	}

	/** The forms of this window, in the order they were built. */
	public List<BaseForm> getForms()
	{
		return forms;
	}

	JToolBar toolBar(BaseForm f)
	{
		JToolBar bar = new RecordBar();
		bar.setFloatable(false);
		button(bar, "Nuevo", () -> f.newRecord());
		button(bar, "Guardar", () -> {
			boolean inserting = f.isNewRecord();
			f.save();
			// The lines of a record just added take its key.
			if (inserting)
				f.showFollowers();
			// A form whose record goes on in its lines moves there (PackingListPanel: to the bultos, or to making the first).
			if (overrides(f, BaseForm.class, "refreshParent", boolean.class))
				f.refreshParent(true);
		});
		button(bar, "Borrar", () -> delete(f));
		button(bar, "Buscar", () -> find(f));
		button(bar, "Primero", () -> f.first());
		button(bar, "Anterior", () -> f.previous());
		button(bar, "Siguiente", () -> f.next());
		button(bar, "Último", () -> f.last());
		// The print and action buttons only where the window or its first form does those jobs.
		if (overrides("printDocument"))
			button(bar, "Imprimir", this::printDocument);
		else if (overrides("printPackingList"))
			button(bar, "Imprimir", this::printPackingList);
		else if (overrides(f, BaseForm.class, "print"))
			button(bar, "Imprimir", f::print);
		if (overrides("executeAction"))
			button(bar, "Acción", this::executeAction);
		else if (overrides(f, BaseForm.class, "customAction"))
			button(bar, "Acción", f::customAction);
		if (overrides("runUpdate"))
			button(bar, "Actualizar", this::runUpdate);
		if (overrides("openDetail"))
			button(bar, "Detalle", this::openDetail);
		menuButton(f, bar);
		jobButtons(f, bar);
		// A first form whose openFromRecord() makes a job from its record (AvisoPage: a job from the notice).
		if (overrides(f, BaseForm.class, "openFromRecord"))
			button(bar, "Nuevo trabajo", f::openFromRecord);
		return bar;
	}

	/**
	 * The record tool bar: lying, its buttons (the first form's, then those of its forms of lines)
	 * go on in as many rows as the window's width takes; upright, in one column.
	 */
	static class RecordBar extends JToolBar
	{
		final java.awt.FlowLayout rows = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0);

		@Override
		public void doLayout()
		{
			if (getOrientation() == VERTICAL)
				super.doLayout();
			else
				rows.layoutContainer(this);
		}

		@Override
		public java.awt.Dimension getPreferredSize()
		{
			if (getOrientation() == VERTICAL || getParent() == null)
				return super.getPreferredSize();
			// The rows of the window's width; until the window has one, of the width of the rest of it.
			int width = getParent().getWidth();
			if (width == 0)
				for (java.awt.Component c : getParent().getComponents())
					if (c != this)
						width = Math.max(width, c.getPreferredSize().width);
			java.awt.Insets in = getInsets();
			width -= in.left + in.right;
			int x = 0, y = 0, row = 0, used = 0;
			for (java.awt.Component c : getComponents())
			{
				if (!c.isVisible())
					continue;
				java.awt.Dimension d = c.getPreferredSize();
				if (x > 0 && x + d.width > width)
				{
					y += row;
					x = row = 0;
				}
				x += d.width;
				row = Math.max(row, d.height);
				used = Math.max(used, x);
			}
			return new java.awt.Dimension(used + in.left + in.right, y + row + in.top + in.bottom);
		}
	}

	/** The jobs of a form that a button of the record bar runs, where the form does them: the hook and the button's text. */
	static final String[][] FORM_JOBS = { { "printDocument", "Imprimir" }, { "updateTariffs", "Actualizar" }, { "openMovements", "Movimientos" },
		{ "openDetails", "Movimientos" }, { "showReport", "Movimientos" }, { "runExtraAction", "Acción" }, { "extraAction", "Acción" },
		{ "linkSalesNotes", "Abrir" }, { "apply", "Abrir" } };

	/** The buttons of the jobs (FORM_JOBS) that the form does: in the bar being built for the first form, else named after the form. */
	void jobButtons(BaseForm f, JToolBar bar)
	{
		for (String[] job : FORM_JOBS)
			if (overrides(f, BaseForm.class, job[0]))
			{
				FormSupport.Job run = () -> {
					try
					{
						f.getClass().getMethod(job[0]).invoke(f);
					}
					catch (java.lang.reflect.InvocationTargetException e)
					{
						throw FormSupport.sneaky(e.getCause());
					}
				};
				if (bar == null)
					formButton(f, job[1], run);
				else if (java.util.Arrays.stream(bar.getComponents()).noneMatch(c -> job[1].equals(c.getName())))
					button(bar, job[1], run);
			}
	}

	/** A "Menú" button for a form that has a menu of its own (openMenu, showMenu, showOptions, performAction or its action menu). */
	void menuButton(BaseForm f, JToolBar bar)
	{
		FormSupport.Job menu = overrides(f, BaseForm.class, "openMenu") ? f::openMenu : overrides(f, BaseForm.class, "showMenu") ? f::showMenu
			: overrides(f, BaseForm.class, "showOptions") ? f::showOptions : overrides(f, BaseForm.class, "performAction") ? f::performAction
			: overrides(f, BaseForm.class, "refreshMenuState") ? f::refreshMenuState : overrides(f, BaseForm.class, "showActionMenu") ? f::showActionMenu
			: overrides(f, BaseForm.class, "mostrarMenu") ? f::mostrarMenu : null;
		// A click on it leaves the focus where the input is, as the form's menu rules read it (OrderLineForm: the article's field).
		if (menu != null && bar != null)
			button(bar, forms.isEmpty() || forms.get(0) == f ? "Menú" : "Menú: " + (f.formSupport.params.get("title") != null ? f.formSupport.params.get("title") : "Líneas"), menu)
				.setFocusable(false);
	}

	/** A button of the record tool bar, added once, for a job of one of the window's forms (named after it if not the first). */
	void formButton(BaseForm f, String text, FormSupport.Job job)
	{
		if (recordBar == null)
			return;
		if (!forms.isEmpty() && forms.get(0) != f)
			text += ": " + (f.formSupport.params.get("title") != null ? f.formSupport.params.get("title") : "Líneas");
		for (java.awt.Component c : recordBar.getComponents())
			if (text.equals(c.getName()))
				return;
		button(recordBar, text, job);
		recordBar.revalidate();
	}

	/** Borrar: asks (while the form does not say otherwise) and what the form asks itself, then deletes the record shown. */
	void delete(BaseForm f) throws Exception
	{
		if ((!f.formSupport.option("confirmDelete", true, false)
			|| Dialogs.confirm(this, getTitle(), "¿Borrar el registro?", "Sí", "No", Dialogs.QUESTION))
			&& f.confirmDelete())
		{
			f.deleteRecord();
			// A form whose deleteRecord deletes by itself (AccessPanel, UserAdminForm, SalesInvoiceForm: through a procedure)
			// does not reach BaseForm.delete's new record: the record gone is not left shown.
			if (!f.isNewRecord() && overrides(f, BaseForm.class, "deleteRecord"))
				f.newRecord();
		}
	}

	/** Whether this window's class overrides a hook of BaseWindow that takes no arguments. */
	boolean overrides(String hook)
	{
		return overrides(this, BaseWindow.class, hook);
	}

	/** Whether the object's class overrides a hook (without arguments) of the given base class. */
	static boolean overrides(Object o, Class<?> base, String hook)
	{
		return overrides(o, base, hook, new Class<?>[0]);
	}

	/** Whether the object's class overrides a hook of the given base class that takes arguments of these types. */
	static boolean overrides(Object o, Class<?> base, String hook, Class<?>... types)
	{
		try
		{
			return base.isInstance(o) && o.getClass().getMethod(hook, types).getDeclaringClass() != base;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}

	/** Called by the first form as it shows a record, and with null as it clears to a new one. */
	void recordShown(BaseForm f, FieldMap record)
	{
		if (!forms.isEmpty() && forms.get(0) == f)
			applyRecord(record);
	}

	JButton button(JToolBar bar, String text, FormSupport.Job job)
	{
		JButton b = new JButton(text);
		b.setName(text);
		b.addActionListener(e -> {
			// A quick click acts before the focus lost that its press asked for: the job waits for it, so that the field
			// being edited commits and runs its change actions first, as after a click elsewhere.
			if (java.awt.EventQueue.getCurrentEvent() instanceof java.awt.event.MouseEvent
				&& b.getToolkit().getSystemEventQueue().peekEvent(java.awt.event.FocusEvent.FOCUS_LOST) != null)
				javax.swing.SwingUtilities.invokeLater(() -> formSupport.guard(job));
			else
				formSupport.guard(job);
		});
		bar.add(b);
		return b;
	}

	/**
	 * Finds by the key typed in the key fields, whole or in part (Año is empty until Nuevo): the
	 * first row that holds every value typed. With the key empty (or only its constant columns),
	 * by the first column of the next order that holds a value (the first row at or after it).
	 */
	static void find(BaseForm f) throws Exception
	{
		if (!f.formSupport.option("search", true, false))
			throw new ValidationException("No se permite buscar.");
		FieldMap m = f.getFieldMap();
		List<String> typed = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String k : f.keys())
			if (m.get(k) != null && !"".equals(m.get(k)))
			{
				typed.add(k);
				values.add(m.get(k));
			}
		if (!f.fixed().containsAll(typed))
		{
			if (!f.show(f.selectSql() + BaseForm.where(typed) + BaseForm.orderBy(f.orderColumns(f.orderIndex), true), values.toArray()))
				throw new ValidationException("No existe el registro.");
			return;
		}
		for (int i = 0; i < f.formSupport.orders.size(); i++)
		{
			String c = f.orderColumns(i).get(0);
			if (!m.isEmpty(c))
			{
				if (!f.findBy(i, m.get(c)))
					throw new ValidationException("No existe el registro.");
				return;
			}
		}
		f.first();
	}

	/** Reloads the list of the form of that table with the rows whose columns hold the filter's values. */
	public void refresh(String table, FieldMap filter)
	{
		for (BaseForm f : forms)
			if (table.equals(f.getTableName()))
			{
				ColumnSet grid = f.formSupport.grid(f);
				grid.setStartKey(filter);
				grid.setEndKey(filter);
				grid.reload();
			}
	}

	/** The window keeps its place and size for the next time it opens (for this user, by its class). */
	public void setStoreBounds(boolean on)
	{
		formSupport.option("storeBounds", on);
	}

	boolean boundsRestored;

	boolean storesBounds()
	{
		return formSupport.option("storeBounds", false, false) && formSupport.context != null;
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		lineButtons();
		java.awt.Rectangle r = storesBounds() && !boundsRestored ? formSupport.context.getSavedBounds(getClass().getSimpleName()) : null;
		boundsRestored = true;
		if (r != null)
			setBounds(r);
	}

	@Override
	public void dispose()
	{
		if (storesBounds() && isDisplayable())
		{
			formSupport.context.storeBounds(getClass().getSimpleName(), getBounds());
			saveSettings();
		}
		// A stored order left with a zero total (no lines) goes as its window closes (OrderFormBase).
		for (BaseForm f : forms)
			if (overrides(f, BaseForm.class, "deleteOrder"))
				formSupport.guard(f::deleteOrder);
		super.dispose();
	}

	/**
	 * The forms after the first that follow another form (its lines) get their own Nuevo, Guardar and
	 * Borrar (and Supr in their list) in the record tool bar, and the later forms that have a menu their "Menú".
	 */
	void lineButtons()
	{
		if (lineButtonsAdded || recordBar == null)
			return;
		lineButtonsAdded = true;
		for (BaseForm g : forms)
			if (forms.get(0) != g)
			{
				if (g.formSupport.master instanceof BaseForm && (g.allowed("insert") || g.allowed("update")))
				{
					// A form whose lines are picked in a dialog of its own (BultosPanel: a bulto's lines) opens it for the new line.
					formButton(g, "Nuevo", () -> {
						newLine(g);
						if (overrides(g, BaseForm.class, "onSelect"))
							g.onSelect();
					});
					formButton(g, "Guardar", g::save);
				}
				// A line shown (chosen in the list) is deleted with its form's rules; the list then shows the master's lines left.
				if (g.formSupport.master instanceof BaseForm && g.allowed("delete"))
				{
					FormSupport.Job delete = () -> {
						if (!g.isNewRecord())
						{
							delete(g);
							if (g.isNewRecord())
								newLine(g);
						}
					};
					formButton(g, "Borrar", delete);
					gridKey(g, java.awt.event.KeyEvent.VK_DELETE, delete);
				}
				// Enter on a row of the list opens it in the form's own dialog, or its record as a double click does (JobsPage), Escape leaves the list (BultosPanel).
				if (overrides(g, BaseForm.class, "onSelect"))
					gridKey(g, java.awt.event.KeyEvent.VK_ENTER, g::onSelect);
				else if (overrides(g, BaseForm.class, "openFromRecord"))
					gridKey(g, java.awt.event.KeyEvent.VK_ENTER, g::openFromRecord);
				if (overrides(g, BaseForm.class, "onCancel"))
					gridKey(g, java.awt.event.KeyEvent.VK_ESCAPE, g::onCancel);
				jobButtons(g, null);
				if (g.formSupport.option("setCopyEnabled", false, false) && overrides(g, BaseForm.class, "copyLinesFromOffer"))
					formButton(g, "Copiar", g::copyLinesFromOffer);
				menuButton(g, recordBar);
			}
	}

	boolean lineButtonsAdded;

	/** A key of the list of a form of lines that runs a job of the form. */
	void gridKey(BaseForm g, int key, FormSupport.Job job)
	{
		if (g.formSupport.grid == null)
			return;
		javax.swing.JTable table = g.formSupport.grid.grid;
		String name = "job" + key;
		table.getInputMap(JComponent.WHEN_FOCUSED).put(javax.swing.KeyStroke.getKeyStroke(key, 0), name);
		table.getActionMap().put(name, new javax.swing.AbstractAction()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				formSupport.guard(job);
			}
		});
	}

	/** A new line of a form of lines: its list keeps showing the master's lines and the line takes the master's key. */
	static void newLine(BaseForm g)
	{
		if (g.formSupport.grid != null && g.formSupport.master instanceof BaseForm)
			g.follow((BaseForm) g.formSupport.master);
		else
			g.newRecord();
	}

	/** The fields where the input of a record ends: Enter in one saves its form's record, and a form of lines starts a new line. */
	public void setLastFields(JComponent... fields)
	{
		// A window that gives its whole list again (ManufacturingWindow.registerComponents) adds only the new fields' Enter.
		java.util.List<JComponent> had = java.util.Arrays.asList(lastFields);
		lastFields = fields;
		for (JComponent c : fields)
			if (c instanceof javax.swing.JTextField && !had.contains(c))
				((javax.swing.JTextField) c).addActionListener(e -> javax.swing.SwingUtilities.invokeLater(() -> saveFormOf(c)));
	}

	/** Saves the record of the form that holds the field (a line form then starts a new line). */
	void saveFormOf(JComponent field)
	{
		for (BaseForm f : forms)
			if (java.util.Arrays.asList(f.formSupport.fields.getColumnNames()).stream().anyMatch(n -> f.formSupport.fields.getField(n) == field))
			{
				if (formSupport.guard(f::save) && f.formSupport.master instanceof BaseForm)
					newLine(f);
				return;
			}
	}


	void registerComponents(JComponent... components) { formSupport.focusOrder(components); }
	public void markRequired(JComponent... components) { formSupport.focusOrder(components); }
	public void setFocusEnd(JComponent... components) { formSupport.focusOrder(components); }
	public void markRestricted(JComponent... components) { formSupport.focusOrder(components); }
	public void protectComponents(JComponent... components) { formSupport.focusOrder(components); }
	void registerFields(JComponent... components) { formSupport.focusOrder(components); }
	public void addBarcodeFields(JComponent... components) { formSupport.focusOrder(components); }
	public void setComponents(JComponent... components) { formSupport.focusOrder(components); }
	public void registerEditors(ObjectHolder field) { formSupport.track(field); }
	public void linkDateFields(ObjectHolder code, ObjectHolder name) { formSupport.lookup(code, name, null, null); }
	void registerComponents(ObjectHolder field) { formSupport.track(field); }
	Object getMainFrame() { return null; }
	public AppContext getSession() { return formSupport.context; }
	public AppContext getSessionContext() { return formSupport.context; }
	public Connection getConnection() { return formSupport.connection(); }
	AppContext getContext() { return formSupport.context; }
	public AppContext getWindow() { return formSupport.context; }
	public void setPrintEnabled(boolean on) { formSupport.option("setPrintEnabled", on); }
	public void setRememberSize(boolean on) { setStoreBounds(on); }
	public AppContext settings() { return formSupport.context; }
	public void runTask(ThrowingRunnable job) { formSupport.guard(job::run); }
	public void setAutoFit(boolean on) { formSupport.option("setAutoFit", on); }
	public Connection getDbConnection() { return formSupport.connection(); }
	public void setFocusOrder(JComponent... components) { formSupport.focusOrder(components); }
	public void setEditable(boolean on) { formSupport.option("setEditable", on); }
	public void refreshList() { formSupport.refresh(); }
	public Connection connection() { return formSupport.connection(); }
	public void b(boolean on) { formSupport.option("b", on); }
	public void showError(Throwable error) { formSupport.showError(error); }
	public AppContext desktop() { return formSupport.context; }
	public AppContext getAppContext() { return formSupport.context; }
	public void setFocusComponents(JComponent... components) { formSupport.focusOrder(components); }
	public void registerFocusFields(JComponent... components) { formSupport.focusOrder(components); }
	public ParamSet getParams() { return formSupport.fields; }
	public void refresh() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException { formSupport.refresh(); }
	public ParamSet getParameters() { return formSupport.fields; }
	public void setValue(ObjectHolder field, Object value) { formSupport.setDefault(field, value); }
	public void addValidator(ObjectHolder field, ThrowingRunnable check) { formSupport.validators.add(check); }

	// ---- hooks that subclasses override
	protected void initComponents() {  } // hook
	protected void addExtraTabs(Object tabs) {  } // hook
	public void printPackingList() {  } // hook
	public void saveSettings() {  } // hook
	public void runUpdate() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException {  } // hook
	public void executeAction() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {  } // hook
	public void printDocument() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException, java.sql.SQLException {  } // hook
	/** The record the first form shows, or null when it clears to a new one. */
	public void applyRecord(FieldMap record) {  } // hook
	public void selectRecord(FieldMap record) {  } // hook
	public void openDetail() {  } // hook
	protected Object createEditor() { return null; } // hook
	protected void createForms() {  } // hook
	protected Object createMainPanel() { return null; }
	protected void initialize() {  } // hook
	void addTabs(Object tabs) {  } // hook
	public void setup() {  } // hook
	public Object createForm() { return null; } // hook
	public void showEmpty() {  } // hook
}
