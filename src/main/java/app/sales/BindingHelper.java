/*
 * Forwards each binding request unchanged to LookupBinding.bind, under many method names that
 * differ only in name and arity. It holds no state, so calls may come in any order. The
 * four-argument variants pass null as the lookup title. The two variants that take a column name
 * first get the code field from the host's form support, then bind it the same way.
 */
package app.sales;

import lib.util.ObjectHolder;

/**
 * Binds code fields to the names that their tables give them: each method takes the host (form, window or
 * dialog), the code field, the name field, the table and the title of the lookup.
 */
public class BindingHelper
{
	public static void bindLookup(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		// The body is the same as the other five-argument forwarders, so changing the behaviour of
		// one name means giving that method its own body here.
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bindContactLookup(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bindContact(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bind(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void addLookup(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bindCodeLookup(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bindEntity(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void linkLookup(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bindLookup(Object host, ObjectHolder code, ObjectHolder name, String table)
	{
		// Without a title argument, null is handed on and what the lookup shows for its title is
		// left to LookupBinding.
		LookupBinding.bind(host, code, name, table, null);
	}

	public static void bindTableField(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bindName(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	/** The name of the code that the form's column holds. */
	public static void bindLookupName(Object host, String column, ObjectHolder name, String table, String title)
	{
		// The code field is found by name in FormSupport.of(host).fields when this runs, so the
		// column has to be registered in the host's fields before this call.
		LookupBinding.bind(host, FormSupport.of(host).fields.getField(column), name, table, title);
	}

	public static void bindName(Object host, ObjectHolder code, ObjectHolder name, String table)
	{
		// Overloads the five-argument bindName above, and like it forwards as-is, passing a null
		// title.
		LookupBinding.bind(host, code, name, table, null);
	}

	public static void bindCodeAndName(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void bindCodeName(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void linkContact(Object host, ObjectHolder code, ObjectHolder name, String table)
	{
		// Same forwarding as link and linkCodeAndName, with a null title.
		LookupBinding.bind(host, code, name, table, null);
	}

	public static void linkTitledContact(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void linkCodeAndName(Object host, ObjectHolder code, ObjectHolder name, String table)
	{
		LookupBinding.bind(host, code, name, table, null);
	}

	/** The name of the code that the form's column holds. */
	public static void bindLookup(Object host, String column, ObjectHolder name, String table, String title)
	{
		// The compiler picks this overload over bindLookup(Object, ObjectHolder, ...) when the
		// second argument is statically a String. For example, bindLookup(host, "code", name,
		// table, title) first fetches the form field "code", then binds it like the others.
		LookupBinding.bind(host, FormSupport.of(host).fields.getField(column), name, table, title);
	}

	public static void bindNamedLookup(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void link(Object host, ObjectHolder code, ObjectHolder name, String table)
	{
		// Shortest form: the host, the code and name holders and the table, with no title.
		LookupBinding.bind(host, code, name, table, null);
	}

	public static void bindSubject(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}

	public static void linkLabeled(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		LookupBinding.bind(host, code, name, table, title);
	}
}
