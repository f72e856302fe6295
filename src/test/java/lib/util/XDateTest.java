/*
 * Checks XDate's parsing of day-first and year-first text, its yyyymmdd int form, day and year
 * arithmetic, and refusal of malformed input.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XDateTest
{
	@Test
	void typedDatesParseInBothOrders()
	{
		assertEquals(20240315, new XDate("15-03-2024").getInt());
		assertEquals(20240315, new XDate("2024/03/15").getInt());
		assertEquals("15-03-2024", new XDate(20240315).getDMY());
	}

	@Test
	void dayArithmeticCrossesMonthAndYearEnds()
	{
		// 2024 is a leap year, so the day before 1 March is 29 February, and a year before 29
		// February 2024 falls back to 28 February 2023.
		assertEquals(20240229, XDate.getFechaMenosUnDia(new XDate(20240301)).getInt());
		assertEquals(2, XDate.getElapsedDays(new XDate(20231230), new XDate(20240101)));
		assertEquals(20230228, XDate.getAnyoAnterior(new XDate(20240229)).getInt());
	}

	@Test
	void malformedDatesAreRefused()
	{
		assertThrows(IllegalArgumentException.class, () -> new XDate("15-3-2024"));
		assertThrows(IllegalArgumentException.class, () -> new XDate("15-0a-2024"));
		assertThrows(IllegalArgumentException.class, () -> new XDate(100000000));
	}
}
