/*
 * An untyped ArrayList with typed getters that cast the element at a position. The numeric getters
 * widen Integer to Long or BigDecimal, and the date and time getters convert through XDate.get and
 * XTime.get.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public final class XArray extends ArrayList
{
	public XArray()
	{
	}

	public XArray(int n)
	{
		super(n);
	}

	public XArray(Collection coll)
	{
		super(coll);
	}

	public static XArray valueOf(Object... values)
	{
		// Arrays.asList wraps the varargs and the ArrayList constructor copies them, so the result
		// can grow.
		return new XArray(Arrays.asList(values));
	}

	public Boolean getBoolean(int pos)
	{
		return (Boolean)get(pos);
	}

	public String getString(int pos)
	{
		return (String)get(pos);
	}

	public Integer getInteger(int pos)
	{
		return (Integer)get(pos);
	}

	public Long getLong(int pos)
	{
		Object val = get(pos);
		if (val instanceof Long)
			return ((Long)val).longValue();
		// Anything other than Long is cast to Integer, so a null or another type throws.
		return ((Integer)val).longValue();
	}

	public BigDecimal getBigDecimal(int pos)
	{
		Object val = get(pos);
		if (val instanceof Integer)
			return BigDecimal.valueOf(((Integer)val).intValue());
		if (val instanceof Long)
			return BigDecimal.valueOf(((Long)val).longValue());
		return (BigDecimal)val;
	}

	public XDate getDate(int pos)
	{
		return XDate.get(get(pos));
	}

	public XTime getTime(int pos)
	{
		return XTime.get(get(pos));
	}

	public XMap getMap(int pos)
	{
		return (XMap)get(pos);
	}

	public XArray getArray(int pos)
	{
		return (XArray)get(pos);
	}
}
