package app.sales;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A main frame for the administration of the databases: Fact's menus and windows (MainFrame2's)
 * with a menu of utilities (creating companies and years, importing and updating databases),
 * whose entries need the rights of the two permissions it is given.
 */
public class MainFrame extends MainFrame2
{
	private final String createDBPermissionId;
	private final String createTablePermissionId;

	/** host may be null (this machine); a missing user or password is asked for. */
	public MainFrame(String host, String user, String password, String title, String info, String createDBPermissionId, String createTablePermissionId)
	{
		super(host, user, password, title, info);
		this.createDBPermissionId = createDBPermissionId;
		this.createTablePermissionId = createTablePermissionId;
	}

	@Override
	protected void buildMenus()
	{
		super.buildMenus();
		buildUtilityMenu(addTopMenu("Administración"));
	}

	/** The utilities: creating a company and updating the databases. */
	protected void buildUtilityMenu(JMenu utilitiesMenu)
	{
		addMenuItem(utilitiesMenu, "CrearEmpresa", "Crear empresa");
		addMenuItem(utilitiesMenu, "ImportarBD", "Importar base de datos");
		addMenuItem(utilitiesMenu, "ActualizarBD", "Actualización de bases de datos");
	}

	/** An entry that opens the process of a command. */
	protected void addMenuItem(JMenu menu, String command, String label)
	{
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(e -> openProcess(command));
		menu.add(item);
	}

	protected LayoutFactoryBase createOptions() { return new IndexFrame(); }
	protected PanelBase createMenuBuilder() { return super.createPanel(); }

	/** The schema updater of the databases. */
	protected ToolbarBase createDataSource() { return null; }
	protected ToolbarBase createUpdateSource() { return null; }

	@Override
	protected final LayoutFactoryBase createLayoutFactory() { return createOptions(); }

	@Override
	protected final PanelBase createPanel() { return createMenuBuilder(); }

	@Override
	protected final BaseDialog3 createProcess(String command)
	{
		// The import entries need their permission also where a subclass opens them itself.
		if (("ImportarBD".equals(command) || "ImportarCont".equals(command)) && createTablePermissionId != null && !getRights().hasPermission(createTablePermissionId))
			return null;
		return runProcess(command);
	}

	/** The process of a command; creating companies and years needs its permission. */
	protected BaseDialog3 runProcess(String command)
	{
		switch (command)
		{
			case "CrearEmpresa":
				if (createDBPermissionId != null && !getRights().hasPermission(createDBPermissionId))
					return null;
				break;
			case "ActualizarBD":
				ToolbarBase updater = createUpdateSource() != null ? createUpdateSource() : createDataSource();
				return updater == null ? null : new DatabaseUpdate(this, updater);
		}
		return super.createProcess(command);
	}
}
