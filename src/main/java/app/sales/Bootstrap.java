package app.sales;

/**
 * Program-wide set-up that must have run before the first database connection is opened;
 * ConnectionBase calls ensureInitialized before each connection, and the set-up runs only once.
 */
public final class Bootstrap
{
	private static boolean initialized;

	private Bootstrap()
	{
	}

	public static synchronized void ensureInitialized()
	{
		if (initialized)
			return;
		initialized = true;
		// The program's starts bind the stored procedures themselves (ProcedureRegistry,
		// WebTableRegistry), so that data.jdbc does not depend on every procedure class.
	}
}
