package app.sales;

/**
 * Parts of a database URL of the form jdbc:bd4://host/path.
 */
final class DbNameUtils
{
	private DbNameUtils()
	{
	}

	/** @return the path after the host, e.g. "gest72" for "jdbc:bd4://server/gest72". */
	static String pathFromUrl(String url)
	{
		int scheme = url.indexOf("://");
		String rest = scheme < 0 ? url : url.substring(scheme + 3);
		return rest.substring(rest.indexOf('/') + 1);
	}
}
