package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

/**
 * Moves through the rows of a browse grid by key, so the grid reads a page at a time: the rows of
 * the tables, in the order of the key fields (a field may say DESC), limited by the where clause,
 * the values of the leading key fields (the filter values, or the row's own), and the anchor
 * (first) and end (last) keys, which bound the key fields after them. A seek places the cursor on
 * the row right after or right before a given row; next and previous then go on in that direction.
 */
class QueryCursor
{
	private final Connection connection;
	private String tables;
	private String columns;
	private String[] keys;
	private int keyStart;
	private boolean[] descending;
	private String where;
	private XArray filters;
	private XArray anchorKey;
	private XArray endKey;
	private int pageSize;
	private PreparedStatement statement;
	private ResultSet resultSet;
	private boolean forward;

	QueryCursor(Connection connection)
	{
		this.connection = connection;
	}

	void open(String tables, FieldMap row, int keyStart, String fieldList, String where,
		String orderBy, XArray filters, XArray anchorKey, XArray endKey)
	{
		close();
		this.tables = tables;
		this.columns = String.join(",", row.getFieldList());
		String[] tokens = (orderBy != null ? orderBy : fieldList).split(",");
		keys = new String[tokens.length];
		descending = new boolean[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i].trim();
			int sp = token.indexOf(' ');
			keys[i] = sp > 0 ? token.substring(0, sp) : token;
			descending[i] = sp > 0 && token.substring(sp + 1).trim().equalsIgnoreCase("DESC");
		}
		this.where = where;
		// The filter values fix the first key fields, or without them the row's own values of those
		// fields, up to a null; only keyStart of them are used.
		this.keyStart = keyStart;
		this.filters = new XArray();
		if (filters != null && !filters.isEmpty())
			for (int i = 0; i < Math.min(keyStart, filters.size()); i++)
				this.filters.add(filters.get(i));
		else
			for (int i = 0; i < keyStart && row.get(keys[i]) != null; i++)
				this.filters.add(row.get(keys[i]));
		this.anchorKey = anchorKey;
		this.endKey = endKey;
	}

	boolean isOpen()
	{
		return keys != null;
	}

	void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	void beforeFirst()
	{
		query(true, null);
	}

	void afterLast()
	{
		query(false, null);
	}

	/** Places the cursor on the first row after the given one; false when there is none. */
	boolean seekAfter(FieldMap row)
	{
		query(true, keyOf(row));
		return advance();
	}

	/** Places the cursor on the last row before the given one; false when there is none. */
	boolean seekBefore(FieldMap row)
	{
		query(false, keyOf(row));
		return advance();
	}

	boolean next()
	{
		if (!forward)
			throw new IllegalStateException("El cursor recorre las filas hacia atrás.");
		return advance();
	}

	boolean previous()
	{
		if (forward)
			throw new IllegalStateException("El cursor recorre las filas hacia delante.");
		return advance();
	}

	void read(FieldMap row)
	{
		try {
			row.load(resultSet);
		} catch (Throwable e) { throw rethrow(e); }
	}

	void close()
	{
		try (PreparedStatement s = statement) {
			statement = null;
			resultSet = null;
		} catch (Throwable e) { throw rethrow(e); }
	}

	private boolean advance()
	{
		try {
			return resultSet.next();
		} catch (Throwable e) { throw rethrow(e); }
	}

	/** Lets a JDBC failure through unchanged, as SQLQuery does, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
	{
		throw (T)e;
	}

	private List<Object> keyOf(FieldMap row)
	{
		List<Object> values = new ArrayList<>();
		for (String key : keys)
			values.add(row.get(key));
		return values;
	}

	/**
	 * Runs the query in one direction; with a key, only the rows strictly past it in that
	 * direction.
	 */
	private void query(boolean forward, List<Object> after)
	{
		close();
		this.forward = forward;
		StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(tables);
		List<Object> params = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		if (where != null)
			conditions.add("(" + where + ")");
		for (int i = 0; i < filters.size(); i++) {
			conditions.add(keys[i] + "=?");
			params.add(filters.get(i));
		}
		if (anchorKey != null)
			conditions.add(keyCondition(anchorKey, keyStart, true, true, params));
		if (endKey != null)
			conditions.add(keyCondition(endKey, keyStart, false, true, params));
		if (after != null)
			conditions.add(keyCondition(after, 0, forward, false, params));
		if (!conditions.isEmpty())
			sql.append(" WHERE ").append(String.join(" AND ", conditions));
		sql.append(" ORDER BY ");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0)
				sql.append(',');
			sql.append(keys[i]);
			if (descending[i] == forward)
				sql.append(" DESC");
		}
		try {
			statement = connection.prepareStatement(sql.toString());
			if (pageSize > 0)
				statement.setFetchSize(pageSize);
			for (int i = 0; i < params.size(); i++)
				statement.setObject(i + 1, params.get(i));
			resultSet = statement.executeQuery();
		} catch (Throwable e) { throw rethrow(e); }
	}

	/**
	 * The key fields from offset on past or (with orEqual) at the given values in key order: upwards
	 * for greater, downwards otherwise. The key may be shorter than those key fields.
	 */
	private String keyCondition(List<Object> values, int offset, boolean greater, boolean orEqual,
		List<Object> params)
	{
		int n = Math.min(values.size(), keys.length - offset);
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(" OR ");
			sb.append('(');
			for (int j = 0; j < i; j++) {
				sb.append(keys[offset + j]).append("=? AND ");
				params.add(values.get(j));
			}
			boolean up = greater != descending[offset + i];
			sb.append(keys[offset + i]).append(up ? ">" : "<");
			if (orEqual && i == n - 1)
				sb.append('=');
			sb.append("?)");
			params.add(values.get(i));
		}
		return sb.append(')').toString();
	}
}
