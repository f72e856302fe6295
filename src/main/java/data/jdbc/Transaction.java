/*
 * Scopes a transaction for try-with-resources. commit commits, and close always rolls back, so any
 * work not committed before the block ends is undone. Failures from either call are rethrown
 * unchanged, including checked SQLExceptions that neither method declares.
 */
package data.jdbc;

import java.sql.Connection;

public final class Transaction implements AutoCloseable
{
	private final Connection connection;

	public Transaction( Connection connection ) {
		this.connection = connection;
	}

	public void commit()
	{
		try {
			connection.commit();
		} catch (Throwable e) {
			throw rethrow( e );
		}
	}

	@Override
	public void close()
	{
		try {
			connection.rollback();
		} catch (Throwable e) {
			throw rethrow( e );
		}
	}

	// Rethrows the original exception unchanged, checked or not
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable cause ) throws T
	{
		throw (T)cause;
	}
}
