package app.sales;

import lib.util.ObjectHolder;

/**
 * Binds an account code field to the account name (and its table): each method takes the host (form, window or
 * dialog), the code field, the name field, the table and the title of the lookup.
 */
public class AccountSelector
{
	public static void bind(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, a3, null);
	}

	public static void bindAccount(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, a3, null);
	}

	public static void attach(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, a3, null);
	}

	/** The account's name from CUENTAS and, on F4 or a double click, the chooser of the company's accounts (BaseForm.setSelectorDialog). */
	public static void setup(Object a0, ObjectHolder a1, ObjectHolder a2, String a3)
	{
		LookupBinding.bind(a0, a1, a2, "CUENTAS", a3);
		((BaseForm) a0).setSelectorDialog(a1, new AccountDialog(a1, FormSupport.contextOf(a0).getEnvironment().getAccountLength(), a3));
	}

	public static void bind(Object a0, ObjectHolder a1, ObjectHolder a2, ObjectHolder a3, String a4)
	{
		LookupBinding.bind(a0, a1, a3, a4, null);
	}

	public static void install(Object a0, ObjectHolder a1, ObjectHolder a2, ObjectHolder a3, String a4)
	{
		LookupBinding.bind(a0, a1, a3, a4, null);
	}
}
