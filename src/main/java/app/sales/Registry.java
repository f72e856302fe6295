package app.sales;

import data.jdbc.XDriver;

/** Base of the classes that bind stored procedures to the names that SQL calls them by. */
public class Registry {

	/** Hands the class to the database driver under the name, for CALL NAME (...). */
	protected static void register(String name, Class procedureClass) {
		XDriver.register(name, procedureClass);
	}
}
