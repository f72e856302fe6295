package app.sales;

import lib.util.ObjectHolder;

/**
 * The code-to-name lookup that the binding helpers register: on the host's own rules when the
 * host is a form, window or dialog of the framework, else on rules of its own over the
 * connection of the host's context.
 */
final class LookupBinding
{
	private LookupBinding()
	{
	}

	static FormSupport.Lookup bind(Object host, ObjectHolder code, ObjectHolder name, String table, String title)
	{
		FormSupport s = FormSupport.of(host);
		if (s == null)
			s = new FormSupport(host, FormSupport.contextOf(host));
		return s.lookup(code, name, table, title);
	}
}
