package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import data.jdbc.SQLQuery;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Ordered map of column names to value holders: the fields of a form bound to the columns of
 * its table, the parameters of a dialog, or a plain row of values. Binding a holder under a name
 * (put/bind/add...) makes the map read and write that holder; a name declared without a holder
 * gets a plain one. Names are upper case column names and are matched as given.
 */
public class FieldMap implements FormRow
{
	private final LinkedHashMap<String, ObjectHolder> fields = new LinkedHashMap<>();
	private final List<String> keys = new ArrayList<>();

	public FieldMap()
	{
	}

	/** A map with plain holders for the given names. */
	public FieldMap(String... names)
	{
		for (String n : names)
			add(n);
	}

	/** A map with plain holders for the given names. */
	public FieldMap(List<?> names)
	{
		for (Object n : names)
			add(String.valueOf(n));
	}

	/** A copy of the names, keys and current values of another map, in holders of its own. */
	public FieldMap(FieldMap other)
	{
		keys.addAll(other.keys);
		for (Map.Entry<String, ObjectHolder> e : other.fields.entrySet())
			fields.put(e.getKey(), new MutableValueHolder(e.getValue().getObject()));
	}

	/** A code and its description, as CODIGO and NOMBRE. */
	public FieldMap(ObjectHolder code, ObjectHolder name)
	{
		put("CODIGO", code);
		put("NOMBRE", name);
	}

	// ---- binding names to holders

	/** Binds a holder under a name, replacing the holder bound before; with no holder, the name holds its own value. */
	public FieldMap put(String name, ObjectHolder holder)
	{
		fields.put(name, holder != null ? holder : new MutableValueHolder());
		return this;
	}

	/** Sets the value under a name, declaring it when missing. */
	public FieldMap put(String name, Object value)
	{
		ObjectHolder h = fields.get(name);
		if (h == null)
			fields.put(name, new MutableValueHolder(value));
		else
			h.setObject(value);
		return this;
	}

	/** Declares a name with a plain holder (keeps the holder bound before). */
	public FieldMap put(String name)
	{
		return add(name);
	}

	public FieldMap add(String name)
	{
		if (!fields.containsKey(name))
			fields.put(name, new MutableValueHolder());
		return this;
	}

	public FieldMap add(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap add(String name, String value) { return put(name, (Object) value); }
	public FieldMap add(String name, Object value) { return put(name, value); }
	public FieldMap bind(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap register(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap register(String name) { return add(name); }
	/** Keeps a map of its own (a subset of the record) under a name. */
	public FieldMap register(String name, FieldMap subset) { return put(name, (Object) subset); }
	public FieldMap bindField(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap bindColumn(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap bindColumn(String name) { return add(name); }
	public FieldMap addField(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap addField(String name) { return add(name); }
	public FieldMap addColumn(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap addColumn(String name) { return add(name); }
	public FieldMap setField(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap setField(String name, Object value) { return put(name, value); }
	public FieldMap declare(String name) { return add(name); }
	public FieldMap declareField(String name) { return add(name); }
	public FieldMap addSlot(String name) { return add(name); }
	public FieldMap addHidden(String name) { return add(name); }
	public FieldMap addName(String name) { return add(name); }
	public FieldMap addLinked(String name) { return add(name); }
	public FieldMap addKeyColumn(String name) { return addKey(name); }

	/** Declares a name and marks it as part of the key. */
	public FieldMap addKey(String name)
	{
		add(name);
		if (!keys.contains(name))
			keys.add(name);
		return this;
	}

	/** Drops a name and its holder. */
	public FieldMap remove(String name)
	{
		fields.remove(name);
		keys.remove(name);
		return this;
	}

	public boolean isSet(String name) { return !isNull(name); }
	public Object read(String name) { return get(name); }
	public Object getStored(String name) { return get(name); }
	public FieldMap putComponent(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap link(String name, ObjectHolder h) { return put(name, h); }
	public FieldMap setValues(FieldMap other) { return copyFrom(other); }
	public void setAt(int index, Object value) { holderAt(index).setObject(value); }
	public FieldMap newRow() { return cloneStructure(); }

	/** The names and values, in order, as a plain map. */
	public Map<String, Object> toMap()
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (String n : fields.keySet())
			m.put(n, get(n));
		return m;
	}

	/** The names that start with the given prefix. */
	public List<String> getFieldNames(String prefix)
	{
		List<String> l = new ArrayList<>();
		for (String n : fields.keySet())
			if (n.startsWith(prefix))
				l.add(n);
		return l;
	}

	/** Declares a name whose value starts null, dropping the value it held. */
	public FieldMap bindNull(String name)
	{
		return put(name, (Object) null);
	}

	// ---- writing values

	public FieldMap set(String name, Object value) { return put(name, value); }
	public FieldMap setValue(String name, Object value) { return put(name, value); }

	/**
	 * Binds a holder (a field) under a name that holds no field yet (missing, or a plain value), so
	 * the map follows it; under a name bound to a field, copies the holder's value into that field.
	 */
	public FieldMap set(String name, ObjectHolder from)
	{
		ObjectHolder h = fields.get(name);
		if (from == null)
			return put(name, (Object) null);
		return h == null || h.getClass() == lib.util.MutableValueHolder.class ? put(name, from) : put(name, from.getObject());
	}

	public FieldMap setValue(String name, ObjectHolder from) { return set(name, from); }

	public void setValue(int index, Object value) { holderAt(index).setObject(value); }
	public void put(int index, Object value) { holderAt(index).setObject(value); }
	public void setFieldAt(int index, int value) { holderAt(index).setObject(Integer.valueOf(value)); }

	/** Copies into this map the values of the names that both maps have. */
	public FieldMap copyFrom(FieldMap other)
	{
		for (Map.Entry<String, ObjectHolder> e : fields.entrySet())
			if (other.fields.containsKey(e.getKey()))
				e.getValue().setObject(other.get(e.getKey()));
		return this;
	}

	public FieldMap assign(FieldMap other) { return copyFrom(other); }
	public FieldMap copyValues(FieldMap other) { return copyFrom(other); }

	/** Copies every value of another map, declaring the names this map lacks. */
	public FieldMap putAll(FieldMap other)
	{
		for (Map.Entry<String, ObjectHolder> e : other.fields.entrySet())
			put(e.getKey(), e.getValue().getObject());
		return this;
	}

	/** Sets every value to null. */
	public void clear()
	{
		for (ObjectHolder h : fields.values())
			h.setObject(null);
	}

	public void clearValues() { clear(); }
	public void reset() { clear(); }

	/** Reads the values of the current row of a result set, by column name. */
	public FieldMap load(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		HashSet<String> cols = new HashSet<>();
		for (int i = 1; i <= md.getColumnCount(); i++)
			cols.add(md.getColumnLabel(i).toUpperCase());
		for (Map.Entry<String, ObjectHolder> e : fields.entrySet())
			if (cols.contains(e.getKey().toUpperCase()))
				e.getValue().setObject(rs.getObject(e.getKey()));
		return this;
	}

	public FieldMap loadRow(ResultSet rs) throws SQLException { return load(rs); }

	/** Reads the values of the current row of a query, by column name. */
	public FieldMap load(SQLQuery q) throws SQLException
	{
		for (Map.Entry<String, ObjectHolder> e : fields.entrySet())
		{
			int c;
			try
			{
				c = q.findColumn(e.getKey());
			}
			catch (SQLException ex)
			{
				continue;
			}
			e.getValue().setObject(q.get(c));
		}
		return this;
	}

	// ---- structure

	/** A map with the same names and keys, in plain holders with no values. */
	public FieldMap cloneStructure()
	{
		FieldMap m = new FieldMap();
		m.keys.addAll(keys);
		for (String n : fields.keySet())
			m.fields.put(n, new MutableValueHolder());
		return m;
	}

	public FieldMap createEmpty() { return cloneStructure(); }
	public FieldMap newRecord() { return cloneStructure(); }
	public FieldMap createRow() { return cloneStructure(); }
	public FieldMap create() { return cloneStructure(); }
	public FieldMap copy() { return new FieldMap(this); }

	public int size() { return fields.size(); }
	public int count() { return size(); }
	public int getCount() { return size(); }
	public int fieldCount() { return size(); }
	public int getFieldCount() { return size(); }
	public int lastIndex() { return size(); }

	public boolean containsKey(String name) { return fields.containsKey(name); }
	public boolean has(String name) { return containsKey(name); }

	/** The position of a name, counted from 1; 0 when the map lacks it. */
	public int indexOf(String name) { return new ArrayList<>(fields.keySet()).indexOf(name) + 1; }
	public int position(String name) { return indexOf(name); }

	/** How many names start with the given prefix. */
	public int countOf(String prefix)
	{
		int n = 0;
		for (String k : fields.keySet())
			if (k.startsWith(prefix))
				n++;
		return n;
	}

	public int getCount(String prefix) { return countOf(prefix); }

	public String[] getColumnNames() { return fields.keySet().toArray(new String[0]); }
	public List<String> getFieldList() { return new ArrayList<>(fields.keySet()); }

	/** The key names, as declared through addKey. */
	public String[] getKeys() { return keys.toArray(new String[0]); }

	/** The names joined by commas, for a select list or an ORDER BY. */
	public String getNameList()
	{
		return String.join(",", fields.keySet());
	}

	/** The name at a position, counted from 1 (as every positional member of the map). */
	public String getName(int index) { return new ArrayList<>(fields.keySet()).get(index - 1); }
	public String nameAt(int index) { return getName(index); }
	public String getNameAt(int index) { return getName(index); }
	public String getFieldName(int index) { return getName(index); }
	public String getKey(int index) { return getName(index); }
	public String getCode(int index) { return getName(index); }

	public ObjectHolder holderAt(int index) { return new ArrayList<>(fields.values()).get(index - 1); }
	public ObjectHolder getHolderAt(int index) { return holderAt(index); }
	public ObjectHolder getHolder(int index) { return holderAt(index); }
	public ObjectHolder getField(int index) { return holderAt(index); }
	public ObjectHolder componentAt(int index) { return holderAt(index); }

	public Object getValue(int index) { return holderAt(index).getObject(); }
	public Object get(int index) { return getValue(index); }
	public Object valueAt(int index) { return getValue(index); }
	public Object getAt(int index) { return getValue(index); }
	public Object getValueAt(int index) { return getValue(index); }
	public Object getParameter(int index) { return getValue(index); }
	public Object getParam(int index) { return getValue(index); }

	/** The holder bound under a name, or null. */
	public ObjectHolder getField(String name) { return fields.get(name); }
	public ObjectHolder holder(String name) { return fields.get(name); }
	public ObjectHolder getEntry(String name) { return fields.get(name); }

	// ---- reading values

	/** The value under a name; null when the name is missing or has no value. */
	public Object get(String name)
	{
		ObjectHolder h = fields.get(name);
		return h == null ? null : h.getObject();
	}

	public Object getValue(String name) { return get(name); }
	public Object value(String name) { return get(name); }
	public Object getObject(String name) { return get(name); }

	public String getString(String name)
	{
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public String getText(String name) { return getString(name); }
	public String text(String name) { return getString(name); }
	public String getNullableString(String name) { return getString(name); }
	public String getFormatted(String name) { Object v = get(name); return v == null ? "" : v.toString(); }

	public char getChar(String name)
	{
		String s = getString(name);
		return s == null || s.isEmpty() ? ' ' : s.charAt(0);
	}

	public BigDecimal getDecimal(String name)
	{
		Object v = get(name);
		if (v == null || v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Number)
			return new BigDecimal(v.toString());
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s.replace(',', '.'));
	}

	public BigDecimal getBigDecimal(String name) { return getDecimal(name); }
	public BigDecimal decimal(String name) { return getDecimal(name); }

	public Integer getInteger(String name)
	{
		Object v = get(name);
		if (v == null || v instanceof Integer)
			return (Integer) v;
		if (v instanceof Number)
			return ((Number) v).intValue();
		String s = v.toString().trim();
		return s.isEmpty() ? null : Integer.valueOf(s);
	}

	public Integer integer(String name) { return getInteger(name); }
	public Number getNumber(String name) { Object v = get(name); return v instanceof Number ? (Number) v : getDecimal(name); }

	/** The value as an int; 0 when null. */
	public int getInt(String name)
	{
		Integer i = getInteger(name);
		return i == null ? 0 : i;
	}

	public int intValue(String name) { return getInt(name); }
	public int getIntValue(String name) { return getInt(name); }

	/** True for TRUE, a non-zero number, or "S", "1", "true"; false for null. */
	public boolean getBoolean(String name)
	{
		Object v = get(name);
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).intValue() != 0;
		if (v == null)
			return false;
		String s = v.toString().trim();
		return s.equalsIgnoreCase("S") || s.equals("1") || s.equalsIgnoreCase("true");
	}

	public boolean getFlag(String name) { return getBoolean(name); }
	public boolean flag(String name) { return getBoolean(name); }
	public boolean getBool(String name) { return getBoolean(name); }
	public boolean isChecked(String name) { return getBoolean(name); }
	public boolean isSelected(String name) { return getBoolean(name); }
	public boolean isTrue(String name) { return getBoolean(name); }
	public boolean isFalse(String name) { return !getBoolean(name); }

	public XDate getDate(String name) { return (XDate) get(name); }
	public XTime getTime(String name) { return (XTime) get(name); }
	public byte[] getBytes(String name) { return (byte[]) get(name); }
	public List<?> getList(String name) { return (List<?>) get(name); }

	public boolean isNull(String name) { return get(name) == null; }
	public boolean isNullValue(String name) { return isNull(name); }
	public boolean isUnset(String name) { return isNull(name); }
	public boolean hasValue(String name) { return !isEmpty(name); }

	/** True when the value is null or a blank string. */
	public boolean isEmpty(String name)
	{
		Object v = get(name);
		return v == null || v instanceof String && ((String) v).trim().isEmpty();
	}

	public boolean isBlank(String name) { return isEmpty(name); }

	// ---- comparing

	/** True when the value under a name is the same in both maps. */
	public boolean isUnchanged(FieldMap other, String name)
	{
		return same(get(name), other.get(name));
	}

	public boolean areUnchanged(FieldMap other, String... names) { return sameValues(other, names); }

	public boolean sameValues(FieldMap other, String... names)
	{
		for (String n : names)
			if (!isUnchanged(other, n))
				return false;
		return true;
	}

	/** The names whose values differ from those of another map. */
	public ArrayList<String> diff(FieldMap other) { return changedFields(other); }
	public ArrayList<String> differences(FieldMap other) { return changedFields(other); }
	public ArrayList<String> diffKeys(FieldMap other) { return changedFields(other); }
	public ArrayList<String> getChangedColumns(FieldMap other) { return changedFields(other); }

	public ArrayList<String> changedFields(FieldMap other)
	{
		ArrayList<String> l = new ArrayList<>();
		for (String n : fields.keySet())
			if (!isUnchanged(other, n))
				l.add(n);
		return l;
	}

	static boolean same(Object a, Object b)
	{
		if (a instanceof BigDecimal && b instanceof BigDecimal)
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		if (a instanceof String && b == null || a == null && b instanceof String)
			return ((String) (a == null ? b : a)).isEmpty();
		return Objects.equals(a, b);
	}

	/** Two maps are equal when they hold the same names with the same values. */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof FieldMap))
			return false;
		FieldMap other = (FieldMap) o;
		if (!fields.keySet().equals(other.fields.keySet()))
			return false;
		for (String n : fields.keySet())
			if (!isUnchanged(other, n))
				return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return fields.keySet().hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (String n : fields.keySet())
			sb.append(sb.length() > 1 ? ", " : "").append(n).append('=').append(get(n));
		return sb.append('}').toString();
	}
}
