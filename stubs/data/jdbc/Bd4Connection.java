package data.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import org.h2.api.ErrorCode;
import org.h2.tools.SimpleResultSet;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Stands in for a connection to the BD4 engine, which can't be had. Each BD4 database
 * ("jdbc:bd4://host/name"; the host always means this machine) is an embedded H2 file database
 * named after it in the folder that XDriver names. The BD4 SQL forms are translated by Bd4Sql;
 * CALL runs the procedure classes bound in XDriver, and so do the procedures that a FROM list
 * names (tableCalls); SYS.USERS, the transaction log SYS.WALLOG (Bd4Log) and the views SYS.TABLES, SYS.COLUMNS,
 * SYS.FOREIGNKEYS (TREESEQ is the key's name) and SYS.COLSTREES live in the schema SYS of each database; values come back as BD4 gives them (XDate, XTime, Integer,
 * BigDecimal, Boolean, String, byte[]).
 */
public class Bd4Connection implements Connection
{
	private static final String SCHEME = "jdbc:bd4://";
	private static final java.util.regex.Pattern DMY = java.util.regex.Pattern.compile( "(\\d\\d)-(\\d\\d)-(\\d{4})" );
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool( r -> {
		Thread t = new Thread( r, "bd4-submit" );
		t.setDaemon( true );
		return t;
	} );
	private static final String[] SYSTEM = {
		"CREATE SCHEMA IF NOT EXISTS SYS",
		"CREATE TABLE IF NOT EXISTS SYS.USERS (LOGIN CHARACTER VARYING(30) NOT NULL PRIMARY KEY,"
			+ "NAME CHARACTER VARYING DEFAULT '' NOT NULL,USERGROUP CHARACTER VARYING DEFAULT '' NOT NULL,"
			+ "PASSWORD CHARACTER VARYING DEFAULT '' NOT NULL,MAXCONN INTEGER,READONLY BOOLEAN DEFAULT FALSE NOT NULL)",
		"INSERT INTO SYS.USERS (LOGIN) SELECT 'DBA' WHERE NOT EXISTS (SELECT 1 FROM SYS.USERS WHERE LOGIN='DBA')",
		"CREATE VIEW IF NOT EXISTS SYS.TABLES AS SELECT 'DBA' CREATOR,TABLE_NAME NAME FROM INFORMATION_SCHEMA.TABLES"
			+ " WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_TYPE='BASE TABLE'",
		"CREATE VIEW IF NOT EXISTS SYS.COLUMNS AS SELECT 'DBA' CREATOR,TABLE_NAME TBNAME,COLUMN_NAME NAME,"
			+ "ORDINAL_POSITION COLNO FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_NAME NOT LIKE '#%'",
		"CREATE VIEW IF NOT EXISTS SYS.FOREIGNKEYS AS SELECT 'DBA' CREATOR,T.TABLE_NAME TBNAME,R.CONSTRAINT_NAME TREESEQ,"
			+ "CASE R.DELETE_RULE WHEN 'CASCADE' THEN 'C' WHEN 'SET NULL' THEN 'N' WHEN 'SET DEFAULT' THEN 'D' ELSE 'R' END ONDELETE,"
			+ "U.TABLE_NAME REFTBNAME FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS T"
			+ " ON T.CONSTRAINT_SCHEMA=R.CONSTRAINT_SCHEMA AND T.CONSTRAINT_NAME=R.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS U"
			+ " ON U.CONSTRAINT_SCHEMA=R.UNIQUE_CONSTRAINT_SCHEMA AND U.CONSTRAINT_NAME=R.UNIQUE_CONSTRAINT_NAME WHERE R.CONSTRAINT_SCHEMA='PUBLIC'",
		"CREATE VIEW IF NOT EXISTS SYS.COLSTREES AS SELECT 'DBA' CREATOR,TABLE_NAME TBNAME,CONSTRAINT_NAME TREESEQ,"
			+ "ORDINAL_POSITION COLSEQ,COLUMN_NAME COLNAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE CONSTRAINT_SCHEMA='PUBLIC'",
		"CREATE TABLE IF NOT EXISTS SYS.WALLOG (ACCESO INTEGER,FECHA DATE,HORA TIME,TABLA CHARACTER VARYING,TIPO CHARACTER VARYING,"
			+ "USUARIO CHARACTER VARYING,HOST CHARACTER VARYING,COLUMNA CHARACTER VARYING,VALOR CHARACTER VARYING,NUEVO CHARACTER VARYING)",
		"CREATE SEQUENCE IF NOT EXISTS SYS.WALSEQ AS INTEGER",
	};

	/** The session of a connection: the user it was opened for. */
	public static final class Session
	{
		private final String user;

		Session( String user ) {
			this.user = user;
		}
		public String getUser() {
			return user;
		}
	}

	private final Connection h2;
	private final String url;
	private final String database;
	private final Session session;
	private final boolean child;
	private int sudo;
	private int procedures;
	private boolean locked;
	/** The user's read-only flag (SYS.USERS READONLY, which USER_ADMIN sets): he writes none of the database's tables. */
	private final boolean readOnly;
	private final Map<String,Set<String>> columns = new HashMap<>();
	/** The database files whose tables all carry the transaction log's trigger, as far as this program knows. */
	private static final Set<String> LOGGED = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private final String logName;

	/**
	 * Without a parent, opens the database of the URI for the user, whose password must match the
	 * one in SYS.USERS; a database that doesn't exist is refused, but for the creator's open
	 * (ConnectionBase.openConnection(uri, creator): a null password), which makes it. With a parent,
	 * the connection made from a session (ConnectionBase.connect): the URI holds the new user, the
	 * database is the parent's, and an empty password is trusted.
	 */
	public Bd4Connection( Bd4Connection parent, String uri, String user, String password ) throws SQLException {
		String rest = uri.startsWith( SCHEME ) ? uri.substring( SCHEME.length() ) : uri;
		child = parent != null;
		if( child ) {
			database = parent.database;
			url = parent.url;
			user = rest;
		}else {
			// BD4's database names don't depend on case: one file, in lower case
			database = rest.substring( rest.lastIndexOf( '/' )+1 ).toLowerCase( java.util.Locale.ROOT );
			url = SCHEME + rest;
		}
		if( database.isEmpty() ) throw new SQLException( "Falta el nombre de la base de datos: " + uri );
		session = new Session( user );
		logName = new File( XDriver.dataFolder(), database ).getAbsolutePath();
		boolean made = !new File( XDriver.dataFolder(), database + ".mv.db" ).exists();
		h2 = open( database, !child && password != null );
		// SYS is made once (its last object: the log's sequence), so that an open waits for no
		// other session's transaction (a LOCK's, a CALL's) that holds the database's definitions
		try( Statement s = h2.createStatement() ) {
			if( !s.executeQuery( "SELECT 1 FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA='SYS' AND SEQUENCE_NAME='WALSEQ'" ).next() )
				for( String sql : SYSTEM ) s.execute( sql );
		}
		if( made ) copyUsers();
		try( PreparedStatement ps = h2.prepareStatement( "SELECT PASSWORD,READONLY FROM SYS.USERS WHERE LOGIN=?" ) ) {
			ps.setString( 1, user );
			ResultSet rs = ps.executeQuery();
			String stored = rs.next() ? rs.getString( 1 ) : null;
			readOnly = stored != null && rs.getBoolean( 2 );
			boolean trusted = child && (password == null || password.isEmpty());
			if( stored == null || (!trusted && !stored.isEmpty() && !stored.equals( hash( password ) )) ) {
				h2.close();
				throw new SQLException( "Usuario o contraseña incorrectos: " + user );
			}
		}
		try( Statement s = h2.createStatement() ) {
			// the user and host that the transaction log (Bd4Log) writes
			s.execute( "SET @BD4USER=" + literal( user ) );
			s.execute( "SET @BD4HOST=" + literal( java.net.InetAddress.getLoopbackAddress().getHostName() ) );
		}
		if( !LOGGED.contains( logName ) ) logTables();
	}

	private static Connection open( String database, boolean mustExist ) throws SQLException {
		File folder = XDriver.dataFolder();
		if( mustExist && !new File( folder, database + ".mv.db" ).exists() ) throw new SQLException( "No existe la base de datos: " + database );
		folder.mkdirs();
		return DriverManager.getConnection( "jdbc:h2:file:" + new File( folder, database ).getAbsolutePath()
			+ (mustExist ? ";IFEXISTS=TRUE" : ""), "sa", "" );
	}

	/**
	 * BD4's users are the server's, and the folder stands for the server: a new database takes the
	 * users of another database of the folder (one that can be opened; its DBA stays the new one's,
	 * so that the creator's open of a new company year goes on), and USER_ADMIN's changes go to
	 * every database (onOtherDatabases).
	 */
	private void copyUsers() throws SQLException {
		for( String other : otherDatabases() ) {
			try( Connection c = open( other, true ); Statement s = c.createStatement();
					ResultSet rs = s.executeQuery( "SELECT LOGIN,NAME,USERGROUP,PASSWORD,MAXCONN,READONLY FROM SYS.USERS WHERE LOGIN<>'DBA'" );
					PreparedStatement ps = h2.prepareStatement( "MERGE INTO SYS.USERS (LOGIN,NAME,USERGROUP,PASSWORD,MAXCONN,READONLY) KEY (LOGIN) VALUES (?,?,?,?,?,?)" ) ) {
				while( rs.next() ) {
					for( int i=1; i<=6; i++ ) ps.setObject( i, rs.getObject( i ) );
					ps.executeUpdate();
				}
				return;
			}catch( SQLException e ) {
				// in use by another program, or no BD4 database: the next one
			}
		}
	}
	/** Runs a change of SYS.USERS on the other databases of the folder. */
	void onOtherDatabases( String sql, Object... values ) throws SQLException {
		for( String other : otherDatabases() ) {
			try( Connection c = open( other, true ); PreparedStatement ps = c.prepareStatement( sql ) ) {
				for( int i=0; i<values.length; i++ ) ps.setObject( i+1, values[i] );
				ps.executeUpdate();
			}
		}
	}
	private List<String> otherDatabases() {
		List<String> names = new ArrayList<>();
		String[] files = XDriver.dataFolder().list( ( d, n ) -> n.endsWith( ".mv.db" ) );
		for( String f : files == null ? new String[0] : files ) {
			String name = f.substring( 0, f.length() - ".mv.db".length() );
			if( !name.equals( database ) ) names.add( name );
		}
		java.util.Collections.sort( names );
		return names;
	}

	/** Puts the transaction log's trigger (Bd4Log) on each table that has none. */
	private void logTables() throws SQLException {
		List<String> tables = new ArrayList<>();
		try( Statement s = h2.createStatement() ) {
			ResultSet rs = s.executeQuery( "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES T WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_TYPE='BASE TABLE'"
				+ " AND NOT EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.TRIGGERS R WHERE R.EVENT_OBJECT_SCHEMA='PUBLIC' AND R.EVENT_OBJECT_TABLE=T.TABLE_NAME)" );
			while( rs.next() ) tables.add( rs.getString( 1 ) );
			for( String t : tables )
				s.execute( "CREATE TRIGGER \"BD4LOG_" + t + "\" AFTER INSERT,UPDATE,DELETE ON \"" + t + "\" FOR EACH ROW CALL 'data.jdbc.Bd4Log'" );
		}
		LOGGED.add( logName );
	}

	/** How BD4 keeps a password in SYS.USERS: SHA-256 in hex; an empty password stays empty. */
	static String hash( String password ) {
		if( password == null || password.isEmpty() ) return "";
		try {
			StringBuilder b = new StringBuilder();
			for( byte x : MessageDigest.getInstance( "SHA-256" ).digest( password.getBytes( StandardCharsets.UTF_8 ) ) )
				b.append( String.format( "%02x", x ) );
			return b.toString();
		}catch( Exception e ) {
			throw new IllegalStateException( e );
		}
	}

	// ---- the BD4 calls

	public Session getSession() {
		return session;
	}
	/** DBA, or any user inside sudoBegin/sudoEnd. */
	boolean isDba() {
		return "DBA".equals( session.getUser() ) || sudo > 0;
	}
	public void sudoBegin() {
		sudo++;
	}
	public void sudoEnd() throws SQLException {
		if( sudo == 0 ) throw new SQLException( "sudoEnd sin sudoBegin" );
		sudo--;
	}
	public void clearSudo() {
		sudo = 0;
	}
	/** True inside a procedure run by CALL and for the connections that a procedure opens. */
	public boolean isEmbedded() {
		return child || procedures > 0;
	}
	public boolean tableExists( String tableName ) throws SQLException {
		try( PreparedStatement ps = h2.prepareStatement(
				"SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_NAME=?" ) ) {
			ps.setString( 1, tableName.toUpperCase() );
			return ps.executeQuery().next();
		}
	}
	/** Commits the transaction, or rolls it back. */
	public void endTransaction( boolean rollback ) throws SQLException {
		if( rollback ) h2.rollback();
		else h2.commit();
		endLock();
	}
	/**
	 * A LOCK holds its tables until the transaction ends: on a connection that commits each
	 * statement, it opens a transaction, which a commit or rollback ends (SiiSubmitter's batch), or
	 * else the connection's close, which commits it (StockImporter's rows); inside a transaction (a
	 * CALL's too) it adds nothing.
	 */
	private void lock() throws SQLException {
		if( !h2.getAutoCommit() ) return;
		h2.setAutoCommit( false );
		locked = true;
	}
	private void endLock() throws SQLException {
		if( !locked ) return;
		locked = false;
		h2.setAutoCommit( true );
	}
	public Future submit( Runnable task ) {
		return EXECUTOR.submit( task );
	}
	/** Writes the whole database (tables, rows, users) to the file. */
	public void saveFile( File file ) throws SQLException {
		try( Statement s = h2.createStatement() ) {
			s.execute( "SCRIPT TO " + literal( file.getAbsolutePath() ) );
		}
	}
	/** Replaces the whole database by the one that saveFile wrote to the file; another file leaves it as it was. */
	public void loadFile( File file ) throws SQLException {
		if( !isDba() ) throw new SQLException( "Acceso denegado." );
		// saveFile's script begins with this comment
		try( java.io.InputStream in = new java.io.FileInputStream( file ) ) {
			if( !new String( in.readNBytes( 6 ), StandardCharsets.UTF_8 ).equals( "-- H2 " ) )
				throw new SQLException( "El fichero no es una copia de seguridad: " + file );
		}catch( java.io.IOException e ) {
			throw new SQLException( e.toString(), e );
		}
		try( Statement s = h2.createStatement() ) {
			s.execute( "DROP ALL OBJECTS" );
			s.execute( "RUNSCRIPT FROM " + literal( file.getAbsolutePath() ) );
		}
		LOGGED.remove( logName );
		columns.clear();
	}
	/** The table (the whole database when null) as the script that loadFile reads. */
	public byte[] readBytes( String tableName ) throws SQLException {
		StringBuilder b = new StringBuilder();
		try( Statement s = h2.createStatement();
				ResultSet rs = s.executeQuery( tableName == null ? "SCRIPT" : "SCRIPT TABLE " + tableName ) ) {
			while( rs.next() ) b.append( rs.getString( 1 ) ).append( '\n' );
		}
		return b.toString().getBytes( StandardCharsets.UTF_8 );
	}
	private static String literal( String s ) {
		return "'" + s.replace( "'", "''" ) + "'";
	}

	// ---- statements

	private interface Preparer { PreparedStatement prepare( String sql ) throws SQLException; }
	private interface Action {
		ResultSet run( Map<Integer,Object> parameters ) throws SQLException;
		default void close() throws SQLException {}
	}

	private Set<String> columnsOf( String table ) {
		return columns.computeIfAbsent( table, t -> columnsOf( t, "%" ) );
	}
	private Set<String> textColumnsOf( String table ) {
		return columnsOf( table, "CHARACTER%" );
	}
	/** The columns of a table whose H2 type is like type. */
	private Set<String> columnsOf( String table, String type ) {
		Set<String> names = new HashSet<>();
		try( PreparedStatement ps = h2.prepareStatement(
				"SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_NAME=? AND DATA_TYPE LIKE ?" ) ) {
			ps.setString( 1, table );
			ps.setString( 2, type );
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) names.add( rs.getString( 1 ) );
		}catch( SQLException e ) {
			throw new IllegalStateException( e );
		}
		return names;
	}
	private List<String> translate( String sql ) {
		String first = Bd4Sql.firstWord( sql );
		// the tables that the statements before made get the log's trigger before a write
		if( !LOGGED.contains( logName ) && (first.equals( "INSERT" ) || first.equals( "UPDATE" ) || first.equals( "DELETE" )) ) try {
			logTables();
		}catch( SQLException e ) {
			throw new IllegalStateException( e );
		}
		if( first.equals( "CREATE" ) || first.equals( "ALTER" ) || first.equals( "DROP" ) ) columns.clear();
		if( first.equals( "CREATE" ) ) LOGGED.remove( logName );
		return Bd4Sql.translate( sql, this::columnsOf, this::textColumnsOf );
	}
	/** The statements that H2 can't prepare: CALL, DROP DATABASE, and BD4 forms giving 0 or 2+ statements. */
	private Action special( String sql ) {
		List<String> t = Bd4Sql.tokenize( sql );
		t.removeIf( String::isBlank );
		String first = t.isEmpty() ? "" : t.get( 0 ).toUpperCase();
		if( first.equals( "CALL" ) ) {
			// One procedure instance serves every execution of a prepared CALL, as in BD4: a
			// procedure may keep what a first call gave it for the calls that follow.
			ConnectionBase[] kept = new ConnectionBase[1];
			return new Action() {
				public ResultSet run( Map<Integer,Object> parameters ) throws SQLException {
					return call( t, parameters, kept );
				}
				public void close() throws SQLException {
					if( kept[0] != null ) kept[0].close();
					kept[0] = null;
				}
			};
		}
		if( first.equals( "LOCK" ) ) return parameters -> {
			lock();
			return null;
		};
		if( first.equals( "DROP" ) && t.size() == 3 && t.get( 1 ).equalsIgnoreCase( "DATABASE" ) ) return parameters -> {
			if( !isDba() ) throw new SQLException( "Acceso denegado." );
			try( Connection c = open( t.get( 2 ).toLowerCase( java.util.Locale.ROOT ), true ); Statement s = c.createStatement() ) {
				s.execute( "DROP ALL OBJECTS DELETE FILES" );
			}
			return null;
		};
		if( Bd4Sql.tableCall( sql, n -> XDriver.getProcedure( n ) != null, "", this::columnsOf ) != null ) {
			List<String> temps = new ArrayList<>();
			PreparedStatement[] last = new PreparedStatement[1];
			return parameters -> {
				if( last[0] != null ) last[0].close();
				return tableCalls( sql, parameters, temps, last );
			};
		}
		List<String> list = translate( sql );
		if( list.size() == 1 ) return null;
		return parameters -> {
			try( Statement s = h2.createStatement() ) {
				for( String q : list ) s.execute( q );
			}
			return null;
		};
	}

	/**
	 * Runs a SELECT whose FROM list holds procedures or EXISTS('...',...) (see Bd4Sql.tableCall):
	 * each one is run once for each set of argument values that the tables before it give, and
	 * its rows go with those values into a temporary table of the statement (temps keeps their
	 * names), which the statement then joins on the values.
	 */
	private ResultSet tableCalls( String sql, Map<Integer,Object> parameters, List<String> temps, PreparedStatement[] last ) throws SQLException {
		List<Object> values = new ArrayList<>();
		for( int i=1; i<=parameters.size(); i++ ) values.add( parameters.get( i ) );
		for( int n=0; ; n++ ) {
			if( n == temps.size() ) temps.add( "#BD4F" + (++tempTables) );
			String temp = temps.get( n );
			Bd4Sql.TableCall c = Bd4Sql.tableCall( sql, name -> XDriver.getProcedure( name ) != null, temp, this::columnsOf );
			if( c == null ) break;
			// The argument values: ? from the parameters, the others from the tables before the call
			List<Integer> read = new ArrayList<>();
			StringBuilder q = new StringBuilder();
			for( int i=0; i<c.args.size(); i++ ) {
				if( c.params.get( i ) > 0 ) continue;
				q.append( q.length() == 0 ? "SELECT DISTINCT " : "," ).append( c.args.get( i ) );
				read.add( i );
			}
			if( q.length() == 0 ) q.append( "SELECT DISTINCT 1" );
			if( !c.from.isEmpty() ) q.append( " FROM " ).append( c.from );
			List<Object[]> rows = new ArrayList<>();
			SQLRowType type = null;
			List<Integer> types = new ArrayList<>();
			// QUERY('C TYPE','SELECT ...',args): one column C, the first value that the query finds
			boolean query = c.name.equals( "QUERY" );
			ConnectionBase procedure = c.name.equals( "EXISTS" ) || query ? null : ConnectionBase.loadProcedure( c.name );
			procedures++;
			try( PreparedStatement ps = prepareStatement( q.toString() ) ) {
				if( procedure != null ) procedure.setConnection( this );
				ResultSet rs = ps.executeQuery();
				for( int k=1; k<=read.size(); k++ ) types.add( rs.getMetaData().getColumnType( k ) );
				while( rs.next() ) {
					XArray args = new XArray();
					Object[] key = new Object[read.size()];
					for( int i=0; i<c.args.size(); i++ ) {
						int k = read.indexOf( i );
						args.add( k < 0 ? values.get( c.params.get( i )-1 ) : (key[k] = rs.getObject( k+1 )) );
					}
					if( procedure == null ) {
						try( PreparedStatement e = prepareStatement( (String)args.get( query ? 1 : 0 ) ) ) {
							for( int i=query ? 2 : 1; i<args.size(); i++ ) e.setObject( query ? i-1 : i, args.get( i ) );
							ResultSet found = e.executeQuery();
							rows.add( row( key, query ? (found.next() ? found.getObject( 1 ) : null) : found.next() ) );
						}
						continue;
					}
					procedure.execute( args );
					if( !(procedure instanceof TypedConnection) ) continue;
					type = ((TypedConnection)procedure).getRowType();
					for( SQLRow r; (r = ((TypedConnection)procedure).nextRow()) != null; ) {
						Object[] v = new Object[type.getColumnCount()];
						for( int i=0; i<v.length; i++ ) v[i] = r.get( i+1 );
						rows.add( row( key, v ) );
					}
				}
				if( procedure instanceof TypedConnection && type == null ) type = ((TypedConnection)procedure).getRowType();
			}finally {
				procedures--;
				if( procedure != null ) procedure.close();
			}
			List<String> names = new ArrayList<>();
			List<Integer> kinds = new ArrayList<>();
			for( int i=0; i<read.size(); i++ ) {
				names.add( "BD4ARG" + (read.get( i )+1) );
				kinds.add( types.get( i ) );
			}
			if( query ) {
				String[] column = c.args.get( 0 ).replace( "'", "" ).trim().split( "[\\s(]+" );
				names.add( column[0].toUpperCase() );
				kinds.add( java.sql.JDBCType.valueOf( column[1].toUpperCase() ).getVendorTypeNumber() );
			}else if( procedure == null ) {
				names.add( "EXISTS" );
				kinds.add( Types.BIT );
			}else if( type != null ) {
				for( int i=1; i<=type.getColumnCount(); i++ ) {
					names.add( type.getName( i ).toUpperCase() );
					kinds.add( type.getType( i ) );
				}
			}else return new SimpleResultSet();
			// A bare alias is the first column of the call's rows
			int first = read.size();
			if( !names.contains( c.alias.toUpperCase() ) ) {
				names.add( c.alias.toUpperCase() );
				kinds.add( kinds.get( first ) );
				for( int i=0; i<rows.size(); i++ ) rows.set( i, row( rows.get( i ), rows.get( i )[first] ) );
			}
			StringBuilder create = new StringBuilder( "CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS \"" + temp + "\" (" );
			for( int i=0; i<names.size(); i++ ) create.append( i > 0 ? "," : "" ).append( '"' ).append( names.get( i ) ).append( "\" " ).append( h2Type( kinds.get( i ) ) );
			try( Statement s = h2.createStatement() ) {
				s.execute( create.append( ") TRANSACTIONAL" ).toString() );
				s.execute( "DELETE FROM \"" + temp + "\"" );
			}
			columns.remove( temp );
			try( PreparedStatement ins = h2.prepareStatement( "INSERT INTO \"" + temp + "\" VALUES (" + "?,".repeat( names.size()-1 ) + "?)" ) ) {
				for( Object[] r : rows ) {
					for( int i=0; i<r.length; i++ ) ins.setObject( i+1, toH2( r[i] ) );
					ins.executeUpdate();
				}
			}
			for( int i=c.params.size()-1; i>=0; i-- ) if( c.params.get( i ) > 0 ) values.remove( c.params.get( i )-1 );
			sql = c.sql;
		}
		PreparedStatement ps = last[0] = prepareStatement( sql );
		for( int i=0; i<values.size(); i++ ) ps.setObject( i+1, values.get( i ) );
		return ps.executeQuery();
	}
	private int tempTables;
	/** The prepared INSERTs that number their row, with the T.C of that number. */
	private final Map<Object,String> numbered = java.util.Collections.synchronizedMap( new java.util.WeakHashMap<>() );

	private static Object[] row( Object[] key, Object... values ) {
		Object[] r = java.util.Arrays.copyOf( key, key.length + values.length );
		System.arraycopy( values, 0, r, key.length, values.length );
		return r;
	}
	/** The row that a procedure which is no TypedConnection hands back (a form's: the row it wrote), as a result of one row. */
	private static ResultSet handedBack( SQLRow row ) {
		if( row == null ) return null;
		SQLRowType type = row.getType();
		SimpleResultSet rs = new SimpleResultSet();
		rs.setAutoClose( false );
		for( int i=1; i<=type.getColumnCount(); i++ ) rs.addColumn( type.getName( i ), type.getType( i ), 0, 0 );
		Object[] values = new Object[type.getColumnCount()];
		for( int i=0; i<values.length; i++ ) values[i] = row.get( i+1 );
		rs.addRow( values );
		return rs;
	}
	private static String h2Type( int type ) {
		switch( type ) {
			case Types.BIT: case Types.BOOLEAN: return "BOOLEAN";
			case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "INTEGER";
			case Types.BIGINT: return "BIGINT";
			case Types.DECIMAL: case Types.NUMERIC: return "DECFLOAT";
			case Types.DATE: return "DATE";
			case Types.TIME: return "TIME";
			case Types.TIMESTAMP: return "TIMESTAMP";
			case Types.BINARY: case Types.VARBINARY: return "VARBINARY";
			default: return "CHARACTER VARYING";
		}
	}

	/** CALL NAME (args): args are ?, 'text', numbers, TRUE, FALSE or NULL. */
	private ResultSet call( List<String> t, Map<Integer,Object> parameters, ConnectionBase[] kept ) throws SQLException {
		XArray args = new XArray();
		int n = 0;
		for( int i=3; i<t.size()-1; i++ ) {
			String a = t.get( i ), u = a.toUpperCase();
			if( a.equals( "," ) ) continue;
			if( a.equals( "?" ) ) args.add( parameters.get( ++n ) );
			else if( a.startsWith( "'" ) ) args.add( a.substring( 1, a.length()-1 ).replace( "''", "'" ) );
			else if( u.equals( "TRUE" ) || u.equals( "FALSE" ) ) args.add( Boolean.valueOf( u ) );
			else if( u.equals( "NULL" ) ) args.add( null );
			else if( a.equals( "-" ) ) t.set( i+1, "-" + t.get( i+1 ) );
			else if( a.contains( "." ) ) args.add( new BigDecimal( a ) );
			else args.add( Integer.valueOf( a ) );
		}
		if( kept[0] == null ) {
			kept[0] = ConnectionBase.loadProcedure( t.get( 1 ) );
			kept[0].setConnection( this );
		}
		ConnectionBase procedure = kept[0];
		// BD4 runs a CALL as one statement: made outside a transaction, it is one, which its end
		// commits, or its failure rolls back (to the procedure's own last commit); inside the
		// caller's transaction it stays the caller's.
		boolean alone = h2.getAutoCommit();
		if( alone ) {
			h2.setAutoCommit( false );
			synchronized( RUNNING ) {
				RUNNING.put( this, new HashSet<>() );
			}
			caller = Thread.currentThread();
		}
		boolean done = false;
		procedures++;
		try {
			procedure.execute( args );
			if( !(procedure instanceof TypedConnection) ) {
				done = true;
				return handedBack( procedure.getReturnRow() );
			}
			TypedConnection typed = (TypedConnection)procedure;
			SQLRowType type = typed.getRowType();
			SimpleResultSet rs = new SimpleResultSet();
			// The rows stay readable by name after the last one (SQLQuery looks ahead)
			rs.setAutoClose( false );
			for( int i=1; i<=type.getColumnCount(); i++ ) rs.addColumn( type.getName( i ), type.getType( i ), 0, 0 );
			// A type without columns (the first call of a two-pass report) hands back no rows.
			for( SQLRow row; type.getColumnCount() > 0 && (row = typed.nextRow()) != null; ) {
				Object[] values = new Object[type.getColumnCount()];
				for( int i=0; i<values.length; i++ ) values[i] = row.get( i+1 );
				rs.addRow( values );
			}
			done = true;
			return rs;
		}finally {
			procedures--;
			if( alone ) try {
				endTransaction( !done );
				setAutoCommit( true );
			}finally {
				synchronized( RUNNING ) {
					RUNNING.remove( this );
					RUNNING.notifyAll();
				}
			}
		}
	}

	/**
	 * The CALLs that run as one transaction (made outside one), each with the tables it has
	 * written so far. BD4 holds what a statement changes until it ends: another session's
	 * statement that names such a table waits for the CALL's end (TbaiTicketSender's thread reads
	 * the record that the ticket's CALL wrote), up to WAIT milliseconds, then reads what is
	 * committed.
	 */
	private static final Map<Bd4Connection,Set<String>> RUNNING = new HashMap<>();
	private static final long WAIT = 10000;
	/** The thread of this connection's running CALL: a statement of its own thread never waits for it. */
	private volatile Thread caller;

	/**
	 * Before a statement runs: a read-only user's write of a table is refused (his # tables and
	 * what he writes inside sudo are not); a write inside a CALL that runs as one transaction is
	 * noted; and the statement waits for the CALLs of other sessions that wrote a table it names.
	 */
	private void before( String sql ) throws SQLException {
		boolean none;
		synchronized( RUNNING ) {
			none = RUNNING.isEmpty();
		}
		if( none && !readOnly ) return;
		List<String> t = Bd4Sql.tokenize( sql );
		t.removeIf( String::isBlank );
		String target = written( t );
		if( target != null && readOnly && !isDba() && !target.startsWith( "#" ) )
			throw new SQLException( "El usuario " + session.getUser() + " tiene acceso de sólo lectura: no puede modificar los datos." );
		long end = System.currentTimeMillis() + WAIT;
		synchronized( RUNNING ) {
			if( target != null && RUNNING.containsKey( this ) ) RUNNING.get( this ).add( target );
			for( ;; ) {
				boolean held = false;
				for( Map.Entry<Bd4Connection,Set<String>> e : RUNNING.entrySet() ) {
					Bd4Connection other = e.getKey();
					if( other == this || other.caller == Thread.currentThread() || !other.logName.equals( logName ) ) continue;
					for( String s : t ) held |= e.getValue().contains( s.replace( "\"", "" ).toUpperCase() );
				}
				long left = end - System.currentTimeMillis();
				if( !held || left <= 0 ) return;
				try {
					RUNNING.wait( left );
				}catch( InterruptedException e ) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
	private static final Set<String> WRITES = Set.of( "INSERT", "UPDATE", "DELETE", "MERGE", "CREATE", "ALTER", "DROP", "COMMENT", "TRUNCATE" );
	private static final Set<String> BEFORE_TABLE = Set.of( "INTO", "FROM", "TABLE", "CASCADE", "LOCAL", "TEMPORARY", "GLOBAL", "IF", "NOT", "EXISTS", "ON" );
	/** The table that a statement writes (INSERT, UPDATE, DELETE, MERGE, and the CREATE, ALTER, DROP, COMMENT of a table), upper case; null for none. */
	private static String written( List<String> t ) {
		if( t.isEmpty() || !WRITES.contains( t.get( 0 ).toUpperCase() ) ) return null;
		for( String s : t.subList( 1, t.size() ) )
			if( !BEFORE_TABLE.contains( s.toUpperCase() ) ) return s.replace( "\"", "" ).toUpperCase();
		return null;
	}

	private PreparedStatement prepare( String sql, Preparer preparer ) throws SQLException {
		Action action = special( sql );
		if( action == null ) {
			try {
				String h2sql = translate( sql ).get( 0 );
				int mark = h2sql.indexOf( "/*" + Bd4Sql.KEY_MARK + " " );
				String key = mark < 0 ? null : h2sql.substring( mark + Bd4Sql.KEY_MARK.length() + 3, h2sql.length()-2 );
				// a numbered INSERT hands back the new row's numbered column
				PreparedStatement ps = key == null ? preparer.prepare( h2sql ) : h2.prepareStatement( h2sql, new String[] { key.substring( key.lastIndexOf( '.' )+1 ) } );
				if( key != null ) numbered.put( ps, key );
				return (PreparedStatement)wrap( ps, PreparedStatement.class, sql );
			}catch( SQLException e ) {
				if( !LATER.contains( e.getErrorCode() ) ) throw e;
				return deferred( sql, preparer );
			}
		}
		Map<Integer,Object> parameters = new TreeMap<>();
		ResultSet[] last = new ResultSet[1];
		return (PreparedStatement)Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { PreparedStatement.class }, ( p, m, a ) -> {
			String name = m.getName();
			if( name.startsWith( "set" ) && a != null && a.length >= 2 && a[0] instanceof Integer ) {
				parameters.put( (Integer)a[0], name.equals( "setNull" ) ? null : a[1] );
				return null;
			}
			switch( name ) {
				case "execute": case "executeQuery": case "executeUpdate": case "executeLargeUpdate":
					if( !Bd4Sql.firstWord( sql ).equals( "CALL" ) ) before( sql );
					last[0] = action.run( parameters );
					if( name.equals( "execute" ) ) return last[0] != null;
					if( name.equals( "executeQuery" ) ) return last[0] != null ? last[0] : new SimpleResultSet();
					return m.getReturnType() == long.class ? (Object)0L : (Object)0;
				case "getResultSet": return last[0];
				case "getUpdateCount": return -1;
				case "getMoreResults": return false;
				case "clearParameters": parameters.clear(); return null;
				case "getConnection": return this;
				case "close": action.close(); return null;
				case "clearWarnings": case "getWarnings": return null;
				case "isClosed": return false;
				case "hashCode": return System.identityHashCode( p );
				case "equals": return p == a[0];
				case "toString": return sql;
			}
			if( name.startsWith( "set" ) ) return null;
			throw new SQLFeatureNotSupportedException( name );
		} );
	}

	/** H2's errors for a column or table that a later statement of the same run may create. */
	private static final Set<Integer> LATER = Set.of( ErrorCode.COLUMN_NOT_FOUND_1, ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1,
		ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2, ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1 );

	/**
	 * BD4 compiles a statement when it first runs, so it may be prepared before the ALTER or
	 * CREATE that makes what it names: H2's statement is prepared at the first call that needs it,
	 * after the parameters given so far are kept.
	 */
	private PreparedStatement deferred( String sql, Preparer preparer ) {
		List<Object[]> calls = new ArrayList<>();
		PreparedStatement[] real = new PreparedStatement[1];
		return (PreparedStatement)Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { PreparedStatement.class }, ( p, m, a ) -> {
			if( real[0] == null ) {
				switch( m.getName() ) {
					case "close": case "clearWarnings": case "getWarnings": return null;
					case "isClosed": return false;
					case "getConnection": return this;
					case "hashCode": return System.identityHashCode( p );
					case "equals": return p == a[0];
					case "toString": return sql;
				}
				if( m.getName().startsWith( "set" ) || m.getName().equals( "clearParameters" ) ) {
					calls.add( new Object[] { m, a } );
					return null;
				}
			}
			try {
				if( real[0] == null ) {
					real[0] = (PreparedStatement)wrap( preparer.prepare( translate( sql ).get( 0 ) ), PreparedStatement.class, sql );
					for( Object[] c : calls ) ((java.lang.reflect.Method)c[0]).invoke( real[0], (Object[])c[1] );
				}
				return m.invoke( real[0], a );
			}catch( InvocationTargetException e ) {
				throw e.getCause();
			}
		} );
	}

	private Object wrap( Object target, Class<?> type ) {
		return wrap( target, type, null );
	}
	/** Wraps H2's statements (a prepared one with its BD4 SQL), result sets and metadata so that they speak as BD4 does. */
	private Object wrap( Object target, Class<?> type, String prepared ) {
		int[][] paramTypes = new int[1][];
		InvocationHandler h = ( p, m, a ) -> {
			String name = m.getName();
			if( name.equals( "getConnection" ) ) return this;
			if( target instanceof Statement && a != null && a.length >= 1 && a[0] instanceof String
					&& (name.startsWith( "execute" ) || name.equals( "addBatch" )) ) {
				String sql = (String)a[0];
				Action action = special( sql );
				if( action != null ) {
					try( PreparedStatement ps = prepare( sql, null ) ) {
						if( name.equals( "addBatch" ) ) { ps.execute(); return null; }
						return PreparedStatement.class.getMethod( name ).invoke( ps );
					}
				}
				before( sql );
				a[0] = translate( sql ).get( 0 );
			}
			else if( prepared != null && name.startsWith( "execute" ) ) before( prepared );
			if( target instanceof PreparedStatement && name.startsWith( "set" ) && a != null && a.length >= 2 && a[0] instanceof Integer ) {
				Object v = toH2( a[1] );
				// BD4 reads a text dd-mm-yyyy given for a DATE (compared with a DATE column or stored
				// in one) as that date, which H2 takes as yyyy-mm-dd; a text column keeps the text.
				// The parameters' types are read at the first set, before any value is bound: H2 then
				// gives a bound parameter its value's type, so a statement run again would see VARCHAR.
				if( paramTypes[0] == null ) {
					java.sql.ParameterMetaData md = ((PreparedStatement)target).getParameterMetaData();
					paramTypes[0] = new int[md.getParameterCount()+1];
					for( int i=1; i<paramTypes[0].length; i++ ) paramTypes[0][i] = md.getParameterType( i );
				}
				if( v instanceof String && DMY.matcher( (String)v ).matches() && paramTypes[0][(Integer)a[0]] == Types.DATE )
					v = DMY.matcher( (String)v ).replaceAll( "$3-$2-$1" );
				if( v != a[1] ) {
					((PreparedStatement)target).setObject( (Integer)a[0], v );
					return null;
				}
			}
			Object r;
			try {
				r = execute( target, m, a );
				String key = numbered.get( target );
				// An INSERT that numbers its row gives the row's number: a text's digits after its prefix.
				if( key != null && name.equals( "executeUpdate" ) ) try( ResultSet rs = ((Statement)target).getGeneratedKeys() ) {
					rs.next();
					Object v = rs.getObject( 1 );
					r = v instanceof Number ? ((Number)v).intValue() : Integer.valueOf( ((String)v).replaceAll( ".*?(\\d+)$", "$1" ) );
				}
			}catch( InvocationTargetException e ) {
				int column = target instanceof ResultSet && a != null && a.length >= 1 && a[0] instanceof String
					&& e.getCause() instanceof SQLException ? column( (ResultSet)target, (String)a[0] ) : 0;
				if( column == 0 ) throw e.getCause();
				if( name.equals( "findColumn" ) ) return column;
				Class<?>[] types = m.getParameterTypes().clone();
				types[0] = int.class;
				Object[] args = a.clone();
				args[0] = column;
				try {
					r = ResultSet.class.getMethod( name, types ).invoke( target, args );
				}catch( InvocationTargetException e2 ) {
					throw e2.getCause();
				}
			}
			if( target instanceof ResultSet && (name.matches( "getObject|getDate|getTime|getBigDecimal" )) && a.length == 1 )
				return fromH2( r );
			if( target instanceof ResultSetMetaData && name.equals( "getColumnType" ) ) return bd4Type( (Integer)r );
			// BD4 names a selected T.C "T.C" (SQLRow.set(SQLQuery) fills a row type's R.NOMBREF) and labels it C (ActionBar
			// reads F.NAME as NAME): H2's label, the alias that Bd4Sql.labelQualified gives it, holds both
			if( target instanceof ResultSetMetaData && name.equals( "getColumnName" ) && ((ResultSetMetaData)target).getColumnLabel( (Integer)a[0] ).contains( "." ) )
				return ((ResultSetMetaData)target).getColumnLabel( (Integer)a[0] );
			if( target instanceof ResultSetMetaData && name.equals( "getColumnLabel" ) && ((String)r).contains( "." ) )
				return ((String)r).substring( ((String)r).lastIndexOf( '.' )+1 );
			if( r instanceof ResultSet ) return wrap( r, ResultSet.class );
			if( r instanceof ResultSetMetaData ) return wrap( r, ResultSetMetaData.class );
			if( target instanceof DatabaseMetaData && name.equals( "getURL" ) ) return url;
			if( target instanceof DatabaseMetaData && name.equals( "getUserName" ) ) return session.getUser();
			return r;
		};
		return Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { type }, h );
	}

	/** BD4 reads a parameter never set as null: H2's execute is run again with each such parameter set to null. */
	private static Object execute( Object target, java.lang.reflect.Method m, Object[] a ) throws Throwable {
		for( ;; ) try {
			return m.invoke( target, a );
		}catch( InvocationTargetException e ) {
			java.util.regex.Matcher n = java.util.regex.Pattern.compile( "#(\\d+)" ).matcher( String.valueOf( e.getCause().getMessage() ) );
			if( !(target instanceof PreparedStatement) || !m.getName().startsWith( "execute" ) || !(e.getCause() instanceof SQLException)
					|| ((SQLException)e.getCause()).getErrorCode() != ErrorCode.PARAMETER_NOT_SET_1 || !n.find() ) throw e;
			((PreparedStatement)target).setObject( Integer.parseInt( n.group( 1 ) ), null );
		}
	}

	/**
	 * The column of a label that H2 does not know: a bare C read from a selected T.C, or a T.C
	 * (T an alias) read from a column selected bare or with *; 0 when none or several match.
	 */
	private static int column( ResultSet rs, String label ) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		String bare = label.substring( label.lastIndexOf( '.' ) + 1 );
		int found = 0;
		for( int i=1; i<=md.getColumnCount(); i++ ) {
			String l = md.getColumnLabel( i );
			if( l.equalsIgnoreCase( bare ) || l.toUpperCase().endsWith( "." + bare.toUpperCase() ) ) {
				if( found != 0 ) return 0;
				found = i;
			}
		}
		return found;
	}

	private static Object toH2( Object v ) {
		if( v instanceof XDate ) {
			XDate d = (XDate)v;
			return LocalDate.of( d.getAnyo(), d.getMes(), d.getDia() );
		}
		if( v instanceof XTime ) {
			int t = ((XTime)v).getInt();
			return LocalTime.of( t / 10000000, t / 100000 % 100, t / 1000 % 100, t % 1000 * 1000000 );
		}
		if( v instanceof Character ) return v.toString();
		return v;
	}
	private static Object fromH2( Object v ) throws SQLException {
		if( v instanceof java.sql.Date ) v = ((java.sql.Date)v).toLocalDate();
		if( v instanceof LocalDate ) {
			LocalDate d = (LocalDate)v;
			return new XDate( d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth() );
		}
		if( v instanceof java.sql.Time ) v = ((java.sql.Time)v).toLocalTime();
		if( v instanceof LocalTime ) {
			LocalTime t = (LocalTime)v;
			return new XTime( t.getHour() * 10000000 + t.getMinute() * 100000 + t.getSecond() * 1000 + t.getNano() / 1000000 );
		}
		if( v instanceof Short || v instanceof Byte ) return ((Number)v).intValue();
		// A DECIMAL without scale (DECFLOAT in H2) comes back as 10, not 1E+1
		if( v instanceof BigDecimal && ((BigDecimal)v).scale() < 0 ) return ((BigDecimal)v).setScale( 0 );
		if( v instanceof Blob ) return ((Blob)v).getBytes( 1, (int)((Blob)v).length() );
		if( v instanceof Clob ) return ((Clob)v).getSubString( 1, (int)((Clob)v).length() );
		return v;
	}
	/** The JDBC types that BD4 reports: CHAR, DECIMAL, BIT, BINARY for H2's strings, numbers, booleans and bytes. */
	private static int bd4Type( int h2Type ) {
		switch( h2Type ) {
			case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB: return Types.CHAR;
			case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return Types.DECIMAL;
			case Types.BOOLEAN: return Types.BIT;
			case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return Types.BINARY;
			default: return h2Type;
		}
	}

	// ---- java.sql.Connection

	@Override public Statement createStatement() throws SQLException {
		return (Statement)wrap( h2.createStatement(), Statement.class );
	}
	@Override public Statement createStatement( int type, int concurrency ) throws SQLException {
		return (Statement)wrap( h2.createStatement( type, concurrency ), Statement.class );
	}
	@Override public Statement createStatement( int type, int concurrency, int holdability ) throws SQLException {
		return (Statement)wrap( h2.createStatement( type, concurrency, holdability ), Statement.class );
	}
	@Override public PreparedStatement prepareStatement( String sql ) throws SQLException {
		return prepare( sql, h2::prepareStatement );
	}
	@Override public PreparedStatement prepareStatement( String sql, int type, int concurrency ) throws SQLException {
		return prepare( sql, s -> h2.prepareStatement( s, type, concurrency ) );
	}
	@Override public PreparedStatement prepareStatement( String sql, int type, int concurrency, int holdability ) throws SQLException {
		return prepare( sql, s -> h2.prepareStatement( s, type, concurrency, holdability ) );
	}
	@Override public PreparedStatement prepareStatement( String sql, int keys ) throws SQLException {
		return prepare( sql, s -> h2.prepareStatement( s, keys ) );
	}
	@Override public PreparedStatement prepareStatement( String sql, int[] keys ) throws SQLException {
		return prepare( sql, s -> h2.prepareStatement( s, keys ) );
	}
	@Override public PreparedStatement prepareStatement( String sql, String[] keys ) throws SQLException {
		return prepare( sql, s -> h2.prepareStatement( s, keys ) );
	}
	@Override public CallableStatement prepareCall( String sql ) throws SQLException {
		throw new SQLFeatureNotSupportedException( "prepareCall" );
	}
	@Override public CallableStatement prepareCall( String sql, int type, int concurrency ) throws SQLException {
		throw new SQLFeatureNotSupportedException( "prepareCall" );
	}
	@Override public CallableStatement prepareCall( String sql, int type, int concurrency, int holdability ) throws SQLException {
		throw new SQLFeatureNotSupportedException( "prepareCall" );
	}
	@Override public String nativeSQL( String sql ) {
		return String.join( ";\n", translate( sql ) );
	}
	/** BD4 declares no exception here (ConnectionBase calls it without catching). */
	@Override public void setAutoCommit( boolean autoCommit ) {
		locked = false;
		try {
			h2.setAutoCommit( autoCommit );
		}catch( SQLException e ) {
			throw new IllegalStateException( e );
		}
	}
	@Override public boolean getAutoCommit() throws SQLException { return h2.getAutoCommit(); }
	@Override public void commit() throws SQLException { h2.commit(); endLock(); }
	@Override public void rollback() throws SQLException { h2.rollback(); endLock(); }
	@Override public void rollback( Savepoint savepoint ) throws SQLException { h2.rollback( savepoint ); }
	@Override public void close() throws SQLException {
		if( locked && !h2.isClosed() ) commit();
		h2.close();
	}
	@Override public boolean isClosed() throws SQLException { return h2.isClosed(); }
	@Override public DatabaseMetaData getMetaData() throws SQLException {
		return (DatabaseMetaData)wrap( h2.getMetaData(), DatabaseMetaData.class );
	}
	@Override public void setReadOnly( boolean readOnly ) throws SQLException { h2.setReadOnly( readOnly ); }
	@Override public boolean isReadOnly() throws SQLException { return h2.isReadOnly(); }
	@Override public void setCatalog( String catalog ) {}
	@Override public String getCatalog() { return database; }
	@Override public void setTransactionIsolation( int level ) throws SQLException { h2.setTransactionIsolation( level ); }
	@Override public int getTransactionIsolation() throws SQLException { return h2.getTransactionIsolation(); }
	@Override public SQLWarning getWarnings() throws SQLException { return h2.getWarnings(); }
	@Override public void clearWarnings() throws SQLException { h2.clearWarnings(); }
	@Override public Map<String,Class<?>> getTypeMap() throws SQLException { return h2.getTypeMap(); }
	@Override public void setTypeMap( Map<String,Class<?>> map ) throws SQLException { h2.setTypeMap( map ); }
	@Override public void setHoldability( int holdability ) throws SQLException { h2.setHoldability( holdability ); }
	@Override public int getHoldability() throws SQLException { return h2.getHoldability(); }
	@Override public Savepoint setSavepoint() throws SQLException { return h2.setSavepoint(); }
	@Override public Savepoint setSavepoint( String name ) throws SQLException { return h2.setSavepoint( name ); }
	@Override public void releaseSavepoint( Savepoint savepoint ) throws SQLException { h2.releaseSavepoint( savepoint ); }
	@Override public Clob createClob() throws SQLException { return h2.createClob(); }
	@Override public Blob createBlob() throws SQLException { return h2.createBlob(); }
	@Override public NClob createNClob() throws SQLException { return h2.createNClob(); }
	@Override public SQLXML createSQLXML() throws SQLException { return h2.createSQLXML(); }
	@Override public boolean isValid( int timeout ) throws SQLException { return h2.isValid( timeout ); }
	@Override public void setClientInfo( String name, String value ) throws SQLClientInfoException { h2.setClientInfo( name, value ); }
	@Override public void setClientInfo( Properties properties ) throws SQLClientInfoException { h2.setClientInfo( properties ); }
	@Override public String getClientInfo( String name ) throws SQLException { return h2.getClientInfo( name ); }
	@Override public Properties getClientInfo() throws SQLException { return h2.getClientInfo(); }
	@Override public Array createArrayOf( String typeName, Object[] elements ) throws SQLException { return h2.createArrayOf( typeName, elements ); }
	@Override public Struct createStruct( String typeName, Object[] attributes ) throws SQLException { return h2.createStruct( typeName, attributes ); }
	@Override public void setSchema( String schema ) {}
	@Override public String getSchema() { return null; }
	@Override public void abort( Executor executor ) throws SQLException { h2.abort( executor ); }
	@Override public void setNetworkTimeout( Executor executor, int milliseconds ) {}
	@Override public int getNetworkTimeout() { return 0; }
	@Override public <T> T unwrap( Class<T> iface ) throws SQLException {
		if( iface.isInstance( this ) ) return iface.cast( this );
		throw new SQLException( "No es " + iface.getName() );
	}
	@Override public boolean isWrapperFor( Class<?> iface ) { return iface.isInstance( this ); }
}
