package app.sales;

/**
 * The session of a main frame: the company's parameters with the host, user and password it
 * logged in with (so another window or a second connection can log in the same way), the
 * user's rights, and the frame's commands.
 */
public class SessionInfo extends Session
{
	private final String host;
	private final String user;
	private final String password;
	private final AppContext context;

	public SessionInfo(String host, String user, String password, AppContext context)
	{
		super(context.getEnvironment());
		this.host = host;
		this.user = user;
		this.password = password;
		this.context = context;
	}

	public String getHost() { return host; }
	public String getUser() { return user; }
	public String getPassword() { return password; }
	public String getUserCode() { return user; }

	public UserRights permissions() { return context.getRights(); }
	public boolean getBoolean(String option) { return context.getRights().hasPermission(option); }

	public BaseWindow openRecord(String command, FieldMap key) { return context.openForm(command, key); }
	public BaseDialog3 runProcess(String command, Object values) { return context.runProcess(command, values); }
}
