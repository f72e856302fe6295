package app.sales;

import lib.util.ObjectHolder;

/**
 * Binds code fields to the names that their tables give them: each method takes the host (form, window or
 * dialog), the code field, the name field, the table and the title of the lookup.
 */
public class LookupHelper
{
	public static void addSearchLookup(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}
}
