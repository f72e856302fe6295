package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import data.jdbc.ConnectionBase;
import lib.util.SystemUtil;

/**
 * The main window: it connects to the database and logs in (asking for the user and password
 * when the start did not give them), loads the parameters, and shows the menus, the side panel,
 * the tool bar, the status bar and the desktop where the modules open. Menus name commands;
 * createModule, createReport, createProcess and createListing map each command to its class,
 * and subclasses map theirs and fall back here. This class holds the base menus (file, staff,
 * auxiliary tables, accounting, utilities) and the commands that only they reach.
 */
public class BaseFrame2 extends BaseFrame implements AppContext
{
	/** Database that a host without one names (system property fact.bd). */
	public static final String DEFAULT_DATABASE = "gest";

	private final String host;
	private final String appTitle;
	private final String appInfo;
	private SessionInfo sessionInfo;
	private String user, password;
	private String dataUri;
	private Connection connection;
	/** The base database (companies, their years and accesses); connection itself without a year's. */
	private Connection base;
	private UserRights rights;
	private ManagementParams params;
	private PanelBase panel;
	private final JMenuBar menuBar = new JMenuBar();
	private final JDesktopPane desktop = new JDesktopPane();
	private final Map<String, Object> openWindows = new HashMap<>();

	/** The company's parameters (set by initDataModule). */
	protected Session environment;

	/** The program's options read from the database. */
	protected FieldMap settings;

	public BaseFrame2(String host, String user, String password, String appTitle, String appInfo)
	{
		super(appTitle);
		this.host = host == null ? "localhost" : host;
		this.appTitle = appTitle;
		this.appInfo = appInfo;
		try
		{
			login(user, password);
			settings = Session.load(connection);
			initDataModule();
			if (environment == null)
				environment = getParams().getGeneralParams();
			sessionInfo = new SessionInfo(this.host, this.user, this.password, this);
		}
		catch (SQLException e)
		{
			SystemUtil.printError(e);
			if (!GraphicsEnvironment.isHeadless())
				JOptionPane.showMessageDialog(null, SystemUtil.errorMessage(e), appTitle, JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		buildWindow();
	}

	// ---- the start ----

	/** The URI of the database: the host as given when it names a database, else host/fact.bd. */
	public static String databaseUri(String host)
	{
		return host.indexOf('/') >= 0 ? host : host + "/" + System.getProperty("fact.bd", DEFAULT_DATABASE);
	}

	/** Opens a connection to the database of a host as a user; a wrong password is refused. */
	public static Connection connect(String host, String user, String password) throws SQLException
	{
		Connection c = ConnectionBase.openConnection(databaseUri(host), user, password == null ? "" : password);
		c.setAutoCommit(true);
		return c;
	}

	/**
	 * Connects with the user and password given; when one is missing or the database refuses
	 * them, asks for them until it connects or the user cancels (which ends the program).
	 */
	private void login(String user, String password) throws SQLException
	{
		String error = null;
		while (true)
		{
			if (user == null || password == null || error != null)
			{
				if (GraphicsEnvironment.isHeadless())
					throw new SQLException(error != null ? error : "Falta el usuario o la contraseña.");
				String[] answer = askLogin(user, error);
				if (answer == null)
					System.exit(0);
				user = answer[0];
				password = answer[1];
			}
			try
			{
				connection = connect(host, user, password);
				break;
			}
			catch (SQLException e)
			{
				error = SystemUtil.errorMessage(e);
			}
		}
		this.user = user;
		this.password = password;
		rights = UserRights.load(connection, user);
		UserRights.setCurrent(rights);
		dataUri = yearDatabase(connection, databaseUri(host), rights);
		base = connection;
		if (dataUri != null)
			connection = openData(dataUri, user, password);
	}

	/**
	 * The database of the company and fiscal year to work on, named base_year_company: the company
	 * of fact.empresa (else the first of BDDATOS) in the year of fact.ejercicio, else in its last
	 * year (for a user who is no administrator, the last that ACCESOS opens to him); null when
	 * BDDATOS names none (the data are then in the base itself).
	 */
	static String yearDatabase(Connection base, String baseUri, UserRights rights) throws SQLException
	{
		Integer company = Integer.getInteger("fact.empresa");
		if (company == null)
			try (java.sql.Statement st = base.createStatement())
			{
				java.sql.ResultSet rs = st.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO DESC");
				if (!rs.next())
					return null;
				company = rs.getInt("EMPRESA");
			}
		Integer year = Integer.getInteger("fact.ejercicio");
		if (year == null)
			try (java.sql.PreparedStatement st = base.prepareStatement(rights.isAdmin()
				? "CALL EMPRESA_ULTIMO_ANYO (?)" : "CALL ACCESOS_ULTIMO_ANYO (?)"))
			{
				st.setObject(1, company);
				java.sql.ResultSet rs = st.executeQuery();
				if (!rs.next())
					throw new SQLException("No hay ningún ejercicio de la empresa " + company + " abierto al usuario " + rights.getLogin() + ".");
				year = rs.getInt("ANYO");
			}
		return baseUri + "_" + year + "_" + company;
	}

	/**
	 * The frame as the windows of the base database (companies, their years and accesses, the
	 * copy of every database) see it: the same frame, on the base's connection.
	 */
	private class BaseContext implements AppContext
	{
		public Connection getConnection() { return base; }
		public Connection openConnection() throws SQLException { return connect(host, user, password); }
		public ManagementParams getParams() { return BaseFrame2.this.getParams(); }
		public Session getEnvironment() { return environment; }
		public UserRights getRights() { return rights; }
		public SessionInfo getSessionInfo() { return sessionInfo; }
		public FormDescriptor findListing(String command) { return BaseFrame2.this.findListing(command); }
		public BaseWindow openModule(String command) { return BaseFrame2.this.openModule(command); }
		public ReportBase runReport(String command) { return BaseFrame2.this.runReport(command); }
		public BaseDialog3 openProcess(String command) { return BaseFrame2.this.openProcess(command); }
		public ReportBase newReportObject(String command) { return BaseFrame2.this.newReportObject(command); }
		public BaseDialog3 newProcessObject(String command) { return BaseFrame2.this.newProcessObject(command); }
		public Object get(String command) { return BaseFrame2.this.get(command); }
		public Component getComponent() { return BaseFrame2.this; }
		public void execute(Job job) { BaseFrame2.this.execute(job); }
		public void showError(Throwable error) { BaseFrame2.this.showError(error); }
		public SignatureSettings getSignatureSettings() { return BaseFrame2.this.getSignatureSettings(); }
		public Rectangle getSavedBounds(String name) { return BaseFrame2.this.getSavedBounds(name); }
		public void storeBounds(String name, Rectangle bounds) { BaseFrame2.this.storeBounds(name, bounds); }
		public BaseDialog3 runProcess(String command, Object values) { return BaseFrame2.this.runProcess(command, values); }
	}

	/** The frame as the windows of the base database see it (companies, importing a database, creating a year). */
	protected AppContext getBaseContext()
	{
		return new BaseContext();
	}

	private static Connection openData(String uri, String user, String password) throws SQLException
	{
		Connection c = ConnectionBase.openConnection(uri, user, password == null ? "" : password);
		c.setAutoCommit(true);
		return c;
	}

	/** The login dialog: user and password, with the last error above them. */
	private String[] askLogin(String user, String error)
	{
		JTextField userField = new JTextField(user == null ? "" : user, 15);
		JPasswordField passwordField = new JPasswordField(15);
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel("Usuario:"));
		form.add(userField);
		form.add(new JLabel("Contraseña:"));
		form.add(passwordField);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		if (error != null)
			panel.add(new JLabel(error), BorderLayout.NORTH);
		panel.add(form, BorderLayout.CENTER);
		int option = JOptionPane.showConfirmDialog(null, panel, appTitle + " - " + databaseUri(host),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option != JOptionPane.OK_OPTION)
			return null;
		return new String[] { userField.getText().trim(), new String(passwordField.getPassword()) };
	}

	/** Loads the parameters; subclasses keep them in their own fields. */
	protected void initDataModule() throws SQLException
	{
		params = new ManagementParams(connection, settings);
		environment = params.getEnvironment();
	}

	private void buildWindow()
	{
		setTitle(appTitle + " - " + environment.getCompanyName() + " - " + environment.getYear());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setJMenuBar(menuBar);
		panel = createPanel();
		buildMenus();
		buildLastMenus();
		// The menus that the user's rights left without entries don't show.
		for (int i = menuBar.getMenuCount() - 1; i >= 0; i--)
			if (!dropEmptyMenus(menuBar.getMenu(i)))
				menuBar.remove(i);
		getContentPane().setLayout(new BorderLayout());
		if (menuBar.getMenuCount() == 0)
			// A frame without menus (the point of sale, the orders) shows only its windows.
			getContentPane().add(desktop, BorderLayout.CENTER);
		else
		{
			JComponent side = createLayoutFactory().createSidePanel(this, panel);
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, desktop);
			split.setDividerLocation(260);
			getContentPane().add(split, BorderLayout.CENTER);
			JComponent toolbar = createToolbar().getComponent();
			if (toolbar != null)
				getContentPane().add(toolbar, BorderLayout.NORTH);
		}
		JComponent status = createStatusBar().getComponent();
		if (status != null)
			getContentPane().add(status, BorderLayout.SOUTH);
		setSize(new Dimension(1100, 750));
		setLocationRelativeTo(null);
		setVisible(true);
	}

	// ---- parts that subclasses give ----

	protected PanelBase createPanel()
	{
		return new BaseMenuTree() { };
	}

	protected ToolbarBase createToolbar()
	{
		return new LeftPanelFactory(this);
	}

	protected ToolbarBase createStatusBar()
	{
		return new StatusBarFactory(this);
	}

	protected LayoutFactoryBase createLayoutFactory()
	{
		return new IndexFrame();
	}

	/** Opens another main window with the same host and session. */
	protected void openNewWindow()
	{
		new BaseFrame2(host, user, password, appTitle, appInfo);
	}

	/** Purges are offered only to the users that may run them (DBA and ADMIN). */
	protected boolean canPurge()
	{
		return "DBA".equals(user) || "ADMIN".equals(user);
	}

	// ---- menus ----

	/** The base menus: file, staff, auxiliary tables. Subclasses add theirs after them. */
	protected void buildMenus()
	{
		JMenu file = addTopMenu("Archivo");
		addAction(file, "Nueva ventana", this::openNewWindow);
		file.addSeparator();
		addAction(file, "Salir", this::dispose);

		JMenu staff = addTopMenu("Personal");
		buildClientsMenu(addSubmenu(staff, "Clientes"));
		buildSuppliersMenu(addSubmenu(staff, "Proveedores"));
		buildCreditorsMenu(addSubmenu(staff, "Acreedores"));
		buildSalesRepsMenu(addSubmenu(staff, "Representantes"));
		addExtraMenus(staff);

		addCommonEntries(addTopMenu("Tablas"));
	}

	protected void buildClientsMenu(JMenu menuArea)
	{
		addModuleItem(menuArea, "CLIENTES");
		addModuleItem(menuArea, "TIPOSCLI");
	}

	protected void buildSuppliersMenu(JMenu menuArea)
	{
		addModuleItem(menuArea, "PROVEEDORES");
		addModuleItem(menuArea, "TIPOSPRO");
	}

	protected void buildCreditorsMenu(JMenu menuArea)
	{
		addModuleItem(menuArea, "ACREEDORES");
		addModuleItem(menuArea, "TIPOSACR");
	}

	protected void buildSalesRepsMenu(JMenu menuArea)
	{
		addModuleItem(menuArea, "REPRESENTANTES");
		menuArea.addSeparator();
	}

	/** Banks and contacts, below the staff menus. */
	protected void addExtraMenus(JMenu menuArea)
	{
		JMenu banks = addSubmenu(menuArea, "Bancos");
		addModuleItem(banks, "BANCOS");
		addModuleItem(banks, "CONTACTOS");
		addReportItem(banks, "CONTACTOS");
	}

	/** The auxiliary tables. */
	protected void addCommonEntries(JMenu m)
	{
		addModuleItem(m, "FORMASPAGO");
		addModuleItem(m, "FORMASPAGOT");
		addModuleItem(m, "IVASREP");
		addModuleItem(m, "CAJASCPV");
		addModuleItem(m, "ArticulosCostes");
	}

	/** The menus after those of the subclasses: accounting, utilities and windows. */
	private void buildLastMenus()
	{
		// A frame without menus of its own (the point of sale, the orders) gets none of these.
		if (menuBar.getMenuCount() == 0)
			return;
		JMenu accounting = addTopMenu("Contabilidad");
		addReportItem(accounting, "BalanceSumas");
		addReportItem(accounting, "BalanceComprobacion");
		addReportItem(accounting, "IngresosGastos");
		addReportItem(accounting, "RegistroTransacciones");
		addReportItem(accounting, "Imputaciones");
		accounting.addSeparator();
		addReportItem(accounting, "IvaRepercutido");
		addReportItem(accounting, "IvaSoportado");
		addReportItem(accounting, "Modelo390");
		addProcessItem(accounting, "Modelo200");
		addReportItem(accounting, "MemoriaCuentas");
		addModuleItem(accounting, "FORIVAREP");
		accounting.addSeparator();
		addReportItem(accounting, "Amortizaciones");
		addReportItem(accounting, "FichasAmortizacion");
		accounting.addSeparator();
		addModuleItem(accounting, "REMESAS");
		addModuleItem(accounting, "PARCYP");
		addProcessItem(accounting, "OrdenesPago");
		addModuleItem(accounting, "CHEQUES");
		addReportItem(accounting, "Cheques");
		addReportItem(accounting, "CartasCheques");
		addModuleItem(accounting, "CARTASCOBRO");
		addReportItem(accounting, "CartasCobro");
		addReportItem(accounting, "Impagados");

		JMenu utilities = addTopMenu("Utilidades");
		addModuleItem(utilities, "EMPRESAS");
		addProcessItem(utilities, "CrearEmpresa");
		addProcessItem(utilities, "CrearEjercicio");
		addModuleItem(utilities, "USUARIOS");
		addModuleItem(utilities, "ACCESOS");
		addModuleItem(utilities, "MENPERMISOS");
		addModuleItem(utilities, "QUERYDEF");
		utilities.addSeparator();
		addProcessItem(utilities, "CopiaSeguridad");

		JMenu windows = addTopMenu("Ventana");
		addAction(windows, "Cerrar todas", () -> {
			for (JInternalFrame f : desktop.getAllFrames())
				f.dispose();
		});
	}

	/**
	 * Drops the submenus left without entries, innermost first, and the separators left first,
	 * last or doubled; returns whether the menu still holds an entry.
	 */
	private static boolean dropEmptyMenus(JMenu menu)
	{
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenu && !dropEmptyMenus((JMenu) c))
				menu.remove(c);
		Component previous = null;
		for (Component c : menu.getMenuComponents())
			if (c instanceof JSeparator && (previous == null || previous instanceof JSeparator))
				menu.remove(c);
			else
				previous = c;
		if (previous instanceof JSeparator)
			menu.remove(previous);
		return menu.getMenuComponentCount() > 0;
	}

	public JMenu addTopMenu(String label)
	{
		JMenu menu = new HoverMenu(label);
		menuBar.add(menu);
		return menu;
	}

	public JMenu addSubmenu(JMenu parent, String label)
	{
		JMenu menu = new HoverMenu(label);
		parent.add(menu);
		return menu;
	}

	/** A module entry, when the user may open it. */
	public void addModuleItem(JMenu menu, String command)
	{
		if (rights.canAccess(command))
			addAction(menu, label(MenuNode.Kind.MODULE, command), () -> openModule(command));
	}

	public void addReportItem(JMenu menu, String command)
	{
		if (rights.canReport(command))
			addAction(menu, label(MenuNode.Kind.REPORT, command), () -> runReport(command));
	}

	public void addProcessItem(JMenu menu, String command)
	{
		if (rights.canRun(command))
			addAction(menu, label(MenuNode.Kind.PROCESS, command), () -> openProcess(command));
	}

	private void addAction(JMenu menu, String label, Runnable action)
	{
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	/** The label of a command: the side panel's, else the base one, else the command. */
	String label(MenuNode.Kind kind, String command)
	{
		String label = panel == null ? null : panel.labelOf(kind, command);
		if (label == null)
			label = BASE_LABELS.get(command);
		return label != null ? label : command;
	}

	private static final Map<String, String> BASE_LABELS = new HashMap<>();
	static
	{
		String[] labels = {
			"TIPOSCLI", "Clasificación", "TIPOSPRO", "Clasificación", "TIPOSACR", "Clasificación",
			"REPRESENTANTES", "Mantenimiento", "BANCOS", "Mantenimiento", "CONTACTOS", "Contactos",
			"FORMASPAGO", "Formas de pago", "FORMASPAGOT", "Tipos de formas de pago", "IVASREP", "Series de IVA", "CAJASCPV", "Cobros y pagos varios",
			"ArticulosCostes", "Costes de artículos",
			"BalanceSumas", "Balance de sumas y saldos", "BalanceComprobacion", "Balance de comprobación",
			"IngresosGastos", "Ingresos y gastos", "RegistroTransacciones", "Registro de transacciones",
			"IvaRepercutido", "Listado de IVA repercutido", "IvaSoportado", "Listado de IVA soportado",
			"Modelo200", "Modelo 200", "MemoriaCuentas", "Memoria de las cuentas anuales",
			"FORIVAREP", "Formatos de IVA repercutido",
			"Amortizaciones", "Listado de amortizaciones", "FichasAmortizacion", "Fichas de amortización",
			"REMESAS", "Remesas", "OrdenesPago", "Emisión de órdenes de pagos", "CHEQUES", "Formatos de cheques",
			"Cheques", "Impresión de cheques y pagarés", "CartasCheques", "Cartas de cheques y pagarés",
			"CARTASCOBRO", "Cartas de cobro", "Impagados", "Histórico de impagados",
			"EMPRESAS", "Empresas", "CrearEmpresa", "Crear empresa", "CrearEjercicio", "Crear ejercicio", "USUARIOS", "Usuarios",
			"ACCESOS", "Accesos a las bases de datos", "QUERYDEF", "Consultas SQL",
			"Modelo390", "Modelo 390", "Imputaciones", "Listado de imputaciones", "PARCYP", "Configuración de remesas",
			"CartasCobro", "Emisión de cartas de cobro", "MENPERMISOS", "Permisos de menús",
 "CopiaSeguridad", "Copia de seguridad de todo",
		};
		for (int i = 0; i < labels.length; i += 2)
			BASE_LABELS.put(labels[i], labels[i + 1]);
	}

	// ---- the commands that only the base menus reach ----

	protected BaseWindow createModule(String command)
	{
		switch (command)
		{
			case "TIPOSCLI": return new SimpleListing(this, "Clasificación de clientes", command, -10, 40);
			case "TIPOSPRO": return new SimpleListing(this, "Clasificación de proveedores", command, -10, 40);
			case "TIPOSACR": return new SimpleListing(this, "Clasificación de acreedores", command, -10, 40);
			case "FORMASPAGO": return new PaymentMethodsWindow(this);
			case "FORMASPAGOT": return new SimpleListing(this, "Tipos de formas de pago", command, 2, 30);
			case "ArticulosCostes": return new ArticleCostList(this, getParams());
			case "FORIVAREP": return new VatOutputFormatsWindow(this);
			case "IVASOP": return new PurchaseVatRecordWindow(this);
			case "REMESAS": return new DirectDebitWindow(this, environment);
			case "CHEQUES": return new ChequeConfigWindow(this, environment);
			case "CARTASCOBRO": return new CollectionLetterWindow(this);
			case "PARCYP": return new RemittanceSettings(this, environment);
			case "MENPERMISOS": return new FormWindow(new BaseContext());
			case "EMPRESAS": return new CompanyModule(new BaseContext());
			case "USUARIOS": return new UsersWindow(new BaseContext());
			case "ACCESOS": return new UserAdminWindow(new BaseContext());
			case "QUERYDEF": return new QueryWindow(this);
		}
		return null;
	}

	protected ReportBase createReport(String command)
	{
		switch (command)
		{
			case "BalanceSumas": return new BalanceSumsReport(this, environment);
			case "BalanceComprobacion": return new TrialBalanceReport(this, environment);
			case "IngresosGastos": return new IncomeExpenseReport(this, environment);
			case "RegistroTransacciones": return new TransactionLogReport(this);
			case "IvaRepercutido": return new VatListingReport(this, environment, "IVAREP", "repercutido");
			case "IvaSoportado": return new VatListingReport(this, environment, "IVASOP", "soportado");
			case "MemoriaCuentas": return new AnnualReport(this, environment);
			case "Modelo390": return new Vat390Report(this, environment);
			case "Imputaciones": return new ImputationForm(this, environment);
			case "CartasCobro": return new CollectionLetterModule(this, environment);
			case "Amortizaciones": return new AmortizationReport(this, environment);
			case "FichasAmortizacion": return new AmortizationCardReport(this, environment);
			case "Cheques": return new CheckPrintDialog(this, environment);
			case "CartasCheques": return new CheckLetterPrintDialog(this, environment);
			case "Impagados": return new UnpaidHistoryReport(this, environment);
		}
		return null;
	}

	protected BaseDialog3 createProcess(String command)
	{
		switch (command)
		{
			case "Modelo200": return new Model200Window(this, environment);
			case "OrdenesPago": return new PaymentOrdersWindow(this, environment);
			case "CrearEmpresa": return new CompanyCreateDialog(new BaseContext(), true, "GEST_CREAR_EMPRESA");
			case "CrearEjercicio": return new CreateYearDialog(new BaseContext(), true);
			case "CopiaSeguridad": return new BackupWindow(new BaseContext());
		}
		return null;
	}

	protected FormDescriptor createListing(String command)
	{
		switch (command)
		{
			case "TIPOSCLI": return new FormDescriptor(this, "Clasificación de clientes", command, -10, 40);
			case "TIPOSPRO": return new FormDescriptor(this, "Clasificación de proveedores", command, -10, 40);
			case "TIPOSACR": return new FormDescriptor(this, "Clasificación de acreedores", command, -10, 40);
			case "FORMASPAGO": return PaymentMethodsWindow.createMenuEntry(this);
			case "FORIVAREP": return VatOutputFormatsWindow.createMenuEntry(this);
			case "REMESAS": return DirectDebitWindow.createTable(this, environment);
			case "CARTASCOBRO":
			case "FORCOBROSCARTA": return CollectionLetterWindow.createMenuEntry(this);
			case "FORMASPAGOT": return new FormDescriptor(this, "Tipos de formas de pago", command, 2, 30);
			// The contact tables: their CONTACTOS rows under the table's type (ContactosPorTipo: under its caller's).
			case "CLIENTES": return contacts("Clientes", "C");
			case "PROVEEDORES": return contacts("Proveedores", "P");
			case "ACREEDORES": return contacts("Acreedores", "A");
			case "REPRESENTANTES": return contacts("Representantes", "R");
			case "ContactosPorTipo": return contacts("Contactos", null);
			case "USUARIOS": return UsersWindow.buildUsersList(new BaseContext());
			case "EMPRESAS": return CompanyModule.createDescriptor(new BaseContext());
		}
		return null;
	}

	/** The list of the contacts of a type (of every type, null): code and fiscal name of their CONTACTOS rows. */
	private FormDescriptor contacts(String title, String type)
	{
		FormDescriptor list = new FormDescriptor(this, title, "CONTACTOS", "TIPO,CODIGO");
		list.addNumberColumn("CODIGO", "Código", 6);
		list.addTextColumn("NOMBREF", "Nombre", 40);
		FieldMap of = new FieldMap().put("TIPO", (Object) type);
		list.setStartKey(of);
		list.setEndKey(of);
		return list;
	}

	// ---- opening commands ----

	@Override
	public BaseWindow openModule(String command)
	{
		Object open = get(command);
		if (open instanceof BaseWindow)
		{
			select((BaseWindow) open);
			return (BaseWindow) open;
		}
		BaseWindow window = create(command, () -> createModule(command));
		if (window != null)
		{
			openWindows.put(command, window);
			listOnKeys(window, command);
			if (window.getParent() == null)
			{
				window.pack();
				java.awt.Dimension packed = window.getSize();
				desktop.add(window);
				// Measured again in the desktop, where its grids' headers and its line forms' buttons
				// join it, and kept within the desktop, unless it took the place it keeps.
				if (window.getSize().equals(packed))
				{
					window.pack();
					window.setSize(Math.min(window.getWidth(), desktop.getWidth()), Math.min(window.getHeight(), desktop.getHeight()));
				}
			}
			window.setVisible(true);
			select(window);
		}
		return window;
	}

	/**
	 * F4 or a double click on a key field of the window's form (one that shows none: on the field of its filter
	 * column, a miscellaneous receipt's or payment's type), where no list of its own lookup opens (a job's
	 * department), opens the command's list at the record's key, over the rows under the key values before the
	 * field's; Aceptar shows the row chosen as openForm does (the window's own selectRecord, else as Buscar with
	 * its key), Cancelar leaves the form as it was.
	 */
	private void listOnKeys(BaseWindow window, String command)
	{
		if (window.getForms().isEmpty())
			return;
		BaseForm form = window.getForms().get(0);
		java.util.List<String> keys = new java.util.ArrayList<>(form.keys());
		keys.removeIf(k -> !(form.getFieldMap().getField(k) instanceof JComponent));
		if (keys.isEmpty() && form.formSupport.params.get("setFilterColumn") != null)
			keys.add((String) form.formSupport.params.get("setFilterColumn"));
		for (String k : keys)
			form.formSupport.onList(form.getFieldMap().getField(k), false, () -> {
				FormDescriptor list = findListing(command);
				if (list == null)
					return false;
				FieldMap at = new FieldMap();
				for (String c : list.keys())
					if (form.getFieldMap().containsKey(c))
						at.put(c, form.getFieldMap().get(c));
				form.formSupport.linkedKeys(list, form.getFieldMap().getField(k), k, at);
				int i = list.keys().indexOf(k);
				list.showFiltered(i > 0 ? list.keys().get(i - 1) : "", at, true);
				if (list.wasAccepted())
					openForm(command, list.getSelected());
				return true;
			});
	}

	@Override
	public ReportBase runReport(String command)
	{
		ReportBase report = create(command, () -> createReport(command));
		if (report != null)
			execute(report::open);
		return report;
	}

	@Override
	public BaseDialog3 openProcess(String command)
	{
		BaseDialog3 process = create(command, () -> createProcess(command));
		if (process != null)
			openWindows.put(command, process);
		return process;
	}

	/**
	 * "MailTest" sends a test message with the mail settings of a form; the rest open and are
	 * given the values (fillFromLine): a form's, or the key values of a document numbered by year
	 * (year, series and number, as the mail windows of invoices, quotes and orders take them).
	 */
	@Override
	public BaseDialog3 runProcess(String command, Object values)
	{
		if ("MailTest".equals(command) && values instanceof FieldMap)
		{
			sendMailTest((FieldMap) values);
			return null;
		}
		if (values instanceof Object[])
		{
			Object[] key = (Object[]) values;
			values = new FieldMap();
			for (int i = 0; i < key.length && i < DOCUMENT_KEY.length; i++)
				((FieldMap) values).put(DOCUMENT_KEY[i], key[i]);
		}
		BaseDialog3 process = openProcess(command);
		if (process != null && values instanceof FieldMap)
			process.fillFromLine((FieldMap) values);
		return process;
	}

	private static final String[] DOCUMENT_KEY = { "ANYO", "SERIE", "NUMERO" };

	/** Sends a message to an address that the user gives, with the mail settings of a form. */
	private void sendMailTest(FieldMap values)
	{
		String to = JOptionPane.showInputDialog(this, "Dirección de destino:", "Prueba de correo",
			JOptionPane.QUESTION_MESSAGE);
		if (to == null || to.trim().isEmpty())
			return;
		Object password = values.get("MAILPASS");
		byte[] passwordBytes = password instanceof byte[] ? (byte[]) password
			: password == null ? null : password.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		Object port = values.get("MAILPORT");
		lib.util.SmtpMailer mailer = new lib.util.SmtpMailer((String) values.get("MAILSMTP"),
			port == null ? null : Integer.valueOf(port.toString()), (String) values.get("MAILUSER"), passwordBytes,
			(String) values.get("MAILSECUR"), Boolean.TRUE.equals(values.get("MAILTRUST")),
			(String) values.get("MAILFROM"), (String) values.get("MAILBCC"));
		execute(() -> {
			MailLog.record(getConnection(), mailer.send(to.trim(), "Prueba de correo",
				"Mensaje de prueba enviado desde " + appTitle + "."), to.trim(), null, null);
			JOptionPane.showMessageDialog(this, "Mensaje enviado a " + to.trim() + ".", "Prueba de correo",
				JOptionPane.INFORMATION_MESSAGE);
		});
	}

	@Override
	public ReportBase newReportObject(String command)
	{
		return create(command, () -> createReport(command));
	}

	@Override
	public BaseDialog3 newProcessObject(String command)
	{
		return create(command, () -> createProcess(command));
	}

	@Override
	public FormDescriptor findListing(String command)
	{
		return createListing(command);
	}

	@Override
	public Object get(String command)
	{
		Object open = openWindows.get(command);
		if (open instanceof JInternalFrame && ((JInternalFrame) open).isClosed())
		{
			openWindows.remove(command);
			return null;
		}
		return open;
	}

	/**
	 * A record's sheet or detail that is a report of its own (a command with a report and no
	 * module, as "PresupuestosFichas" or "CajaTPV") is given the record: its report runs with its values.
	 */
	@Override
	public BaseWindow openForm(String command, FieldMap key)
	{
		quiet = key != null;
		BaseWindow window;
		try
		{
			window = AppContext.super.openForm(command, key);
		}
		finally
		{
			quiet = false;
		}
		if (window == null && key != null)
			runReport(command, key);
		return window;
	}

	/** Whether a command without an object goes untold (openForm tries its report next). */
	private boolean quiet;

	private interface Creation<T>
	{
		T create() throws Exception;
	}

	/** Builds the object of a command, telling the user when there is none or it fails. */
	private <T> T create(String command, Creation<T> creation)
	{
		try
		{
			T created = creation.create();
			if (created == null && !quiet)
				showMessage("La opción " + command + " no está disponible.");
			return created;
		}
		catch (Exception | LinkageError e)
		{
			showError(e);
			return null;
		}
	}

	private void select(JInternalFrame window)
	{
		try
		{
			window.setIcon(false);
			window.setSelected(true);
		}
		catch (PropertyVetoException ignore)
		{
		}
		window.toFront();
	}

	// ---- what the windows ask ----

	@Override
	public Connection getConnection() { return connection; }

	@Override
	public Connection openConnection() throws SQLException
	{
		return dataUri == null ? connect(host, user, password) : openData(dataUri, user, password);
	}

	@Override
	public ManagementParams getParams()
	{
		if (params == null)
			try
			{
				params = new ManagementParams(connection, settings);
			}
			catch (SQLException e)
			{
				throw SystemUtil.toRuntimeException(e);
			}
		return params;
	}

	@Override
	public Session getEnvironment() { return environment; }

	private SignatureSettings signature;
	private boolean signatureRead;

	@Override
	public SignatureSettings getSignatureSettings()
	{
		if (!signatureRead)
			try
			{
				signature = SignatureSettings.read(connection);
				signatureRead = true;
			}
			catch (SQLException e)
			{
				showError(e);
			}
		return signature;
	}

	@Override
	public UserRights getRights() { return rights; }

	@Override
	public SessionInfo getSessionInfo() { return sessionInfo; }

	@Override
	public Component getComponent() { return this; }

	public JDesktopPane getDesktop() { return desktop; }

	public String getHost() { return host; }
	public String getAppTitle() { return appTitle; }
	public String getAppInfo() { return appInfo; }

	@Override
	public void execute(Job job)
	{
		Runnable run = () -> {
			try
			{
				job.run();
			}
			catch (Exception e)
			{
				showError(e);
			}
		};
		if (EventQueue.isDispatchThread())
			run.run();
		else
			EventQueue.invokeLater(run);
	}

	@Override
	public void showError(Throwable error)
	{
		SystemUtil.printError(error);
		showMessage(SystemUtil.errorMessage(error));
	}

	private void showMessage(String text)
	{
		if (GraphicsEnvironment.isHeadless())
			System.out.println(text);
		else
			JOptionPane.showMessageDialog(this, Dialogs.wrap(text), getAppTitle(), JOptionPane.ERROR_MESSAGE);
	}

	private static final Preferences BOUNDS = Preferences.userRoot().node("fact/ventanas");

	@Override
	public Rectangle getSavedBounds(String name)
	{
		String value = BOUNDS.get(name, null);
		if (value == null)
			return null;
		String[] p = value.split(",");
		return new Rectangle(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
	}

	@Override
	public void storeBounds(String name, Rectangle bounds)
	{
		BOUNDS.put(name, bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		try
		{
			if (connection != null)
				connection.close();
			if (base != null && base != connection)
				base.close();
		}
		catch (SQLException e)
		{
			SystemUtil.printError(e);
		}
	}
}
