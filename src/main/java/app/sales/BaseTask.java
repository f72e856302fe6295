package app.sales;

import java.sql.SQLException;

/**
 * A background task whose work is a call of a stored procedure (callInvoiceProcedure).
 */
public abstract class BaseTask extends BackgroundTask
{
	protected BaseTask(Object owner)
	{
		super(owner);
	}

	public abstract void callInvoiceProcedure() throws SQLException;

	@Override
	public void execute() throws SQLException
	{
		callInvoiceProcedure();
	}
}
