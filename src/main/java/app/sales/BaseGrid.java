package app.sales;

/**
 * A grid over the rows of a table (see {@link ColumnSet}).
 */
public class BaseGrid extends ColumnSet
{
	public BaseGrid(int visibleRows, java.sql.Connection connection, String table, String keyNames, int mode, boolean flag)
	{
		super(visibleRows, connection, table, keyNames, mode, flag);
	}

	public BaseGrid(int visibleRows, java.sql.Connection connection, String table, String keyNames, int mode)
	{
		super(visibleRows, connection, table, keyNames, mode, false);
	}
}
