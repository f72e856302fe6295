package data.jdbc;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the driver of the BD4 engine, which can't be had: it keeps the table of stored
 * procedures (Java classes bound to names) and says where the databases live. Each BD4 database
 * is an embedded H2 file database in the folder named by the system property "bd4.data"
 * (default: the folder ".bd4" in the user's home).
 */
public final class XDriver
{
	private static final Map<String,Class> procedures = new ConcurrentHashMap<>();

	static {
		// The engine's own procedures.
		register( "USER_ADMIN", Bd4UserAdmin.class );
		register( "GET_WINDOW", Bd4Builtins.GetWindow.class );
		register( "GET_COLAUTO", Bd4Builtins.ColAuto.class );
		register( "MULTI_UPDATE", Bd4Builtins.MultiUpdate.class );
		register( "MULTI_DELETE", Bd4Builtins.MultiDelete.class );
	}

	private XDriver() {}

	/** Binds a procedure class to the name that SQL calls it by (CALL NAME (...)). */
	public static void register( String name, Class procedureClass ) {
		procedures.put( name.toUpperCase(), procedureClass );
	}

	/** The class bound to the name, or null when none is. */
	public static Class getProcedure( String name ) {
		return procedures.get( name.toUpperCase() );
	}

	static File dataFolder() {
		return new File( System.getProperty( "bd4.data", System.getProperty( "user.home" ) + File.separator + ".bd4" ) );
	}
}
