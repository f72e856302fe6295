/*
 * Builds a resizable user-maintenance window whose constructor creates a form and an access panel
 * bound to it, then lays out the form; a static helper describes the SYS.USERS list, keyed by
 * LOGIN.
 */
package app.sales;

import java.util.function.Function;

/**
 * Mantenimiento de usuarios.
 */
public class UsersWindow extends BaseWindow {

	UserAdminForm presenter;
	AccessPanel toolbar;

	public UsersWindow(AppContext context) {
		super(context);
		setResizable(true);
		presenter = new UserAdminForm(this);
		toolbar = new AccessPanel(this);
		// Construir el panel.
		presenter.buildLayout();
	}

	public static FormDescriptor buildUsersList(AppContext context) {
		FormDescriptor table = new FormDescriptor(context, "Usuarios", context.getDatabase(), "SYS.USERS", "LOGIN", 0, true);
		table.addCodeColumn("LOGIN", "Login", 15, "LOGIN");
		table.addCodeColumn("USERGROUP", "Grupo", 15, "USERGROUP,LOGIN");
		table.addHiddenColumn("PASSWORD");
		// Shows the negation of isEmpty on the hidden PASSWORD column, so the list reports whether
		// a password is set without displaying it.
		table.addComputedColumn(" A ", (Function<FormRow, Object>) fields -> !fields.isEmpty("PASSWORD"));
		table.addTextColumn("NAME", "Nombre", 30, "NAME,LOGIN");
		return table;
	}
}
