/*
 * Static text helpers for display formatting of decimals, dates and times, comma-separated joining
 * and splitting, and character cleanup of strings. toDisplayString picks a format by value type
 * and also serves appendUnit, while formatDecimal groups integer digits in threes with Spanish or
 * English separators. The methods share no state.
 */
package lib.util;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.List;
import java.util.StringTokenizer;

public class TextUtils
{
	public static String toDisplayString(Object o)
	{
		if (o == null)
			return null;
		if (o instanceof BigDecimal)
			return formatDecimal((BigDecimal)o, true);
		if (o instanceof XDate)
			return ((XDate)o).getDMY();
		if (o instanceof XTime)
			return ((XTime)o).getHM();
		return o.toString();
	}

	public static String formatDecimal(BigDecimal n, boolean spaniard)
	{
		// toPlainString never yields exponent notation, which this grouping does not
		// handle.
		String ns = n.toPlainString();
		// When spaniard is true, thousands use '.' and decimals use ','; when false, the two are
		// swapped.
		String sep = spaniard ? "." : ",";
		String decimals = spaniard ? "," : ".";
		String entero, dec;
		int i = ns.indexOf('.');
		if (i == -1)
		{
			entero = ns;
			dec = null;
		}
		else
		{
			entero = ns.substring(0, i);
			StringBuilder d = new StringBuilder(ns.substring(i + 1));
			// Strips trailing zeros from the fraction, and drops the decimal part entirely if
			// nothing remains: 12.500 becomes 12,5 and 3.00 becomes 3.
			while ((i = d.length()) > 0 && d.charAt(i - 1) == '0')
				d.deleteCharAt(i - 1);
			dec = d.length() > 0 ? d.toString() : null;
		}

		StringBuilder numero = new StringBuilder();
		for (i = 0; i < entero.length(); i++)
		{
			char c = entero.charAt(entero.length() - i - 1);
			// Digits are read right to left, and a separator is inserted before every third one
			// unless that digit is the minus sign: -1234567 gives -1.234.567, and -123 stays -123.
			if (i > 0 && i % 3 == 0 && c != '-')
				numero.insert(0, sep);
			numero.insert(0, c);
		}
		if (dec != null)
		{
			numero.append(decimals);
			numero.append(dec);
		}
		return numero.toString();
	}

	public static String appendUnit(Object value, String unit)
	{
		String s = toDisplayString(value);
		// A null value gives null rather than a string carrying only the unit.
		return s == null ? null : s + ' ' + unit;
	}

	public static String[] splitCsv(String s)
	{
		if (s == null)
			return new String[0];

		// StringTokenizer drops empty fields, so "a,,b" yields two items; each item is trimmed,
		// and null input gives an empty array.
		StringTokenizer tk = new StringTokenizer(s, ",");
		String[] a = new String[tk.countTokens()];
		for (int i = 0; i < a.length; i++)
			a[i] = tk.nextToken().trim();
		if (tk.hasMoreTokens())
			throw new AssertionError();
		return a;
	}

	public static String joinCsv(String[] a)
	{
		if (a.length == 0)
			return "";
		if (a.length == 1)
			return a[0];
		// Sizes the builder exactly: the lengths of all items plus one comma between each pair.
		int timelen = a.length - 1;
		for (String s: a)
			timelen += s.length();
		StringBuilder csv = null;
		for (String s: a)
		{
			if (csv == null)
				csv = new StringBuilder(timelen);
			else
				csv.append(',');
			csv.append(s);
		}
		return csv.toString();
	}

	public static String joinList(List<String> lista)
	{
		int a = lista.size();
		if (a == 0)
			return "";
		if (a == 1)
			return lista.get(0);
		// Joins the same way as joinCsv, but over a list.
		int timelen = a - 1;
		for (String s: lista)
			timelen += s.length();
		StringBuilder csv = null;
		for (String s: lista)
		{
			if (csv == null)
				csv = new StringBuilder(timelen);
			else
				csv.append(',');
			csv.append(s);
		}
		return csv.toString();
	}

	public static boolean containsString(String[] a, String s)
	{
		// s must not be null; a null element of a never matches it.
		for (String x: a)
			if (s.equals(x))
				return true;
		return false;
	}

	/**
	 * Devuelve la lista separada por comas, excluyendo los items indicados
	 */
	public static String joinExcluding(List<String> lista, String[] items)
	{
		StringBuilder csv = null;
		for (String s: lista)
		{
			// Strings equal to any excluded item are skipped; an empty result, including one from
			// an empty list, returns the empty string.
			if (!containsString(items, s))
			{
				if (csv == null)
					csv = new StringBuilder();
				else
					csv.append(',');
				csv.append(s);
			}
		}
		return csv == null ? "" : csv.toString();
	}

	public static int countChar(String s, char ch)
	{
		int n = 0;
		int i = -1;
		// Each search starts one past the previous match; a missing char gives 0.
		while ((i = s.indexOf(ch, i + 1)) >= 0)
			n++;
		return n;
	}

	/**
	 * Elimina caracteres erróneos (tabulador vertical y caracteres fuera de
	 * Latin-1 no reconocidos), convierte comillas tipográficas a simples y,
	 * si no se admiten saltos de línea, los sustituye por espacios
	 */
	public static String normalizeChars(String s, boolean saltoDeLinea)
	{
		int a = s.length();
		StringBuilder buf = new StringBuilder(a);
		for (int i = 0; i < a; i++)
		{
			char ch = s.charAt(i);
			// Chars below 0x100 are kept, except the vertical tab, and a newline becomes a space
			// unless saltoDeLinea is set. Above that range, only the listed quote marks become
			// ASCII and the euro sign is kept; every other char is dropped.
			if ((ch & 0xFF00) == 0)
			{
				if (ch != 0x000B)
					buf.append(saltoDeLinea || ch != '\n' ? ch : ' ');
			}
			else
				switch (ch)
				{
				case 0x201A: // ‚
					buf.append(',');
					break;
				case 0x2018: // ‘
				case 0x2019: // ’
				case 0x201B: // ‛
				case 0x2032: // ′
					buf.append('\'');
					break;
				case 0x201C: // “
				case 0x201D: // ”
				case 0x201F: // ‟
				case 0x2033: // ″
					buf.append('"');
					break;
				case 0x20Ac: // €
					buf.append(ch);
					break;
				}
		}
		return buf.toString();
	}

	public static String trimWhitespace(String s)
	{
		int a = 0, z = s.length() - 1;
		// Works like String.trim but uses Character.isWhitespace; an all-whitespace string leaves
		// z = a - 1 and returns "".
		while (a <= z && Character.isWhitespace(s.charAt(a)))
			a++;
		while (a <= z && Character.isWhitespace(s.charAt(z)))
			z--;
		return s.substring(a, z + 1);
	}

	public static String normalizeNfc(String s)
	{
		// NFC composes base-plus-combining sequences, so 'e' followed by a combining acute becomes
		// a single é.
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}
}
