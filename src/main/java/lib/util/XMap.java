/*
 * An insertion-ordered untyped map with typed getters by key, using the same conversions as
 * XArray: Integer widens to Long or BigDecimal, and dates and times go through XDate.get and
 * XTime.get.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public final class XMap extends LinkedHashMap
{
	public XMap()
	{
	}

	public XMap(int n)
	{
		// Sizes the table so n entries fit under the 0.75 load factor without a resize, with 16 as
		// the floor: n = 30 gives 41, while n = 6 gives 9, which is raised to 16.
		super(Math.max((int)(n / 0.75f) + 1, 16), 0.75f);
	}

	public XMap(Map m)
	{
		super(m);
	}

	public Boolean getBoolean(String key)
	{
		return (Boolean)get(key);
	}

	public String getString(String key)
	{
		return (String)get(key);
	}

	public Integer getInteger(String key)
	{
		return (Integer)get(key);
	}

	public Long getLong(String key)
	{
		Object val = get(key);
		if (val instanceof Long)
			return ((Long)val).longValue();
		return ((Integer)val).longValue();
	}

	public BigDecimal getBigDecimal(String key)
	{
		Object val = get(key);
		if (val instanceof Integer)
			return BigDecimal.valueOf(((Integer)val).intValue());
		if (val instanceof Long)
			return BigDecimal.valueOf(((Long)val).longValue());
		return (BigDecimal)val;
	}

	public XDate getDate(String key)
	{
		return XDate.get(get(key));
	}

	public XTime getTime(String key)
	{
		return XTime.get(get(key));
	}

	public XMap getMap(String key)
	{
		return (XMap)get(key);
	}

	public XArray getArray(String key)
	{
		return (XArray)get(key);
	}
}
