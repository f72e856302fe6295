package data.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Consulta preparada sobre una base de datos que recorre las filas del
 * resultado.
 */
public final class SQLQuery implements AutoCloseable
{

	/** Ejecuta consultas sobre una base de datos. */
	private PreparedStatement statement;
	/** Resultados de la consulta hecha en la base de datos. */
	private ResultSet resultSet;
	/** Metadatos del conjunto de resultados. */
	private ResultSetMetaData metaData;
	/** Valores de la fila actual. */
	private Object[] values;
	/** 0: sin fila, 1: una fila disponible, 2: dos filas disponibles. */
	private int state;


	/**
	 * Prepares the statement once, so run() can execute it again with new parameters. A JDBC
	 * failure escapes through rethrow unchanged, even though no checked exception is declared.
	 */
	public SQLQuery(Connection connection, String query)
	{
		try {
			statement = connection.prepareStatement(query);
		} catch(Throwable e) { throw rethrow(e); }
	}

	/**
	 * Rellena el {@link #statement} con el {@code value} en la posición
	 * {@code index}
	 *
	 * @param index {@link PreparedStatement#setObject} (1..)
	 * @param value
	 * @see PreparedStatement
	 * @see Connection#prepareStatement
	 */
	public void set(int index, Object value)
	{
		try {
			// Parameters stay set on the statement between runs, so a value is reused until it is
			// set again.
			statement.setObject(index, value);
		} catch(Throwable e) { throw rethrow(e); }
	}

	/**
	 * Lanza la consulta sobre la base de datos y se sitúa en la primera fila.
	 */
	public void run()
	{
		try {
			// State is reset before executing, so an exception part-way through leaves no row
			// available rather than a row from the previous run.
			state = 0;
			resultSet = statement.executeQuery();
			metaData = resultSet.getMetaData();
			int count = metaData.getColumnCount();
			// The row buffer is kept across runs when the column count is unchanged. It is only
			// replaced when the count differs.
			if (values == null || values.length != count)
				values = new Object[count];
			// With state 0 this moves the cursor to the first row. On an empty result state stays
			// 0 and hasNext() is false.
			next();
		} catch(Throwable e) { throw rethrow(e); }
	}

	/** @return Si la posición actual es válida. */
	public boolean hasNext()
	{
		// True in state 1 and state 2. In both, values holds the current row.
		return state > 0;
	}

	/**
	 * Comprueba si además de la fila actual hay otra disponible, avanzando el
	 * cursor si hace falta.
	 * 
	 * @return Si hay dos filas disponibles.
	 */
	public boolean hasNext2() throws SQLException
	{
		// Advances the cursor only from state 1. In state 2 it is already on the second row, and
		// calling next() on the result set again would skip a row. In state 0 there is no current
		// row to look past.
		if (state == 1 && resultSet.next())
			state = 2;
		// After this, in state 2 the result set is positioned on the following row. values still
		// holds the current one.
		return state == 2;
	}

	/**
	 * Se actualiza la posición.
	 */
	public void next()
	{
		try {
			// Consuming the current row. From state 2 this drops to 1 without moving the cursor,
			// because hasNext2() already moved it onto what becomes the current row.
			if (state > 0)
				state--;
			// The cursor only moves when no row was buffered ahead.
			if (state == 0 && resultSet.next())
				state = 1;
			// Copies the row into values so get() keeps returning the current row even after
			// hasNext2() moves the cursor. Columns are 1-based in JDBC, hence i + 1.
			if (state > 0) {
				for (int i = 0; i < values.length; i++)
					values[i] = resultSet.getObject(i + 1);
			}
		} catch(Throwable e) { throw rethrow(e); }
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return Número de columna (1..) de {@code columnName}.
	 * @throws SQLException
	 *             no se encuentra la columna
	 */
	public int findColumn(String columnName) throws SQLException
	{
		// Looks the name up on the live result set. It works the same whatever the state is, since
		// the column layout does not change between rows.
		return resultSet.findColumn(columnName);
	}

	/**
	 * @param index (1..)
	 * @return Nombre de la columna.
	 * @throws SQLException
	 *             un error
	 * @see ResultSetMetaData#getColumnName
	 */
	public String getColumnName(int index)
	{
		try {
			// Before the first run() metaData is null, so this fails.
			return metaData.getColumnName(index);
		} catch(Throwable e) { throw rethrow(e); }
	}

	/**
	 * @param index (1..)
	 * @return Tipo de datos de SQL de la columna.
	 * @throws SQLException
	 *             un error
	 * @see ResultSetMetaData#getColumnType
	 */
	public int getColumnType(int index) throws SQLException
	{
		return metaData.getColumnType(index);
	}

	/**
	 * @return Número de columnas del resultado.
	 * @throws SQLException
	 *             un error
	 */
	public int getColumnCount()
	{
		try {
			// Reads the driver metadata again on each call rather than values.length. Both agree
			// after run().
			return metaData.getColumnCount();
		} catch(Throwable e) { throw rethrow(e); }
	}

	/**
	 * @param index (1..)
	 * @return El objeto de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 */
	public Object get(int index)
	{
		try {
			// Reads from the buffered current row, not from the cursor, which may be one row
			// ahead.
			if (!hasNext())
				throw new SQLException("No hay una fila disponible");
			// An index outside 1..column count throws ArrayIndexOutOfBoundsException, rethrown as
			// is.
			return values[index - 1];
		} catch(Throwable e) { throw rethrow(e); }
	}

	/**
	 * @param index (1..)
	 * @return El objeto de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public Object get2(int index) throws SQLException
	{
		// May advance the cursor as a side effect. After this, get() still returns the current
		// row.
		if (!hasNext2())
			throw new SQLException("No hay dos filas disponibles");
		// Reads straight from the cursor, which in state 2 sits on the row after the current one.
		return resultSet.getObject(index);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El objeto de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #get(int)
	 * @see #findColumn
	 */
	public Object get(String columnName)
	{
		try {
			// A name that is not found throws SQLException, passed on unchecked by rethrow.
			return get(resultSet.findColumn(columnName));
		} catch(Throwable e) { throw rethrow(e); }
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El objeto de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #get2(int)
	 * @see #findColumn
	 */
	public Object get2(String columnName) throws SQLException
	{
		return get2(resultSet.findColumn(columnName));
	}

	private String toStringValue(Object object)
	{
		// Uses toString() of whatever the driver returned, so numbers and dates become text rather
		// than failing.
		return object == null ? null : object.toString();
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getString(String)
	 * @see #findColumn
	 */
	public String getString(int index)
	{
		return toStringValue(get(index));
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public String getString2(int index) throws SQLException
	{
		return toStringValue(get2(index));
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getString(int)
	 * @see #findColumn
	 */
	public String getString(String columnName)
	{
		return toStringValue(get(columnName));
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getString2(int)
	 * @see #findColumn
	 */
	public String getString2(String columnName) throws SQLException
	{
		return toStringValue(get2(columnName));
	}

	private boolean toBooleanValue(Object object)
	{
		// A SQL NULL reads as false. A non-Boolean value throws ClassCastException.
		return object == null ? false : (Boolean)object;
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getBoolean(String)
	 * @see #findColumn
	 */
	public boolean getBoolean(int index)
	{
		return toBooleanValue(get(index));
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public boolean getBoolean2(int index) throws SQLException
	{
		return toBooleanValue(get2(index));
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getBoolean(int)
	 * @see #findColumn
	 */
	public boolean getBoolean(String columnName)
	{
		return toBooleanValue(get(columnName));
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getBoolean2(int)
	 * @see #findColumn
	 */
	public boolean getBoolean2(String columnName) throws SQLException
	{
		return toBooleanValue(get2(columnName));
	}

	private int toIntValue(Object object)
	{
		// A SQL NULL reads as 0. Any Number is accepted and narrowed with intValue(), so a Long of
		// 4294967297 (2^32 + 1) reads as 1.
		return object == null ? 0 : ((Number)object).intValue();
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getInt(String)
	 * @see #findColumn
	 */
	public int getInt(int index)
	{
		return toIntValue(get(index));
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public int getInt2(int index) throws SQLException
	{
		return toIntValue(get2(index));
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getInt(int)
	 * @see #findColumn
	 */
	public int getInt(String columnName)
	{
		return toIntValue(get(columnName));
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getInt2(int)
	 * @see #findColumn
	 */
	public int getInt2(String columnName) throws SQLException
	{
		return toIntValue(get2(columnName));
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getInteger(String)
	 * @see #findColumn
	 */
	public Integer getInteger(int index)
	{
		// No conversion is done. The driver must have returned an Integer, or this throws
		// ClassCastException. NULL returns null.
		return (Integer)get(index);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public Integer getInteger2(int index) throws SQLException
	{
		return (Integer)get2(index);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getInteger(int)
	 * @see #findColumn
	 */
	public Integer getInteger(String columnName)
	{
		return (Integer)get(columnName);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getInteger2(int)
	 * @see #findColumn
	 */
	public Integer getInteger2(String columnName) throws SQLException
	{
		return (Integer)get2(columnName);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getBigDecimal(String)
	 * @see #findColumn
	 */
	public BigDecimal getBigDecimal(int index)
	{
		return (BigDecimal)get(index);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public BigDecimal getBigDecimal2(int index) throws SQLException
	{
		return (BigDecimal)get2(index);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getBigDecimal(int)
	 * @see #findColumn
	 */
	public BigDecimal getBigDecimal(String columnName)
	{
		return (BigDecimal)get(columnName);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getBigDecimal2(int)
	 * @see #findColumn
	 */
	public BigDecimal getBigDecimal2(String columnName) throws SQLException
	{
		return (BigDecimal)get2(columnName);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getBytes(String)
	 * @see #findColumn
	 */
	public byte[] getBytes(int index)
	{
		return (byte[])get(index);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public byte[] getBytes2(int index) throws SQLException
	{
		return (byte[])get2(index);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getBytes(int)
	 * @see #findColumn
	 */
	public byte[] getBytes(String columnName)
	{
		return (byte[])get(columnName);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getBytes2(int)
	 * @see #findColumn
	 */
	public byte[] getBytes2(String columnName) throws SQLException
	{
		return (byte[])get2(columnName);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getDate(String)
	 * @see #findColumn
	 */
	public XDate getDate(int index)
	{
		return (XDate)get(index);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public XDate getDate2(int index) throws SQLException
	{
		return (XDate)get2(index);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getDate(int)
	 * @see #findColumn
	 */
	public XDate getDate(String columnName)
	{
		return (XDate)get(columnName);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getDate2(int)
	 * @see #findColumn
	 */
	public XDate getDate2(String columnName) throws SQLException
	{
		return (XDate)get2(columnName);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getTime(String)
	 * @see #findColumn
	 */
	public XTime getTime(int index)
	{
		return (XTime)get(index);
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public XTime getTime2(int index) throws SQLException
	{
		return (XTime)get2(index);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getTime(int)
	 * @see #findColumn
	 */
	public XTime getTime(String columnName)
	{
		return (XTime)get(columnName);
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getTime2(int)
	 * @see #findColumn
	 */
	public XTime getTime2(String columnName) throws SQLException
	{
		return (XTime)get2(columnName);
	}

	private char toCharValue(String value) throws SQLException
	{
		// NULL and an empty string both read as '\0', so the two cannot be told apart.
		if (value == null)
			return '\0';
		int length = value.length();
		
		if (length == 0)
			return '\0';
		if (length == 1)
			return value.charAt(0);
		// Text of two or more characters is rejected rather than truncated.
		throw new SQLException("El objeto no es un carácter");
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o un error
	 * @see #getChar(String)
	 * @see #findColumn
	 */
	public char getChar(int index) throws SQLException
	{
		return toCharValue(getString(index));
	}

	/**
	 * @param index (1..)
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o un error
	 */
	public char getChar2(int index) throws SQLException
	{
		return toCharValue(getString2(index));
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay una fila disponible o no se encuentra la columna
	 * @see #getChar(int)
	 * @see #findColumn
	 */
	public char getChar(String columnName) throws SQLException
	{
		// findColumn throws a checked SQLException here, declared rather than rethrown.
		return getChar(resultSet.findColumn(columnName));
	}

	/**
	 * @param columnName ignorar mayúsculas
	 * @return El valor de la columna.
	 * @throws SQLException
	 *             no hay dos filas disponibles o no se encuentra la columna
	 * @see #getChar2(int)
	 * @see #findColumn
	 */
	public char getChar2(String columnName) throws SQLException
	{
		return getChar2(resultSet.findColumn(columnName));
	}

	/**
	 * Sugiere al controlador el número de filas que debe traer con cada
	 * vuelta al servidor.
	 * 
	 * @param rows el número de las filas a extraer
	 * @throws SQLException un error
	 */
	public void setFetchSize(int rows) throws SQLException
	{
		statement.setFetchSize(rows);
	}

	/**
	 * Cierra {@link #statement}.
	 */
	@Override
	public void close()
	{
		// try-with-resources closes the statement even after the field is cleared. Under JDBC,
		// closing the statement also closes its open result set.
		try (PreparedStatement s = statement) {
			statement = null;
			resultSet = null;
			metaData = null;
			values = null;
			// After close, hasNext() is false. Any other use fails on the null statement or result
			// set.
			state = 0;
		} catch(Throwable e) { throw rethrow(e); }
	}
	// close

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
		Throwable throwable
	) throws T {
		// The unchecked cast lets a checked exception leave methods that do not declare it. The
		// return type only lets callers write "throw rethrow(e)". This method never returns.
		throw (T)throwable;
	}
	// rethrow

}
