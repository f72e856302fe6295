package app.sales;

import data.jdbc.ConnectionBase;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * A procedure that hands its work to another procedure, made by createRowSource, which runs on
 * the same connection and is closed afterwards.
 */
public abstract class RowSourceProvider extends ConnectionBase
{
	protected abstract ConnectionBase createRowSource();

	@Override
	public void run(XArray args) throws SQLException
	{
		try (ConnectionBase source = createRowSource()) {
			source.copyFrom(this);
			source.execute(args);
		}
	}
}
