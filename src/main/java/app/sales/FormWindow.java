package app.sales;

/**
 * Ventana de permisos de menús: la ficha del permiso (MENPERMISOS) y, debajo, el panel del
 * controlador con los menús del permiso.
 */
public class FormWindow extends BaseWindow
{
	/** The menus of the permission shown; its panel fills the centre of the form. */
	final FormController controller;

	public FormWindow(AppContext context)
	{
		super(context);
		controller = new FormController(this);
		// The form registers itself with this window through the base constructor.
		new MenuPermissionsPanel(this);
	}
}
