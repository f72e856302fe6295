package app.sales;

import lib.util.ObjectHolder;

/**
 * Binds code fields to the names that their tables give them: each method takes the host (form, window or
 * dialog), the code field, the name field, the table and the title of the lookup.
 */
public class Lookups
{
	public static void bindLookup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bind(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bindCodeName(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}
}
