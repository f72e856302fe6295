package app.sales;

import javax.swing.JMenu;

public class ContabImportWizard extends MainFrame
{
	public static void launch(String[] args, String productNameEn, String productVersion)
	{
		// Host, user and password by position, as MainFrame2.launch; a missing one is asked for.
		int i = 0;
		String host = args.length > i ? args[i++] : null;
		String user = args.length > i ? args[i++] : null;
		String password = args.length > i ? args[i++] : null;
		// These permission ids are passed to MainFrame as the rights to create a database and a
		// table.
		new ContabImportWizard(host, user, password, productNameEn, productVersion, "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO");
	}

	public ContabImportWizard(String host, String user, String password, String productNameEn, String productVersion, String createDBPermissionId, String createTablePermissionId)
	{
		super(host, user, password, productNameEn, productVersion, createDBPermissionId, createTablePermissionId);
	}

	/* (non-Javadoc)
	 * @see app.sales.MainFrame#buildUtilityMenu(javax.swing.JMenu)
	 */
	@Override
	protected void buildUtilityMenu(JMenu utilitiesMenu)
	{
		// The parent items are added first, so the import item comes after the standard utilities.
		super.buildUtilityMenu(utilitiesMenu);
		// Creación de ejercicio
		addMenuItem(utilitiesMenu, "ImportarCont", "Crear ejercicio desde contabilidad");

	}

	/* (non-Javadoc)
	 * @see app.sales.MainFrame#createOptions()
	 */
	@Override
	protected LayoutFactoryBase createOptions()
	{
		// The options layout depends on the session setting, chosen each time this is called.
		return Session.useNavigationMenu() ? new NavigationMenu() : new IndexFrame();
	}

	@Override
	protected PanelBase createMenuBuilder()
	{
		return new MenuTree();
	}

	/* (non-Javadoc)
	 * @see app.sales.MainFrame#createDataSource()
	 */
	@Override
	protected ToolbarBase createDataSource()
	{
		// Both the data source and the update source are toolbars bound to this frame.
		return new DatabaseUpgrader73(this);
	}

	/* (non-Javadoc)
	 * @see app.sales.MainFrame#createUpdateSource()
	 */
	@Override
	protected ToolbarBase createUpdateSource()
	{
		return new UpgradeSteps8(this);
	}

	/* (non-Javadoc)
	 * @see app.sales.MainFrame#runProcess(java.lang.String)
	 */
	@Override
	protected BaseDialog3 runProcess(String command)
	{
		// Importación de base de datos; both run on the base database, whose BDDATOS holds the years.
		// The sequence file: the setting fact.secuencia, else secuencia.txt in the program's folder.
		if ("ImportarBD".equals(command))
			return new ImportDatabaseDialog(getBaseContext(), System.getProperty("fact.secuencia", "secuencia.txt"));
		else if ("ImportarCont".equals(command))
			return new ImportContabAction(getBaseContext());
		else
			return super.runProcess(command);
	}

}
