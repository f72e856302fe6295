package data.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A procedure that works on the session's connection as a whole: it makes statements, commits
 * what it did and shows how far it got (the purges).
 */
public abstract class Session extends ConnectionBase
{
	public final Statement createStatement() throws SQLException {
		return createStatement2();
	}
	public final void commit() throws SQLException {
		getConnection().commit();
	}
	public final void showStatus( String text ) {
		showProgress( text );
	}
	public final void reportProgress( String text, int count ) {
		showProgress( text, count );
	}
	/** Progress of a purge: the rows deleted of those found so far. */
	public final void showPurgeProgress( String text, int deleted, int found ) {
		showProgress( text + " " + deleted + "/" + found );
	}
	/** Works on the connection of another procedure, inside its transaction. */
	public final void attach( ConnectionBase other ) {
		copyFrom( other );
	}
	public final void attachTo( ConnectionBase other ) {
		copyFrom( other );
	}
	/** Deletes a document of a table by its key: year, series and number. */
	public final java.sql.PreparedStatement prepareDeleteByKey( String table ) throws SQLException {
		return prepareStatement2( "DELETE FROM " + table + " WHERE ANYO=? AND SERIE=? AND NUMERO=?" );
	}
	/**
	 * Writes what the procedure keeps pending. Each statement is executed as it is reached, so
	 * nothing waits: what was done goes with the next commit.
	 */
	public void flushPending() throws SQLException {
	}
	/**
	 * Ends a procedure that locked the tables: commits its work, which also releases the locks,
	 * and writes the database to disk.
	 */
	public static void finishTask( Session s ) throws SQLException {
		try( Statement q = s.createStatement() ) {
			s.commit();
			q.executeUpdate( "CHECKPOINT" );
		}
		s.showStatus( "Proceso finalizado." );
	}
}
