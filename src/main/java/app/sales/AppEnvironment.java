package app.sales;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import lib.util.Labeled;

/**
 * The start of a program: the modules it offers (a key on the command line each, or a choice in
 * the selector when there are several), the point of sale ("tpv"), the restaurant orders
 * ("comandas") and the administration of the databases ("admin"), and the title and version that
 * the start window shows.
 */
public abstract class AppEnvironment extends Launcher
{
	/** Version of the program, shown in the start window. */
	public static final String VERSION = "8.3.1";

	private static final Map<String, String> modules = Session.modules;

	private final String code;
	private final String title;

	protected AppEnvironment(String code, String title)
	{
		this(new Info(code, title));
	}

	private AppEnvironment(Info info)
	{
		super(info);
		this.code = info.code;
		this.title = info.title;
		// Not offered in the selector; like the modules, they start behind the start window.
		register("tpv", "Punto de venta", false, true);
		register("comandas", "Comandas", false, true);
		register("admin", "Administración", false, true);
	}

	/** A module of the program: its key starts it, and it is offered in the selector. */
	protected final void addModule(String key, String label)
	{
		modules.put(key, label);
		register(key, label, true);
	}

	/** Whether the running program has a module. */
	public static boolean hasModule(String key)
	{
		return modules.containsKey(key);
	}

	/** Length of the codes of the company of the running program. */
	public static int getCodeLength()
	{
		return Session.current().getCodeLength();
	}

	@Override
	protected final void execute(String label, String[] args) throws IOException, SQLException
	{
		String key = null;
		for (Map.Entry<String, String> e : modules.entrySet())
			if (e.getValue().equals(label))
				key = e.getKey();
		if (key == null)
			key = "Punto de venta".equals(label) ? "tpv" : "Administración".equals(label) ? "admin" : "comandas";
		start(key, args);
	}

	/**
	 * Starts a module, or the point of sale or the orders, with the arguments left. It runs on the
	 * event thread, behind the start window.
	 */
	protected void start(String name, String[] args) throws IOException, SQLException
	{
		String info = code + " " + VERSION;
		// The stored procedures that the program's SQL CALLs run in this process (ProcedureRegistry, WebTableRegistry).
		ProcedureRegistry.registerProcedures();
		WebTableRegistry.registerClasses();
		switch (name)
		{
			case "tpv":
				TpvLauncher.startFromArgs(args, title, info);
				break;
			case "comandas":
				SalesLauncher.launch2(args, title, info);
				break;
			case "admin":
				ContabImportWizard.launch(args, title, info);
				break;
			default:
				MainFrame2.launch(args, title, info);
		}
	}

	/** The title, version and code of the program. */
	private static class Info implements Labeled
	{
		final String code, title;

		Info(String code, String title)
		{
			this.code = code;
			this.title = title;
		}

		public String getLabel() { return title; }
		public String getDescription() { return VERSION; }
		public String getCode() { return code; }
	}
}
