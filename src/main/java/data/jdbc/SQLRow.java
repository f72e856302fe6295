/*
 * Holds one row of values laid out by an SQLRowType, with columns numbered from 1 and each kept in
 * slot id - 1 of an array sized from the type's column count. Values come in through the set
 * overloads, from a ResultSet, an SQLQuery, an XMap or another SQLRow, and every one of them ends
 * in set(int, Object), which checks or adapts the value against the column's SQL type before
 * storing it. The typed getters cast the stored objects back, with null read as false, 0 or '\0'.
 * Equality, hashing and ordering compare the rows column by column, and the assertions in them
 * expect both rows to share one SQLRowType instance.
 */
package data.jdbc;

import app.sales.StringHelper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;

import lib.util.ObjectEquality;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public final class SQLRow implements NamedRowSource, Comparable
{

	/** Tipo de datos de la fila. */
	private final SQLRowType type;

	/**
	 * One slot per column: column id lives at index id - 1, so a column count of 3 gives slots
	 * 0..2 for ids 1..3.
	 */
	private final Object[] values;


	/**
	 * Calls setClosed on the type before reading its column count, which fixes the array length
	 * for the row's whole life.
	 */
	public SQLRow(SQLRowType type)
	{
		type.setClosed();
		this.type = type;
		values = new Object[type.getColumnCount()];
	}
	// SQLRow

	public SQLRow(SQLRow row)
	{
		// Shares the same SQLRowType instance and copies only the references, so mutable values
		// such as byte[] or XMap are shared with the source row.
		this(row.type);
		System.arraycopy(row.values, 0, values, 0, values.length);
	}
	// SQLRow

	public SQLRow(SQLRowType type, ResultSet rs) throws SQLException
	{
		this(type);
		set(rs);
	}
	// SQLRow

	public SQLRow(SQLRowType type, SQLQuery query)
	{
		this(type);
		set(query);
	}
	// SQLRow

	public SQLRowType getType()
	{
		return type;
	}
	// getType

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(values[0]);
		for (int i = 1; i < values.length; i++)
			sb.append(", " + values[i]);
		return sb.toString();
	}
	// toString

	public void setNulls()
	{
		Arrays.fill(values, null);
	}
	// setNulls
	
	public void setDefaults()
	{
		// Ids are 1-based in the type, so slot i receives the default of column i + 1.
		for (int i = 0; i < values.length; i++)
			values[i] = type.getDefault(i + 1);
	}
	// setDefaults

	public Object get(int id)
	{
		return values[id - 1];
	}
	// get

	public Object get(String field)
	{
		return get(type.getId(field));
	}
	// get

	@Override
	public Object getObject(String field)
	{
		return get(type.getId(field));
	}
	// getObject

	public boolean isNull(int id)
	{
		return get(id) == null;
	}
	// isNull

	public boolean isNull(String field)
	{
		return get(field) == null;
	}
	// isNull

	private boolean fitsByte(Object object)
	{
		if (object instanceof Byte)
			return true;
		if (!(object instanceof Integer))
			return false;
		int i = (Integer)object;
		return i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE;
	}
	// fitsByte

	private boolean fitsShort(Object object)
	{
		if (object instanceof Short)
			return true;
		if (!(object instanceof Integer))
			return false;
		int i = (Integer)object;
		return i >= Short.MIN_VALUE && i <= Short.MAX_VALUE;
	}
	// fitsShort

	public void set(int id, Object value)
	{
		// Null is stored for any column type without a check.
		if (value == null) {
			values[id - 1] = null;
			return;
		}
		SQLRowType.Column column = type.getColumn(id);
		// Fast path: if the value's class is exactly the column's Java class, or the column is
		// Types.OTHER, the value is stored unchanged with no coercion.
		if (
			value.getClass() == column.javaClass || column.sqlType == Types.OTHER
		) {
			values[id - 1] = value;
			return;
		}
		// Any other class goes through coerceAndStore, which either accepts it as is, converts it,
		// or raises AssertionError.
		coerceAndStore(id, column.sqlType, value);
	}
	// set

	/**
	 * Comprueba el objeto contra el tipo SQL de la columna, lo adapta si hace
	 * falta y lo guarda.
	 * 
	 * @param id   (1..)
	 * @param type {@link SQLRowType#getType}
	 * @param object valor a guardar
	 * @throws AssertionError el objeto no corresponde al tipo
	 */
	private void coerceAndStore(int id, int type, Object object)
	{
		// Most cases only check the class, but a few convert the value: a Character becomes a
		// one-char String for string columns, and an Integer is widened to Long for BIGINT. An
		// unknown SQL type fails in the default branch.
		switch (type) {
		case Types.LONGVARCHAR:  // cadena
		case Types.NVARCHAR:     // cadena unicode
		case Types.VARCHAR:      // String
		case Types.CHAR:         // String, 1
			if (object instanceof Character) {  // considerado un char
				object = object.toString();
				break;
			}
			if (!(object instanceof String))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es String");
			break;
		case Types.BIT:    // Boolean
			if (!(object instanceof Boolean))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es Boolean");
			break;
		// Accepts a Byte, or an Integer inside the byte range, and stores it unchanged. So Integer
		// 100 stays an Integer, while Integer 200 fails fitsByte and throws.
		case Types.TINYINT:   // Byte  -(2^7) <= x <= 2^7 -1
			if (!fitsByte(object))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es Byte");
			break;
		case Types.BIGINT:   // Long
			// Example: Integer 7 is stored as Long 7L, so later calls to getLong can cast it
			// safely.
			if (object instanceof Integer) {
				object = (long)(Integer)object;
				break;  // valor de object igual
			}
			if (!(object instanceof Long))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es Long");
			break;
		case Types.LONGVARBINARY:   // byte[]
		case Types.VARBINARY:   // byte[]
		case Types.BINARY:   // byte[]
			if (!(object instanceof byte[]))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es byte[]");
			break;
		case Types.DECIMAL:   // BigDecimal
			if (!(object instanceof BigDecimal))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es BigDecimal");
			break;
		case Types.INTEGER:   // int
			if (!(object instanceof Integer))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es Integer");
			break;
		case Types.SMALLINT:  // Short  -(2^15) <= x <= 2^15 -1
			if (!fitsShort(object))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es Short");
			break;
		case Types.DATE:      // XDate
			if (!(object instanceof XDate))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es XDate");
			break;
		case Types.TIME:      // XTime
			if (!(object instanceof XTime))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es XTime");
			break;
		case Types.OTHER:
			if (object instanceof Character)  // considerado un char
				object = object.toString();
			break;
		case Types.STRUCT:  // XMap
			if (!(object instanceof XMap))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es XMap");
			break;
		case Types.ARRAY:  // XArray
			if (!(object instanceof XArray))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es XArray");
			break;
		case Types.BLOB:   // InputStream
			if (!(object instanceof InputStream))
				throw new AssertionError(
					this.type.getName(id) + ": El objeto no es java.io.InputStream");
			break;
		default: throw new AssertionError(this.type.getName(id) + ": Tipo no definido: " + type);
		}
		values[id - 1] = object;
	}
	// coerceAndStore

	public void setNull(String field)
	{
		set(type.getId(field), null);
	}
	// setNull

	public SQLRow set(String field, Object value)
	{
		set(type.getId(field), value);
		return this;
	}
	// set

	public void set(String field, SQLRow row)
	{
		set(field, row, field);
	}
	// set
	
	public void set(String field, SQLQuery query)
	{
		set(field, query, field);
	}
	// set
	
	public void set(String field, ResultSet rs) throws SQLException
	{
		set(field, rs, field);
	}
	// set

	public SQLRow set(String field, ResultSet rs, String columnLabel)
	throws SQLException
	{
		set(type.getId(field), rs.getObject(columnLabel));
		return this;
	}
	// set

	public void set(ResultSet rs) throws SQLException
	{
		// Matches result-set columns to this row by name through searchId. A column that is not
		// found gives an id of 0 or less and is skipped, and row columns missing from the result
		// set keep their current values.
		ResultSetMetaData rsMetaData = rs.getMetaData();
		int columns = rsMetaData.getColumnCount();
		for (int column = 1; column <= columns; column++) {
			String field = rsMetaData.getColumnName(column);
			int field_id = type.searchId(field);  // se admite no encontrar el nombre
			if (field_id > 0)
				set(field_id, rs.getObject(column));
		}
	}
	// set

	public SQLRow set(String field, SQLQuery query, String columnLabel)
	{
		set(type.getId(field), query.get(columnLabel));
		return this;
	}
	// set

	public void set(SQLQuery query)
	{
		int columns = query.getColumnCount();
		for (int column = 1; column <= columns; column++) {
			String field = query.getColumnName(column);
			int field_id = type.searchId(field);  // se admite no encontrar el nombre
			if (field_id > 0)
				set(field_id, query.get(column));
		}
	}
	// set

	public void set(String field, XMap xMap, String key)
	{
		int field_id = type.getId(field);
		setFromMap(field_id, xMap, key);
	}
	// set

	private void setFromMap(int field_id, XMap xMap, String key)
	{
		// For DECIMAL, DATE and TIME columns it reads through the map's typed getters, so the
		// value arrives as BigDecimal, XDate or XTime before set checks it. Other types take the
		// raw map value.
		switch (type.getType(field_id)) {
		case Types.DECIMAL: // Número
			set(field_id, xMap.getBigDecimal(key));
			break;
		case Types.DATE:    // Fecha
			set(field_id, xMap.getDate(key));
			break;
		case Types.TIME:    // Tiempo
			set(field_id, xMap.getTime(key));
			break;
		default:
			set(field_id, xMap.get(key));
		}
	}
	// setFromMap

	public void set(XMap xMap)
	{
		// Walks this row's own column names and copies only those present as keys in the map.
		// Absent keys leave their columns untouched, while a key mapped to null sets the column to
		// null.
		int columns = type.getColumnCount();
		for (int column = 1; column <= columns; column++) {
			String field = type.getName(column);
			if (xMap.containsKey(field))
				setFromMap(column, xMap, field);
		}
	}
	// set

	public void set(String field, SQLRow row, String field2)
	{
		set(type.getId(field), row.get(field2));
	}
	// set

	public void set(SQLRow row)
	{
		if (this == row)
			return;
		// With the same type instance the values are copied by id. Otherwise the loop runs over
		// the row with fewer columns and finds each name in the other. Example: this row has 3
		// columns and the other has 5, so the 3 names here are each looked up in the other row.
		// Unmatched names are skipped, and each copy still passes through set's type checks.
		if (type == row.type) {
			for (int id = 1; id <= this.values.length; id++)
				this.set(id, row.get(id));
		} else if (values.length <= row.values.length) {
			for (int id = 1; id <= this.values.length; id++) {
				String field = this.type.getName(id);
				int row_id = row.type.searchId(field);
				if (row_id > 0)
					this.set(id, row.get(row_id));
			}
		} else {
			for (int row_id = 1; row_id <= row.values.length; row_id++) {
				String field = row.type.getName(row_id);
				int this_id = this.type.searchId(field);
				if (this_id > 0)
					this.set(this_id, row.get(row_id));
			}
		}
	}
	// set

	public boolean getBoolean(int id)
	{
		Boolean object = (Boolean)get(id);
		return object == null ? false : object.booleanValue();
	}
	// getBoolean

	public boolean getBoolean(String name)
	{
		return getBoolean(type.getId(name));
	}
	// getBoolean

	public char getChar(int id)
	{
		// Null or an empty string gives '\0', and a one-character string gives that character.
		// Longer strings throw AssertionError, and a non-String value fails the cast.
		String s = (String)get(id);
		if (s == null)
			return '\0';
		switch (s.length()) {
		case 0:  return '\0';
		case 1:  return s.charAt(0);
		default: throw new AssertionError("El objeto no es un carácter");
		}
	}
	// getChar

	public char getChar(String name)
	{
		return getChar(type.getId(name));
	}
	// getChar

	public String getString(int id)
	{
		return (String)get(id);
	}
	// getString

	public String getString(String field)
	{
		return (String)get(field);
	}
	// getString

	public int getInt(int id)
	{
		// Null reads as 0. A value stored as another Number type, such as Long, fails the cast to
		// Integer.
		Integer object = (Integer)get(id);
		return object == null ? 0 : object.intValue();
	}
	// getInt

	public int getInt(String name)
	{
		return getInt(type.getId(name));
	}
	// getInt

	public Integer getInteger(int id)
	{
		return (Integer)get(id);
	}
	// getInteger

	public Integer getInteger(String field)
	{
		return (Integer)get(field);
	}
	// getInteger

	public Long getLong(int id)
	{
		return (Long)get(id);
	}
	// getLong

	public Long getLong(String field)
	{
		return (Long)get(field);
	}
	// getLong

	public BigDecimal getBigDecimal(int id)
	{
		return (BigDecimal)get(id);
	}
	// getBigDecimal

	public BigDecimal getBigDecimal(String field)
	{
		return (BigDecimal)get(field);
	}
	// getBigDecimal

	public XDate getDate(int id)
	{
		return XDate.get(get(id));
	}
	// getDate

	public XDate getDate(String name)
	{
		return XDate.get(get(name));
	}
	// getDate

	public XTime getTime(int id)
	{
		return XTime.get(get(id));
	}
	// getTime

	public XTime getTime(String name)
	{
		return XTime.get(get(name));
	}
	// getTime

	public void add(String field, int value)
	{
		add(type.getId(field), value);
	}
	// add

	public void add(int id, int value)
	{
		set(id, (Integer)get(id) + value);
	}
	// add

	public void add(String field, BigDecimal value)
	{
		add(type.getId(field), value);
	}
	// add

	public void add(int id, BigDecimal value)
	{
		set(id, ((BigDecimal)get(id)).add(value));
	}
	// add

	public HashSet getDifferentColumns(SQLRow row)
	{
		if (this == row)
			return new HashSet();
		// Returns the names, not the ids, of the columns whose values differ under
		// ObjectEquality.isEqual. The same instance yields an empty set.
		assert this.type == row.type;
		int columns = type.getColumnCount();
		HashSet differentColumns = new HashSet(columns);
		for (int i = 1; i <= columns; i++)
			if (!ObjectEquality.isEqual(get(i), row.get(i)))
				differentColumns.add(type.getName(i));
		return differentColumns;
	}
	// getDifferentColumns

	@Override
	public int hashCode()
	{
		// Mixes the columns in order with the factor 31. For values (null, 5) this gives 31 * (31
		// * 1 + 0) + 5 = 966.
		int result = 1;
		for (Object i : values)
			result = 31 * result + hashOf(i);
		return result;
	}
	// hashCode

	private int hashOf(Object object)
	{
		// Strings are hashed with StringHelper.hash rather than String.hashCode. Nulls contribute
		// 0.
		return object == null
			? 0
			: object instanceof String
				? StringHelper.hash((String)object)
				: object.hashCode();
	}
	// hashOf

	@Override
	public boolean equals(Object object)
	{
		// Rows are equal when every column is equal under ObjectEquality.isEqual. A non-SQLRow
		// argument is simply unequal.
		if (this == object)
			return true;
		if (!(object instanceof SQLRow))
			return false;
		SQLRow row = (SQLRow)object;
		assert type == row.type;
		int columns = type.getColumnCount();
		for (int i = 1; i <= columns; i++)
			if (!ObjectEquality.isEqual(get(i), row.get(i)))
				return false;
		return true;
	}
	// equals

	public int compareTo(SQLRow row)
	{
		if (this == row)
			return 0;
		// Compares column by column in id order, and the first non-zero result decides. Rows whose
		// values are all equal compare as 0.
		assert type == row.type;
		int columns = type.getColumnCount();
		for (int i = 1; i <= columns; i++) {
			int result = compareValues(type.getType(i), get(i), row.get(i));
			if (result != 0)
				return result;
		}
		return 0;
	}
	// compareTo

	private static int compareValues(int type, Object thisO, Object rowO)
	{
		// nulos
		if (thisO == rowO)
			return 0;
		// Null sorts before any non-null value, and two nulls, caught by the identity test, are
		// equal.
		if (thisO == null)
			return -1;
		if (rowO == null)
			return 1;
		// tipo según la clase del objeto
		if (type == Types.OTHER) {
			// For OTHER columns the comparison rule is taken from the class of this row's value. A
			// class outside this list stays OTHER and reaches the OTHER case below, which throws.
			if (thisO instanceof Integer)
				type = Types.INTEGER;
			else if (thisO instanceof Long)
				type = Types.BIGINT;
			else if (thisO instanceof String)
				type = Types.CHAR;
			else if (thisO instanceof Boolean)
				type = Types.BIT;
			else if (thisO instanceof BigDecimal)
				type = Types.DECIMAL;
			else if (thisO instanceof XDate)
				type = Types.DATE;
			else if (thisO instanceof XTime)
				type = Types.TIME;
		}
		int result;
		switch (type) {
		case Types.INTEGER:
			return ((Integer)thisO).compareTo((Integer)rowO);
		case Types.BIGINT:
			return ((Long)thisO).compareTo((Long)rowO);
		case Types.TINYINT:
		case Types.SMALLINT:
			// TINYINT and SMALLINT columns may hold Byte, Short or Integer because fitsByte and
			// fitsShort accept Integer, so both sides are compared through intValue.
			return Integer.compare(
				((Number)thisO).intValue(), ((Number)rowO).intValue());
		case Types.NVARCHAR:
			// NVARCHAR is ordered with StringHelper.compareNational, while the other string types
			// use StringHelper.compare.
			return StringHelper.compareNational((String)thisO, (String)rowO);
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
			result = StringHelper.compare((String)thisO, (String)rowO);
			return result;
		case Types.BIT:
			return ((Boolean)thisO).compareTo((Boolean)rowO);
		case Types.DATE:
			return ((XDate)thisO).compareTo((XDate)rowO);
		case Types.TIME:
			return ((XTime)thisO).compareTo((XTime)rowO);
		case Types.DECIMAL:
			return ((BigDecimal)thisO).compareTo((BigDecimal)rowO);
		case Types.OTHER:
			throw new AssertionError(
				"No se pueden comparar datos de tipo: " + thisO.getClass()
			);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			throw new AssertionError(
				"No se ha definido la comparación de datos binarios."
			);
		}
		// error
		throw new AssertionError("Tipo no definido: " + type);
	}
	// compareValues

	public Object[] getArray()
	{
		// Returns the backing array itself, so writes through it change the row and skip set's
		// type checks.
		return values;
	}
	// getArray

	public Object[] toArray()
	{
		// A shallow copy: changes to the returned array don't affect the row, but the element
		// objects are shared with it.
		Object[] copy = new Object[values.length];
		System.arraycopy(values, 0, copy, 0, copy.length);
		return copy;
	}
	// toArray

	@Override
	public int compareTo(Object object)
	{
		// Raw Comparable entry point. It casts the argument, so any object other than an SQLRow
		// throws ClassCastException.
		return compareTo((SQLRow)object);
	}
	// compareTo

}
