package app.sales;

import java.text.Collator;
import java.util.Locale;

/**
 * Comparison of database strings: CHAR values are padded with spaces, so trailing spaces do not
 * count ("AB" and "AB  " are the same value), and hash agrees with compare.
 */
public final class StringHelper
{
	private static final Collator NATIONAL = Collator.getInstance(new Locale("es", "ES"));

	private StringHelper()
	{
	}

	/** Compares by character code, ignoring trailing spaces. */
	public static int compare(String s1, String s2)
	{
		return stripTrailing(s1).compareTo(stripTrailing(s2));
	}

	/** Compares by the Spanish collation (national character columns), ignoring trailing spaces. */
	public static int compareNational(String s1, String s2)
	{
		synchronized (NATIONAL) {
			return NATIONAL.compare(stripTrailing(s1), stripTrailing(s2));
		}
	}

	public static int hash(String s)
	{
		return stripTrailing(s).hashCode();
	}

	private static String stripTrailing(String s)
	{
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ')
			end--;
		return s.substring(0, end);
	}
}
