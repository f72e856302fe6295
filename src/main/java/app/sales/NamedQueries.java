package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * A procedure that runs one of a fixed set of queries, chosen by name: the first argument is the
 * name, the others are the query's parameters in order, and the rows of the query are handed back
 * with its own columns. When the session user is the given user, the query runs with the
 * privileges of DBA, so that user reads through these queries only.
 */
public abstract class NamedQueries extends TypedConnection
{
	private final String user;
	private PreparedStatement statement;
	private ResultSet resultSet;
	private SQLRow row;

	protected NamedQueries(String user)
	{
		this.user = user;
	}

	/** @return the SQL of the named query, or null when there is none by that name. */
	public abstract String query(String name);

	@Override
	public void run(XArray args) throws SQLException
	{
		close();
		String name = (String)args.get(0);
		String sql = query(name);
		if (sql == null)
			throw new SQLException("No se ha definido la consulta: " + name);
		sudoBeginIfUser(user);
		try {
			statement = prepareStatement2(sql);
			for (int i = 1; i < args.size(); i++)
				statement.setObject(i, args.get(i));
			resultSet = statement.executeQuery();
		} finally {
			sudoEndIfUser(user);
		}
		ResultSetMetaData metaData = resultSet.getMetaData();
		SQLRowType type = new SQLRowType();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
			type.add(metaData.getColumnName(i), metaData.getColumnType(i));
		row = newRowOf(type);
	}

	@Override
	public SQLRow nextRow() throws SQLException
	{
		if (resultSet == null || !resultSet.next())
			return null;
		for (int i = 1; i <= row.getType().getColumnCount(); i++)
			row.set(i, resultSet.getObject(i));
		return row;
	}

	@Override
	public void close() throws SQLException
	{
		closeResource(statement);
		statement = null;
		resultSet = null;
	}
}
