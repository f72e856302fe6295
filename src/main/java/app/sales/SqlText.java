package app.sales;

/**
 * Text that goes into the SQL of a search.
 */
final class SqlText
{
	private SqlText()
	{
	}

	/**
	 * Pattern for NOMBRE LIKE '...' that finds the text anywhere in the value: quotes are doubled
	 * so the text stays inside the literal, and the user's * and ? stand for % and _.
	 */
	static String toLikePattern(String text)
	{
		return "%" + text.replace("'", "''").replace('*', '%').replace('?', '_') + "%";
	}
}
