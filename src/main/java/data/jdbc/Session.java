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
