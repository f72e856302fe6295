/*
 * Makes text safe to place in HTML: escape(String) passes each character to escape(char,
 * Consumer), which emits an entity for &, <, >, double and single quotes, and the character
 * unchanged otherwise.
 */
package app.sales;

import java.util.function.Consumer;

/**
 * Writes text into HTML: the characters that HTML reads as markup become entities.
 */
final class HtmlEscaper
{
	private HtmlEscaper()
	{
	}

	static String escape(String text)
	{
		// Null input gives null back, not an empty string.
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
			escape(text.charAt(i), sb::append);
		return sb.toString();
	}

	static void escape(char ch, Consumer<String> out)
	{
		switch (ch) {
		case '&': out.accept("&amp;"); break;
		case '<': out.accept("&lt;"); break;
		case '>': out.accept("&gt;"); break;
		case '"': out.accept("&quot;"); break;
		case '\'': out.accept("&#39;"); break;
		default: out.accept(String.valueOf(ch));
		}
	}
}
