package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * What the user that logged in may open and do. DBA and ADMIN (and the users of group DBA) may do
 * everything; any other user has the menu codes (MENUS) of the menu permission (MENPERMISOS)
 * that USUARIOS gives him, joined through MENLINEAS: "FRM_" + command for a module, "INF_" for a
 * report, "PRO_" for a process and "OPC_" + option for an option.
 */
public class UserRights
{
	private static volatile UserRights current = new UserRights("", false, new HashSet<>());

	private final String login;
	private final boolean admin;
	private final Set<String> codes;

	UserRights(String login, boolean admin, Set<String> codes)
	{
		this.login = login;
		this.admin = admin;
		this.codes = codes;
	}

	/** Reads the rights of a user. */
	public static UserRights load(Connection conn, String login) throws SQLException
	{
		Set<String> codes = new HashSet<>();
		boolean admin = "DBA".equals(login) || "ADMIN".equals(login);
		if (!admin)
		{
			try (PreparedStatement ps = conn.prepareStatement("SELECT USERGROUP FROM SYS.USERS WHERE LOGIN=?"))
			{
				ps.setObject(1, login);
				ResultSet rs = ps.executeQuery();
				admin = rs.next() && "DBA".equals(rs.getString(1));
			}
		}
		if (!admin)
		{
			try (PreparedStatement ps = conn.prepareStatement(
				"SELECT L.MENU FROM USUARIOS U,MENLINEAS L WHERE U.USUARIO=? AND U.MENPERMISO=L.MENPERMISO"))
			{
				ps.setObject(1, login);
				ResultSet rs = ps.executeQuery();
				// A user without a menu permission joins no line: BD4 keeps the row with a NULL menu.
				while (rs.next())
					if (rs.getString(1) != null)
						codes.add(rs.getString(1).trim());
			}
		}
		return new UserRights(login, admin, codes);
	}

	/** The rights of the user of the running frame. */
	public static UserRights current() { return current; }

	static void setCurrent(UserRights rights) { current = rights; }

	public String getLogin() { return login; }
	public boolean isAdmin() { return admin; }

	private boolean has(String code) { return admin || codes.contains(code); }

	/** May open the module of a command. */
	public boolean canAccess(String command) { return has("FRM_" + command); }
	public boolean canOpen(String command) { return canAccess(command); }
	public boolean canModify(String command) { return canAccess(command); }
	public boolean hasMenu(String command) { return canAccess(command); }
	public boolean canReport(String command) { return has("INF_" + command); }
	public boolean canRun(String command) { return has("PRO_" + command); }

	/** Has an option ("VALORAR_INF_VENTAS" and the like). */
	public boolean hasPermission(String option) { return has("OPC_" + option); }
	public boolean hasRight(String option) { return hasPermission(option); }
	public boolean isAllowed(String option) { return hasPermission(option); }

	@Override public String toString() { return login; }
}
