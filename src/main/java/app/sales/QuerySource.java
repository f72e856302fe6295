package app.sales;

import data.jdbc.SQLQuery;

import java.sql.SQLException;

/**
 * Makes and runs a query, handing it back positioned on its first row.
 */
interface QuerySource
{
	SQLQuery run() throws SQLException;
}
