package data.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Column list of an SQLRow: for each column its name, its java.sql.Types code, the Java class
 * that values of that type have, and an optional default value. Column ids are 1-based, in the
 * order the columns were added. Names are looked up without regard to case, as SQL names are.
 * Once a row has been built on the type it is closed and takes no more columns.
 */
public final class SQLRowType
{
	/** One column of the type. */
	public static final class Column
	{
		public final String name;
		public final int sqlType;
		/** Class whose values are stored without conversion. */
		public final Class<?> javaClass;
		public final Object defaultValue;

		Column(String name, int sqlType, Object defaultValue)
		{
			this.name = name;
			this.sqlType = sqlType;
			this.javaClass = javaClassOf(sqlType);
			this.defaultValue = defaultValue;
		}
	}

	private final ArrayList<Column> columns = new ArrayList<>();
	private final HashMap<String, Integer> ids = new HashMap<>();
	private boolean closed;

	/** Adds a column of no fixed type (Types.OTHER), which takes values of any class. */
	public void add(String name)
	{
		add(name, Types.OTHER);
	}

	public SQLRowType add(String name, int sqlType)
	{
		add(name, sqlType, null);
		return this;
	}

	public void add(String name, int sqlType, Object defaultValue)
	{
		if (closed)
			throw new AssertionError(name + ": El tipo de fila ya está en uso");
		columns.add(new Column(name, sqlType, defaultValue));
		ids.putIfAbsent(key(name), columns.size());
	}

	public void setClosed()
	{
		closed = true;
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public Column getColumn(int id)
	{
		return columns.get(id - 1);
	}

	public String getName(int id)
	{
		return getColumn(id).name;
	}

	public int getType(int id)
	{
		return getColumn(id).sqlType;
	}

	public Object getDefault(int id)
	{
		return getColumn(id).defaultValue;
	}

	/** @return the id (1..) of the column, or 0 when the type has no such column. */
	public int searchId(String name)
	{
		Integer id = ids.get(key(name));
		return id == null ? 0 : id;
	}

	/** @return the id (1..) of the column; a name the type lacks is an error. */
	public int getId(String name)
	{
		int id = searchId(name);
		if (id == 0)
			throw new AssertionError("No se encuentra la columna: " + name);
		return id;
	}

	public boolean contains(String name)
	{
		return searchId(name) > 0;
	}

	/** @return the column names separated by commas, as a select list. */
	public String enumColumns()
	{
		StringBuilder sb = new StringBuilder();
		for (Column column : columns) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(column.name);
		}
		return sb.toString();
	}

	private static String key(String name)
	{
		return name.toUpperCase();
	}

	private static Class<?> javaClassOf(int sqlType)
	{
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			return String.class;
		case Types.BIT:
			return Boolean.class;
		case Types.TINYINT:
			return Byte.class;
		case Types.SMALLINT:
			return Short.class;
		case Types.INTEGER:
			return Integer.class;
		case Types.BIGINT:
			return Long.class;
		case Types.DECIMAL:
			return BigDecimal.class;
		case Types.DATE:
			return XDate.class;
		case Types.TIME:
			return XTime.class;
		case Types.TIMESTAMP:
			return Timestamp.class;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return byte[].class;
		case Types.STRUCT:
			return XMap.class;
		case Types.ARRAY:
			return XArray.class;
		case Types.BLOB:
			return InputStream.class;
		default:
			return Object.class;
		}
	}
}
