/*
 * Base class for database procedures and script sessions. It holds one Bd4Connection, which can be
 * set only once, and wraps it for statements, transactions, savepoints, sudo switching and
 * progress reporting. Static helpers open new connections from a URI, build INSERT statements and
 * look up tables and columns in the catalog. Subclasses supply the work by overriding run.
 * loadProcedure creates such a subclass from a name resolved by XDriver, and the caller must set
 * its connection before using it.
 */
package data.jdbc;

import app.sales.Bootstrap;
import app.sales.StringHelper;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.concurrent.Future;

import lib.util.ObjectEquality;
import lib.util.SystemUtil;
import lib.util.TextUtils;
import lib.util.XArray;

public abstract class ConnectionBase implements AutoCloseable
{
	/**
	 * Stays null until setConnection or copyFrom runs, so every instance method that uses it fails
	 * before then.
	 */
	private Bd4Connection connection;

	public void copyFrom( ConnectionBase copyFrom ) {
		// Shares the same connection object, not a new one; this instance must not have a
		// connection yet.
		setConnection( copyFrom.connection );
	}

	public void setConnection( Connection connection ) {
		// A second assignment is refused, so a procedure keeps the connection it first got; the
		// cast below also rejects any Connection that is not a Bd4Connection.
		if( this.connection != null ) throw new AssertionError();
		this.connection = (Bd4Connection)connection;
	}
	public final Connection getConnection() {
		return connection;
	}

	public final Connection connect( String user ) throws SQLException {
		String user2 = connection.getSession().getUser();
		return createConnection( connection, user, user2, "" );
	}
	public final Connection connectWithUser( String user, String user2 ) throws SQLException {
		return createConnection( connection, user, user2, "" );
	}
	public final Connection connectWithPassword( String user, String user2, String password ) throws SQLException {
		return createConnection( connection, user, user2, password );
	}
	public static Connection openConnection( String uri, String creator ) throws SQLException {
		return createConnection( null, uri, creator, null );
	}
	public static Connection openConnection( String uri, String user, String password ) throws SQLException {
		return createConnection( null, uri, user, password );
	}
	private static Connection createConnection( Bd4Connection connection, String uri, String creator, String password ) throws SQLException {
		Bootstrap.ensureInitialized();
		String scheme = "jdbc:bd4://";
		if( !uri.startsWith( scheme ) ) {
			uri = scheme + uri;
		}
		return new Bd4Connection( connection, uri, creator, password );
	}

	public final Statement createStatement2() throws SQLException {
		return connection.createStatement();
	}
	public final PreparedStatement prepareStatement2( String query ) throws SQLException {
		return connection.prepareStatement( query );
	}
	public final PreparedStatement prepareInsert( String tableName, String... parameters ) throws SQLException {
		return prepareInsertStatement( connection,tableName, parameters );
	}
	/**
	 * parameters must not be empty, and its first entry is always a column, even if it is INDEX.
	 * Columns before the first INDEX entry get one "?" each, and the entries after it form the
	 * INDEX list. For example, {"A","B","INDEX","K"} gives "INSERT INTO T (A,B) VALUES (?,?) INDEX
	 * (K)". A trailing INDEX with nothing after it throws ArrayIndexOutOfBoundsException.
	 */
	public static PreparedStatement prepareInsertStatement( Connection connection, String tableName, String... parameters ) throws SQLException {
		StringBuilder query = new StringBuilder();
		query.append( "INSERT INTO " );
		query.append( tableName );
		query.append( " (" );
		query.append( parameters[0] );
		int firstIndexParameter = parameters.length;
		for( int i=1; i<parameters.length; i++ ) {
			String p = parameters[i];
			if( "INDEX".equalsIgnoreCase( p ) ) {
				firstIndexParameter = i;
				break;
			}else {
				query.append( "," );
				query.append( p );
			}
		}
		query.append( ") VALUES (?" );
		// Starts at 1 because the first "?" is already written, so the count of placeholders
		// equals firstIndexParameter.
		for( int i=1; i<firstIndexParameter; i++ ) {
			query.append( ",?" );
		}
		for( int i=firstIndexParameter; i<parameters.length; i++ ) {
			String p = parameters[i];
			if( "INDEX".equalsIgnoreCase( p ) ) {
				query.append( ") INDEX (" );
				// Skips past the INDEX keyword so that the entry after it is written as the first
				// index column, without a comma.
				i++;
				query.append( parameters[i] );
			}else {
				query.append( ',' );
				query.append( p );
			}
		}
		query.append( ")" );
		return connection.prepareStatement( query.toString() );
	}

	/**
	 * Like prepareInsert without INDEX, but a row whose primary key is already in the table is
	 * replaced instead of added: "MERGE INTO T (A,B) VALUES (?,?)".
	 */
	public final PreparedStatement prepareInsertOrUpdate( String tableName, String... columns ) throws SQLException {
		StringBuilder query = new StringBuilder( "MERGE INTO " ).append( tableName ).append( " (" );
		query.append( String.join( ",", columns ) ).append( ") VALUES (?" );
		// One placeholder per column, matching the order of columns.
		for( int i=1; i<columns.length; i++ ) query.append( ",?" );
		return connection.prepareStatement( query.append( ")" ).toString() );
	}

	public final void disableAutoCommit() throws SQLException {
		connection.endTransaction( false );
	}
	public final void rollbackTransaction() throws SQLException {
		connection.rollback();
	}
	public final void rollbackTo( Savepoint savepoint ) throws SQLException {
		connection.rollback( savepoint );
	}
	public final void setAutoCommit( boolean autoCommit ) {
		connection.setAutoCommit( autoCommit );
	}
	public final Transaction beginTransaction() {
		return new Transaction( connection );
	}

	public final SQLQuery newQuery( String query ) {
		return new SQLQuery( connection, query );
	}

	public final Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}
	public final void releaseSavepoint( Savepoint savepoint ) throws SQLException {
		connection.releaseSavepoint( savepoint );
	}

	public final void requireDba() throws SQLException {
		// Compares exactly, so only the user named "DBA" in that case passes.
		if( !"DBA".equals( currentUser() ) ) throw new SQLException( "Acceso denegado." );
	}
	public final void clearSudo() throws SQLException {
		connection.clearSudo();
	}
	public final void sudoBegin() throws SQLException {
		connection.sudoBegin();
	}
	public final void sudoBeginIfUser( String user ) throws SQLException {
		// A null user throws NullPointerException; pairing this with sudoEndIfUser and the same
		// argument keeps the begin and end calls balanced.
		if( user.equals( currentUser() ) ) {
			connection.sudoBegin();
		}
	}
	public final void sudoBeginIfUsers( String user1, String user2 ) throws SQLException {
		String currentUser = currentUser();
		if( user1.equals( currentUser ) || user2.equals( currentUser ) ) {
			connection.sudoBegin();
		}
	}
	public final void sudoEnd() throws SQLException {
		connection.sudoEnd();
	}
	public final void sudoEndIfUser( String user ) throws SQLException {
		if( user.equals( currentUser() ) ) {
			connection.sudoEnd();
		}
	}
	public final void sudoEndIfUsers( String user1, String user2 ) throws SQLException {
		String currentUser = currentUser();
		if( user1.equals( currentUser ) || user2.equals( currentUser ) ) {
			connection.sudoEnd();
		}
	}

	public final Future submit( Runnable task ) throws SQLException
	{
		return connection.submit( task );
	}

	/**
	 * Progress of a long procedure: the last text it showed, which the session reads while the
	 * procedure runs.
	 */
	private volatile String progress;

	protected final void showProgress( String text ) {
		progress = text;
	}
	protected final void showProgress( String text, int count ) {
		// For example, text "rows" and count 42 store "rows 42".
		progress = text + " " + count;
	}
	public final String getProgress() {
		return progress;
	}

	/**
	 * Stops a long procedure whose work was cancelled: the engine cancels a procedure by
	 * interrupting the thread that runs it.
	 */
	protected final void checkCancelled() throws SQLException {
		// isInterrupted does not clear the flag, so every later check in the same thread fails as
		// well.
		if( Thread.currentThread().isInterrupted() ) throw new SQLException( "Proceso cancelado." );
	}

	public final String currentUser() {
		return connection.getSession().getUser();
	}
	public final byte[] readBytes( String tableName ) throws SQLException {
		return readBytesFrom( connection, tableName );
	}
	public static byte[] readBytesFrom( Connection connection, String tableName ) throws SQLException {
		return ((Bd4Connection)connection).readBytes( tableName );
	}
	public final void loadFile( File file ) throws SQLException {
		connection.loadFile( file );
	}
	public final void saveFile( File file ) throws SQLException {
		connection.saveFile( file );
	}
	public static String valueToString( Object value ) {
		return TextUtils.toDisplayString( value );
	}
	public static String[] splitList( String text ) {
		return TextUtils.splitCsv( text );
	}
	public static String joinStrings( String[] values ) {
		return TextUtils.joinCsv( values );
	}
	public static boolean valuesEqual( Object a, Object b ) {
		return ObjectEquality.isEqual( a, b );
	}
	public static boolean arraysEqual( Object[] a, Object[] b ) {
		return ObjectEquality.isEqualArrays( a, b );
	}
	public static final int compareStrings( String string1, String string2 ) {
		return StringHelper.compare( string1, string2 );
	}
	public static final BigDecimal normalizeDecimal( BigDecimal decimal ) {
		// For 12.500 this gives 12.5; for 100 it gives 1E+2 with scale -2, which the next line
		// turns back into 100 with scale 0.
		decimal = decimal.stripTrailingZeros();
		if( decimal.scale() < 0 ) decimal = decimal.setScale( 0 );
		return decimal;
	}
	public static SQLException toSqlException( Throwable throwable ) {
		if( throwable instanceof SQLException )  return (SQLException)throwable;
		// The original is kept as the cause, and its stack trace is copied so the new exception
		// points at the original throw site.
		SQLException e = new SQLException( throwable );
		e.setStackTrace( throwable.getStackTrace() );
		return e;
	}
	public boolean hasTable( String tableName ) throws SQLException {
		return tableExists( connection, tableName );
	}
	public static boolean tableExists( Connection connection, String tableName ) throws SQLException {
		Connection c = connection;
		// An embedded connection answers directly; any other connection queries the catalog and
		// finds only tables whose creator is DBA.
		if( c instanceof Bd4Connection && ((Bd4Connection)c).isEmbedded() ) {
			return ((Bd4Connection)c).tableExists( tableName );
		}else {
			// An empty name throws StringIndexOutOfBoundsException here; names starting with '#'
			// are refused because the catalog query cannot find them.
			char charAt0 = tableName.charAt( 0 );
			if( charAt0 == '#' ) throw new SQLException( "Las tablas temporales no se registran en 'SYS.TABLES'." );
			String sql = "SELECT CREATOR FROM SYS.TABLES WHERE CREATOR='DBA' AND NAME=?";
			try( PreparedStatement statement = connection.prepareStatement( sql ) )
			{
				statement.setObject( 1, tableName );
				return statement.executeQuery().next();
			}
		}
	}
	public boolean hasColumn( String tableName, String fieldName ) throws SQLException {
		return columnExists( connection, tableName, fieldName );
	}
	public static boolean columnExists( Connection connection, String tableName, String columnName ) throws SQLException {
		// Always goes through the catalog, even on an embedded connection, and matches only
		// columns of DBA-owned tables.
		String sql = "SELECT CREATOR FROM SYS.COLUMNS WHERE CREATOR='DBA' AND TBNAME=? AND NAME=?";
		try( PreparedStatement statement = connection.prepareStatement( sql ) )
		{
			statement.setObject( 1, tableName );
			statement.setObject( 2, columnName );
			return statement.executeQuery().next();
		}
	}
	public static void closeResource( AutoCloseable obj ) throws SQLException {
		// A null resource is ignored; any failure from close is converted with
		// SystemUtil.toSQLException.
		if( obj != null ) {
			try {
				obj.close();
			}catch( Exception e ) {
				SQLException ex = SystemUtil.toSQLException( e );
				throw ex;
			}
		}
	}

	public void execute( XArray args ) throws SQLException {
		run( args );
	}
	public void run( XArray args ) throws SQLException {
		// Default for procedures that do not override run; execute reaches it through run.
		throw new SQLException( "No implementado" );
	}
	public void executeNoArgs() throws SQLException {
		throw new SQLException( "No implementado" );
	}

	public static ConnectionBase loadProcedure( String procedureName ) throws SQLException {
		// Unknown names come back null and are reported as SQLException rather than failing later.
		Class procedureClass = XDriver.getProcedure( procedureName );
		if( procedureClass == null ) throw new SQLException( "No se ha encontrado el procedimiento: " + procedureName );
		try {
			Object newInstance = SystemUtil.newInstance( procedureClass, new Object[0] );
			return (ConnectionBase)newInstance;
		}catch( AssertionError|Exception e ) {
			SQLException ex = SystemUtil.toSQLException( e );
			throw ex;
		}
	}
	/**
	 * The row that the procedure hands back to its caller besides the rows of a TypedConnection:
	 * a form's procedure hands back the row it wrote, with the columns it adds (none by default).
	 */
	public SQLRow getReturnRow() throws SQLException {
		return null;
	}
	public void closeSession() throws SQLException {
		close();
	}
	@Override
	public void close() throws SQLException {}
}
