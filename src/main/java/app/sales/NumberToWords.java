/*
 * Spells a whole number in Spanish words. toWords handles the sign, words splits the number into
 * millions and thousands, and below1000 spells each group. shortened cuts "uno" before mil or
 * millones.
 */
package app.sales;

/**
 * Whole numbers written in Spanish words, as amounts are written on cheques and receipts:
 * 1234 gives "mil doscientos treinta y cuatro".
 */
final class NumberToWords
{
	private static final String[] UNITS = {
		"cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve",
		"diez", "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete",
		"dieciocho", "diecinueve", "veinte", "veintiuno", "veintidós", "veintitrés",
		"veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve" };
	private static final String[] TENS = {
		"", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta", "ochenta", "noventa" };
	private static final String[] HUNDREDS = {
		"", "ciento", "doscientos", "trescientos", "cuatrocientos", "quinientos", "seiscientos",
		"setecientos", "ochocientos", "novecientos" };

	private NumberToWords()
	{
	}

	static String toWords(int number)
	{
		// The value is widened to long so that negating Integer.MIN_VALUE does not overflow.
		long n = number;
		if (n < 0)
			return "menos " + words(-n);
		return words(n);
	}

	private static String words(long n)
	{
		if (n < 1000)
			return below1000((int)n);
		if (n < 1000000) {
			long thousands = n / 1000;
			// 1000 is "mil", not "un mil", and 21000 gives "veintiún mil".
			String head = thousands == 1 ? "mil" : shortened(below1000((int)thousands)) + " mil";
			return n % 1000 == 0 ? head : head + " " + below1000((int)(n % 1000));
		}
		long millions = n / 1000000;
		// Millions recurse through words, so 2000000000 gives "dos mil millones".
		String head = millions == 1 ? "un millón" : shortened(words(millions)) + " millones";
		return n % 1000000 == 0 ? head : head + " " + words(n % 1000000);
	}

	private static String below1000(int n)
	{
		// Numbers up to 29 are single words, which is why the first three TENS entries are empty.
		if (n < 30)
			return UNITS[n];
		if (n < 100)
			return TENS[n / 10] + (n % 10 == 0 ? "" : " y " + UNITS[n % 10]);
		// Exactly 100 is "cien", while 101 gives "ciento uno".
		if (n == 100)
			return "cien";
		return HUNDREDS[n / 100] + (n % 100 == 0 ? "" : " " + below1000(n % 100));
	}

	/** "uno" loses its last vowel before a noun: veintiún mil, treinta y un millones. */
	private static String shortened(String words)
	{
		if (words.endsWith("veintiuno"))
			return words.substring(0, words.length() - 9) + "veintiún";
		if (words.endsWith("uno"))
			return words.substring(0, words.length() - 1);
		return words;
	}
}
