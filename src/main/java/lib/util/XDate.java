/*
 * Holds a date-only value as an int yyyymmdd, extending java.sql.Date while leaving the inherited
 * millis at zero until getTime first computes local midnight. Constructors take millis, a
 * calendar, an int, or text in dd-mm-yyyy or yyyy-mm-dd form. Equality, hashing and ordering use
 * only the int, and the field getters slice it by decimal division. The static helpers do calendar
 * arithmetic with GregorianCalendar, which reads the date through getTime.
 */
package lib.util;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class XDate extends Date
{
	private final int dateValue;

	/**
	 * Largest accepted int, 31 Dec 9999; the int constructor rejects anything above it and any
	 * negative value.
	 */
	public static final int INT_MAX_VALUE = 99991231;
	public static final XDate MAX_VALUE = new XDate(INT_MAX_VALUE);

	private static final String[] monthNames =
		{"Enero", "Febrero", "Marzo" , "Abril",
		"Mayo" , "Junio", "Julio" , "Agosto",
		"Septiembre" , "Octubre" , "Noviembre",
		"Diciembre"};

	public static final ObjectHolder CURRENT = () -> new XDate();

	public XDate()
	{
		this(System.currentTimeMillis());
	}

	public XDate(long time)
	{
		// The superclass millis stay 0 as the marker that getTime has not computed them yet.
		super(0L);

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		// Calendar months are 0-based, hence the +1: 5 March 2024 gives 2024*10000 + 3*100 + 5 =
		// 20240305.
		dateValue = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	public XDate(int dateValue)
	{
		super(0L);

		if (dateValue < 0 || dateValue > INT_MAX_VALUE)
			throw new IllegalArgumentException("Fecha errónea: " + dateValue);

		this.dateValue = dateValue;
	}

	public XDate(java.util.Date date)
	{
		this(date.getTime());
	}

	public XDate(GregorianCalendar c)
	{
		super(0L);
		dateValue = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	public XDate(String s)
	{
		this(parseDate(s));
	}

	public long getTime()
	{
		long time = super.getTime();
		// Fills the superclass millis on the first call and reuses them afterwards.
		if (time == 0L)
			super.setTime(time = toMillis());
		return time;
	}

	private long toMillis()
	{
		int y = dateValue / 10000;
		int m = (dateValue / 100 % 100);
		int d = (dateValue % 100);
		GregorianCalendar c = new GregorianCalendar();
		c.clear();
		c.set(y, m - 1, d);
		return c.getTimeInMillis();
	}

	private static int parseDate(String s)
	{
		int y; // year
		int m; // month
		int d; // day

		try
		{
			if (s.length() != 10)
				throw new IllegalArgumentException("Fecha errónea: " + s);

			// A digit at index 2 or 5 means the year comes first, so index 4 and index 7 must be
			// separators; otherwise the text is read as dd-mm-yyyy.
			if (Character.isDigit(s.charAt(2))
				|| Character.isDigit(s.charAt(5)))
			{
				if (Character.isDigit(s.charAt(4))
					|| Character.isDigit(s.charAt(7)))
					throw new IllegalArgumentException("Fecha errónea: " + s);
				y = Integer.parseInt(s.substring(0, 4));
				m = Integer.parseInt(s.substring(5, 7));
				d = Integer.parseInt(s.substring(8, 10));
			}
			else
			{
				y = Integer.parseInt(s.substring(6, 10));
				m = Integer.parseInt(s.substring(3, 5));
				d = Integer.parseInt(s.substring(0, 2));
			}
		}
		catch (NumberFormatException x)
		{
			throw new IllegalArgumentException("Fecha errónea: " + s);
		}
		// "05-03-2024" and "2024-03-05" both give 20240305.
		return y * 10000 + m * 100 + d;
	}

	public void setTime(long time)
	{
		// Instances are immutable, so the inherited setter throws.
		throw new UnsupportedOperationException();
	}

	public int getInt()
	{
		return dateValue;
	}

	public String toString()
	{
		return getDMY();
	}

	public String getDMY()
	{
		// Each digit is the last digit after dividing by a power of ten: 20240305 prints
		// 05-03-2024.
		int n = getInt() + 100000000;
		char[] d = new char[10];
		d[0] = Character.forDigit(n / 10 % 10, 10);
		d[1] = Character.forDigit(n % 10, 10);
		d[2] = '-';
		d[3] = Character.forDigit(n / 1000 % 10, 10);
		d[4] = Character.forDigit(n / 100 % 10, 10);
		d[5] = '-';
		d[6] = Character.forDigit(n / 10000000 % 10, 10);
		d[7] = Character.forDigit(n / 1000000 % 10, 10);
		d[8] = Character.forDigit(n / 100000 % 10, 10);
		d[9] = Character.forDigit(n / 10000 % 10, 10);
		return new String(d);
	}

	public String getYMD()
	{
		int n = getInt() + 100000000;
		char[] d = new char[10];
		// Same digit extraction in year-first order: 20240305 prints 2024-03-05.
		d[0] = Character.forDigit(n / 10000000 % 10, 10);
		d[1] = Character.forDigit(n / 1000000 % 10, 10);
		d[2] = Character.forDigit(n / 100000 % 10, 10);
		d[3] = Character.forDigit(n / 10000 % 10, 10);
		d[4] = '-';
		d[5] = Character.forDigit(n / 1000 % 10, 10);
		d[6] = Character.forDigit(n / 100 % 10, 10);
		d[7] = '-';
		d[8] = Character.forDigit(n / 10 % 10, 10);
		d[9] = Character.forDigit(n % 10, 10);
		return new String(d);
	}

	public String getDDMMYY()
	{
		int n = getInt() + 100000000;
		char[] d = new char[6];
		// Uses a two-digit year: 20240305 gives 050324.
		d[0] = Character.forDigit(n / 10 % 10, 10);
		d[1] = Character.forDigit(n % 10, 10);
		d[2] = Character.forDigit(n / 1000 % 10, 10);
		d[3] = Character.forDigit(n / 100 % 10, 10);
		d[4] = Character.forDigit(n / 100000 % 10, 10);
		d[5] = Character.forDigit(n / 10000 % 10, 10);
		return new String(d);
	}

	public String getTextoFormal()
	{
		int fecha = getInt();
		int a = (fecha / 10000);
		int m = ((fecha / 100) % 100);
		int d = (fecha % 100);
		// monthNames is 0-based, hence m - 1: 20240305 gives "5 de Marzo de 2024".
		return d + " de " + monthNames[m - 1] + " de " + a;
	}

	public int getAnyo()
	{
		return getInt() / 10000;
	}

	public int getMes()
	{
		int n = getInt();
		// Removes the year and then the day: 20240305 becomes 305, and 305 / 100 gives 3.
		return (n - (n / 10000) * 10000) / 100;
	}

	public int getDia()
	{
		int n = getInt();
		return n - (n / 100) * 100;
	}

	public static XDate get(Object val)
	{
		// Null passes through unchanged. Dates are converted, Integers are taken as yyyymmdd, and
		// any other value is cast to String and parsed.
		if (val == null || val instanceof XDate)
			return (XDate) val;
		if (val instanceof java.util.Date)
			return new XDate((java.util.Date) val);
		if (val instanceof Integer)
			return new XDate(((Integer) val).intValue());
		return new XDate((String) val);
	}

	public static int getElapsedDays(XDate fInicial, XDate fFinal)
	{
		// compareTo casts its argument to XDate, and a start date after the end date throws.
		if (fInicial.compareTo(fFinal) > 0)
			throw new IllegalArgumentException();

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(fFinal);
		int anyoFinal = cal.get(Calendar.YEAR);
		int diaFinal = cal.get(Calendar.DAY_OF_YEAR);

		cal.setTime(fInicial);
		int anyo = cal.get(Calendar.YEAR);
		int diaInicial = cal.get(Calendar.DAY_OF_YEAR);
		// Within one year, the result is the difference of day-of-year numbers. Otherwise it adds
		// the days left in the start year, every middle year, and the end's day-of-year: 30 Dec
		// 2023 to 2 Jan 2024 gives 365 - 364 + 2 = 3.
		if (anyo == anyoFinal)
			return diaFinal - diaInicial;

		int total = cal.getActualMaximum(Calendar.DAY_OF_YEAR) - diaInicial + diaFinal;
		for (anyo++; anyo < anyoFinal; anyo++)
		{
			// cal steps one year at a time from the start date, so each middle year's real length,
			// 365 or 366, is counted.
			cal.add(Calendar.YEAR, 1);
			total += cal.getActualMaximum(Calendar.DAY_OF_YEAR);
		}

		return total;
	}

	public static XDate getAnyoAnterior(XDate f)
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(f);
		int d = cal.get(Calendar.DATE);
		int l = cal.getActualMaximum(Calendar.DATE);
		cal.add(Calendar.YEAR, -1);
		// A month-end date stays a month-end: 28 Feb 2025 becomes 28 Feb 2024, which is then moved
		// to 29 Feb 2024.
		if (d == l)
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		return new XDate(cal);
	}

	public static XDate getFechaMenosUnDia(XDate f)
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(f);
		cal.add(Calendar.DATE, -1);
		return new XDate(cal);
	}

	public int hashCode()
	{
		return dateValue;
	}

	public boolean equals(Object o)
	{
		return o instanceof XDate && dateValue == ((XDate)o).dateValue;
	}

	public int compareTo(java.util.Date arg0)
	{
		// Throws ClassCastException when compared with a Date that is not an XDate.
		return Integer.compare(dateValue, ((XDate)arg0).dateValue);
	}

	public static String getMes(int mes)
	{
		// mes is 0-based here, unlike the 1-based value returned by getMes().
		return monthNames[mes];
	}
}
