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
		// The stored procedures are bound to their names here (ProcedureRegistry.registerProcedures),
		// once the schema-and-tools part joins the registry.
	}
}
