/*
 * Holds a time of day as an int hhmmssmmm, for example 14:30:05.250 as 143005250, extending
 * java.sql.Time while leaving the inherited millis at zero until getTime computes them on the
 * epoch day. Values come from millis, a calendar, an int, an hour and minute, or hh:mm or hh:mm:ss
 * text. Equality, hashing and ordering use only the int, and DailyTask reads getHora, getMinuto
 * and getSegundo to schedule its runs.
 */
package lib.util;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class XTime extends Time
{
	private final int timeValue;

	public static final int INT_MAX_VALUE = 235959999;

	public static final ObjectHolder CURRENT = () -> new XTime();

	public XTime()
	{
		this(System.currentTimeMillis());
	}

	public XTime(long time)
	{
		super(0L);

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);

		// The hour is weighted by 10000000, the minute by 100000 and the second by 1000, leaving
		// three digits for milliseconds.
		timeValue = cal.get(Calendar.HOUR_OF_DAY) * 10000000 + cal.get(Calendar.MINUTE) * 100000
				+ cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND);
	}

	public XTime(int timeValue)
	{
		super(0L);

		if (timeValue < 0 || timeValue > INT_MAX_VALUE)
			throw new IllegalArgumentException("Hora errónea: " + timeValue);

		this.timeValue = timeValue;
	}

	public XTime(int h, int m)
	{
		// The int is range-checked first, so h = 24 already fails in the int constructor, while h
		// = 1 with m = 75 passes that check and fails the minute check below.
		this(h * 10000000 + m * 100000);

		if (h < 0 || h > 23)
			throw new IllegalArgumentException("Hora fuera de rango: " + h);

		if (m < 0 || m > 59)
			throw new IllegalArgumentException("Minuto fuera de rango: " + m);
	}

	public XTime(Date date)
	{
		this(date.getTime());
	}

	public XTime(GregorianCalendar c)
	{
		super(0L);
		timeValue = c.get(Calendar.HOUR_OF_DAY) * 10000000 + c.get(Calendar.MINUTE) * 100000
				+ c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND);
	}

	public XTime(String s)
	{
		this(parseTime(s));
	}

	public long getTime()
	{
		long time = super.getTime();
		if (time == 0L)
			super.setTime(time = toMillis());
		return time;
	}

	private long toMillis()
	{
		int h = timeValue / 10000000;
		int m = (timeValue / 100000 % 100);
		int s = (timeValue / 1000 % 100);
		int ms = (timeValue % 1000);
		GregorianCalendar c = new GregorianCalendar();
		// clear() resets the calendar to the epoch day in local time, so the millis mean this time
		// on 1 Jan 1970.
		c.clear();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, ms);
		return c.getTimeInMillis();
	}

	private static int parseTime(String s)
	{
		int h; // hour
		int m; // minute
		int sec; // second

		try
		{
			if (s.length() != 5 && s.length() != 8)
				throw new IllegalArgumentException("Hora errónea: " + s);

			// Index 2, and index 5 for hh:mm:ss, must hold a non-digit separator; any non-digit is
			// accepted.
			if (Character.isDigit(s.charAt(2)))
				throw new IllegalArgumentException("Hora errónea: " + s);
			else
			{
				h = Integer.parseInt(s.substring(0, 2));
				m = Integer.parseInt(s.substring(3, 5));
				sec = 0;
				if (s.length() == 8)
				{
					if (Character.isDigit(s.charAt(5)))
						throw new IllegalArgumentException("Hora errónea: " + s);
					sec = Integer.parseInt(s.substring(6, 8));
				}
			}
			// Catches values that parse but fall out of range, such as "-1:00", which gives h =
			// -1.
			if (h < 0 || h > 23 || m < 0 || m > 59 || sec < 0 || sec > 59)
				throw new IllegalArgumentException("Hora errónea: " + s);
		}
		catch (NumberFormatException x)
		{
			throw new IllegalArgumentException("Hora errónea: " + s);
		}
		// "14:30:05" gives 143005000; text never carries milliseconds.
		return h * 10000000 + m * 100000 + sec * 1000;
	}

	public void setTime(long time)
	{
		throw new UnsupportedOperationException();
	}

	public int getInt()
	{
		return timeValue;
	}

	public String getIntString()
	{
		// Pads to nine digits: 9:05 (90500000) gives "090500000".
		return Integer.toString(1000000000 + getInt()).substring(1);
	}

	public static XTime get(Object val)
	{
		// Uses the same type dispatch as XDate.get.
		if (val == null || val instanceof XTime)
			return (XTime) val;
		if (val instanceof Date)
			return new XTime((Date) val);
		if (val instanceof Integer)
			return new XTime(((Integer) val).intValue());
		return new XTime((String) val);
	}

	public String toString()
	{
		int n = getInt() + 1000000000;
		char[] d = new char[8];
		// Each digit is the last digit after dividing by a power of ten: 143005250 prints
		// 14:30:05, and the milliseconds are dropped.
		d[0] = Character.forDigit(n / 100000000 % 10, 10);
		d[1] = Character.forDigit(n / 10000000 % 10, 10);
		d[2] = ':';
		d[3] = Character.forDigit(n / 1000000 % 10, 10);
		d[4] = Character.forDigit(n / 100000 % 10, 10);
		d[5] = ':';
		d[6] = Character.forDigit(n / 10000 % 10, 10);
		d[7] = Character.forDigit(n / 1000 % 10, 10);
		return new String(d);
	}

	public String getHM()
	{
		int n = getInt() + 1000000000;
		char[] d = new char[5];
		d[0] = Character.forDigit(n / 100000000 % 10, 10);
		d[1] = Character.forDigit(n / 10000000 % 10, 10);
		d[2] = ':';
		d[3] = Character.forDigit(n / 1000000 % 10, 10);
		d[4] = Character.forDigit(n / 100000 % 10, 10);
		return new String(d);
	}

	public int getHora()
	{
		return timeValue / 10000000;
	}

	public int getMinuto()
	{
		// Division removes the seconds and milliseconds, and subtracting the hour times 100 leaves
		// the minutes: 143005250 gives 1430 - 1400 = 30.
		return timeValue / 100000 - (timeValue / 10000000) * 100;
	}

	public int getSegundo()
	{
		// Same approach one level lower: 143005250 gives 143005 - 143000 = 5.
		return timeValue / 1000 - (timeValue / 100000) * 100;
	}

	public int hashCode()
	{
		return timeValue;
	}

	public boolean equals(Object o)
	{
		return o instanceof XTime && timeValue == ((XTime)o).timeValue;
	}

	public int compareTo(Date arg0)
	{
		// Throws ClassCastException when compared with a Date that is not an XTime.
		return Integer.compare(timeValue, ((XTime)arg0).timeValue);
	}
}
