package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import lib.util.LockedPrintStream;

import org.junit.jupiter.api.Test;

/**
 * Program-wide helpers: amounts in words, database string order, the TicketBAI checksum and the
 * locked output stream.
 */
class FoundationHelpersTest
{
	@Test
	void amountsInSpanishWords()
	{
		assertEquals("cien", NumberToWords.toWords(100));
		assertEquals("ciento uno", NumberToWords.toWords(101));
		assertEquals("mil doscientos treinta y cuatro", NumberToWords.toWords(1234));
		assertEquals("veintiún mil quinientos", NumberToWords.toWords(21500));
		assertEquals("un millón", NumberToWords.toWords(1000000));
		assertEquals("treinta y un millones dos", NumberToWords.toWords(31000002));
		assertEquals("menos quince", NumberToWords.toWords(-15));
	}

	@Test
	void databaseStringsIgnoreTrailingSpaces()
	{
		assertEquals(0, StringHelper.compare("ABC", "ABC   "));
		assertEquals(StringHelper.hash("ABC"), StringHelper.hash("ABC "));
		assertTrue(StringHelper.compare("AB", "ABC") < 0);
		// The national order puts Ñ between N and O, unlike the character codes.
		assertTrue(StringHelper.compareNational("ÑU", "OSO") < 0);
		assertTrue(StringHelper.compare("ÑU", "OSO") > 0);
	}

	@Test
	void ticketBaiChecksumIsCrc8()
	{
		// CRC-8 (polynomial 0x07) of "123456789" is 0xF4.
		assertEquals("244", CrcCalculator.checksum("123456789"));
		assertEquals("000", CrcCalculator.checksum(""));
	}

	@Test
	void lockedStreamKeepsEachPrintedLineWhole() throws Exception
	{
		// One thread prints lines with println, another with print: each line comes out whole.
		ByteArrayOutputStream base = new ByteArrayOutputStream();
		PrintStream out = new LockedPrintStream(new PrintStream(base, false));
		Thread lines = new Thread(() -> { for (int i = 0; i < 100000; i++) out.println("AAAA"); });
		Thread prints = new Thread(() -> { for (int i = 0; i < 100000; i++) out.print("B\n"); });
		lines.start();
		prints.start();
		lines.join();
		prints.join();
		out.flush();
		for (String line : base.toString().split("\r?\n"))
			assertTrue(line.equals("AAAA") || line.equals("B"), line);
	}
}
