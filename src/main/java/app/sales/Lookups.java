package app.sales;

import lib.util.ObjectHolder;

/**
 * Binds code fields to the names that their tables give them: each method takes the host (form, window or
 * dialog), the code field, the name field, the table and the title of the lookup.
 */
public class Lookups
{
	public static void bindLookup(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bind(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bindCodeName(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}
}
