package app.sales;

public class TouchPosConfigForm extends BaseWindow {

/**
 * Hoja de mantenimiento de terminales
 */
TouchTerminalPanel terminalPanel;

/**
 * Hoja de mantenimiento de familias
 */
TouchFamiliesPanel familiesPanel;

/**
 * Hoja de mantenimiento de artículos
 */
TouchArticlesPanel articlesPanel;

/**
 * Shared with TouchTerminalPanel, which uses it as its own title.
 */
static String title = "Configuración TPV táctil";

public TouchPosConfigForm(AppContext context)
{
	super(context);
	setResizable(true);

	terminalPanel = new TouchTerminalPanel(this);
	familiesPanel = new TouchFamiliesPanel(this);
	articlesPanel = new TouchArticlesPanel(this);
	// Only the terminal panel is built here; it builds the family and article panels itself, so
	// all three must exist first.
	terminalPanel.createFormPanel();
}

public static FormDescriptor createBrowseGrid(AppContext context)
{
	return new FormDescriptor(context, title, "PVTACTIL", 2, 40);
}
}
