package app.sales;

import lib.util.ObjectHolder;

/**
 * Binds an account code field to the account name (and its table): each method takes the host (form, window or
 * dialog), the code field, the name field, the table and the title of the lookup.
 */
public class AccountSelector
{
	public static void bind(Object host, ObjectHolder code, ObjectHolder name, String table)
	{
		LookupBinding.bind(host, code, name, table, null);
	}

	public static void bindAccount(Object host, ObjectHolder code, ObjectHolder name, String table)
	{
		LookupBinding.bind(host, code, name, table, null);
	}

	public static void attach(Object host, ObjectHolder code, ObjectHolder name, String table)
	{
		LookupBinding.bind(host, code, name, table, null);
	}

	/** The account's name from CUENTAS and, on F4 or a double click, the chooser of the company's accounts (BaseForm.setSelectorDialog). */
	public static void setup(Object host, ObjectHolder code, ObjectHolder name, String title)
	{
		LookupBinding.bind(host, code, name, "CUENTAS", title);
		((BaseForm) host).setSelectorDialog(code, new AccountDialog(code, FormSupport.contextOf(host).getEnvironment().getAccountLength(), title));
	}

	public static void bind(Object host, ObjectHolder code, ObjectHolder ignoredName, ObjectHolder name, String table)
	{
		LookupBinding.bind(host, code, name, table, null);
	}

	public static void install(Object host, ObjectHolder code, ObjectHolder ignoredName, ObjectHolder name, String table)
	{
		LookupBinding.bind(host, code, name, table, null);
	}
}
