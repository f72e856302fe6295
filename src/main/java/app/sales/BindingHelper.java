package app.sales;

import lib.util.ObjectHolder;

/**
 * Binds code fields to the names that their tables give them: each method takes the host (form, window or
 * dialog), the code field, the name field, the table and the title of the lookup.
 */
public class BindingHelper
{
	public static void bindLookup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bindContactLookup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bindContact(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bind(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void addLookup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bindCodeLookup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bindEntity(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void linkLookup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bindLookup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, a3, null);
	}

	public static void bindTableField(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bindName(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	/** The name (a2) of the code that the form's column a1 holds. */
	public static void bindLookupName(Object a0, String a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, FormSupport.of(a0).fields.getField(a1), a2, a3, a4);
	}

	public static void bindName(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, a3, null);
	}

	public static void bindCodeAndName(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void bindCodeName(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void linkContact(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, a3, null);
	}

	public static void linkTitledContact(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void linkCodeAndName(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, a3, null);
	}

	/** The name (a2) of the code that the form's column a1 holds. */
	public static void bindLookup(Object a0, String a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, FormSupport.of(a0).fields.getField(a1), a2, a3, a4);
	}

	public static void bindNamedLookup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void link(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, a3, null);
	}

	public static void bindSubject(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}

	public static void linkLabeled(Object a0, ObjectHolder a1, ObjectHolder a2, String a3, String a4)
	{
		LookupBinding.bind(a0, a1, a2, a3, a4);
	}
}
