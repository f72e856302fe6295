/*
 * Hosts a script and gives it JDBC-style functions, row and query builders, and the Types, XDate
 * and XTime globals. The session starts as a ScriptRowConnection. currentSession replaces it with
 * a ScriptConnection when the script defines no "next" function, and from then on that choice is
 * kept. Every registered function works on the current session, and SQLExceptions are rethrown as
 * runtime exceptions through SystemUtil. Connections that the script opens with arguments are
 * recorded so that close can shut them.
 */
package data.jdbc;

import app.sales.ScriptHost;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import lib.util.SystemUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class ScriptBridge extends ScriptHost implements AutoCloseable
{
	private ConnectionBase session;
	/**
	 * Holds only the connections opened by getConnection with 1 to 3 arguments; the session's own
	 * connection is not added, so close leaves it open.
	 */
	private ArrayList connections;

	public ScriptBridge() {
		// The session receives this bridge so that its run, next and close calls go back into the
		// script.
		this.session = new ScriptRowConnection( this );
		this.connections = new ArrayList();
	}
	public ConnectionBase currentSession() {
		// Once replaced, the session is a ScriptConnection, so later calls skip this check and
		// return it unchanged.
		if( session instanceof ScriptRowConnection ) {
			if( hasFunction( "next" ) ) return session;
			session = new ScriptConnection( this );
		}
		return session;
	}

	@Override
	protected void registerFunctions() {
		super.registerFunctions();

		addFunction( "getConnection", (args) -> openConnection( args ) );
		addFunction( "createStatement", (args) -> createStatement() );
		addFunction( "prepareStatement", (args) -> prepareStatement( args ) );

		addFunction( "clear", (args) -> clearResource( args ) );
		addFunction( "commit", (args) -> commit() );
		addFunction( "rollback", (args) -> rollback() );
		addFunction( "sudoBegin", (args) -> sudoBegin( args ) );
		addFunction( "sudoEnd", (args) -> sudoEnd( args ) );

		addFunction( "newXArray", (args) -> new XArray() );
		addFunction( "newSQLRowType", (args) -> new SQLRowType() );
		addFunction( "newSQLRow", (args) -> newRow( args ) );
		addFunction( "setReturnRowType", (args) -> setRowType( args ) );
		addFunction( "newReturnRow", (args) -> newReturnRow( args ) );

		addFunction( "newQuery", (args) -> newQuery( args ) );
		addFunction( "newSQLQuery", (args) -> newSqlQuery( args ) );
	}
	@Override
	protected void registerGlobals() {
		super.registerGlobals();

		addGlobal( "Types", Types.class );
		addGlobal( "XDate", XDate.class );
		addGlobal( "XTime", XTime.class );
	}
	private Connection openConnection( Object[] args ) {
		switch( args.length ) {
			case 0:
				// With no arguments the script gets the session's existing connection.
				return session.getConnection();
			case 1: {
				try {
					String user = (String)args[0];
					// The single argument is used as the URI, and the session's current user
					// becomes the creator.
					Connection conn = session.connect( user );
					connections.add( conn );
					return conn;
				}catch( SQLException ex ) {
					throw SystemUtil.toRuntimeException( ex );
				}
			}
			case 2: {
				try {
					String user = (String)args[0];
					String user2 = (String)args[1];
					Connection conn = session.connectWithUser( user, user2 );
					connections.add( conn );
					return conn;
				}catch( SQLException ex ) {
					throw SystemUtil.toRuntimeException( ex );
				}
			}
			case 3: {
				try {
					String user = (String)args[0];
					String user2 = (String)args[1];
					String password = (String)args[2];
					Connection conn = session.connectWithPassword( user, user2, password );
					connections.add( conn );
					return conn;
				}catch( SQLException ex ) {
					throw SystemUtil.toRuntimeException( ex );
				}
			}
			default:
				throw new RuntimeException( "La función 'getConnection' acepta entre 0 y 3 parámetros." );
		}
	}
	private Statement createStatement() {
		try {
			return session.createStatement2();
		}catch( SQLException ex ) {
			throw SystemUtil.toRuntimeException( ex );
		}
	}
	private Statement prepareStatement( Object[] args ) {
		if( args.length != 1 ) throw new RuntimeException( "La función 'prepareStatement' sólo admite un parámetro." );
		try {
			return session.prepareStatement2( (String)args[0] );
		}catch( SQLException ex ) {
			throw SystemUtil.toRuntimeException( ex );
		}
	}
	private Object clearResource( Object[] args ) {
		if( args.length != 1 )  throw new RuntimeException( "La función 'clear' sólo admite un parámetro." );
		try {
			// The empty try body only closes args[0]; a null argument is skipped by
			// try-with-resources, and a non-AutoCloseable argument fails the cast and is wrapped
			// below.
			try( AutoCloseable ac = (AutoCloseable)args[0] ) {}
			catch( Exception ex ) {
				throw ex;
			}
		}catch( Exception ex ) {
			throw SystemUtil.toRuntimeException( ex );
		}
		return null;
	}
	private Object commit() {
		try {
			// The script's commit is mapped to disableAutoCommit on the session.
			session.disableAutoCommit();
		}catch( SQLException ex ) {
			throw SystemUtil.toRuntimeException( ex );
		}
		return null;
	}
	private Object rollback() {
		try {
			session.rollbackTransaction();
		}catch( SQLException ex ) {
			throw SystemUtil.toRuntimeException( ex );
		}
		return null;
	}
	private Object sudoBegin( Object[] args ) {
		try {
			switch( args.length ) {
				case 0:
					// With no arguments the switch happens unconditionally; with one or two
					// arguments it happens only when the current user matches.
					session.sudoBegin();
					break;
				case 1: {
					String user = (String)args[0];
					session.sudoBeginIfUser( user );
				} break;
				case 2: {
					String user1 = (String)args[0];
					String user2 = (String)args[1];
					session.sudoBeginIfUsers( user1, user2 );
				} break;
				default:
					// This RuntimeException is not an SQLException, so it passes through the catch
					// below unchanged.
					throw new RuntimeException( "La función 'sudoBegin' acepta entre 0 y 3 parámetros." );
			}
		}catch( SQLException ex ) {
			throw SystemUtil.toRuntimeException( ex );
		}
		return null;
	}
	private Object sudoEnd( Object[] args ) {
		try {
			switch( args.length ) {
				case 0:
					session.sudoEnd();
					break;
				case 1: {
					String user = (String)args[0];
					session.sudoEndIfUser( user );
				} break;
				case 2: {
					String user1 = (String)args[0];
					String user2 = (String)args[1];
					session.sudoEndIfUsers( user1, user2 );
				} break;
				default:
					throw new RuntimeException( "La función 'sudoEnd' acepta entre 0 y 3 parámetros." );
			}
		}catch( SQLException ex ) {
			throw SystemUtil.toRuntimeException( ex );
		}
		return null;
	}
	private Object newRow( Object[] args ) {
		try {
			switch( args.length ) {
				case 1: {
					// One argument is either a row type, giving an empty row of that type, or an
					// existing SQLRow.
					return args[0] instanceof SQLRowType ? new SQLRow( (SQLRowType)args[0] ) : new SQLRow( (SQLRow)args[0] );
				}
				case 2: {
					// Two arguments are a row type plus a source: a ResultSet or an SQLQuery;
					// other types fail with ClassCastException.
					return args[1] instanceof ResultSet ? new SQLRow( (SQLRowType)args[0], (ResultSet)args[1] ) : new SQLRow( (SQLRowType)args[0], (SQLQuery)args[1] );
				}
				default:
					throw new RuntimeException( "El constructor de 'SQLRow'acepta 1 ó 2 parámetros." );
			}
		}catch( SQLException ex ) {
			throw SystemUtil.toRuntimeException( ex );
		}
	}
	private Object setRowType( Object[] args ) {
		// Works only while the session is still a ScriptRowConnection; after currentSession has
		// switched to a ScriptConnection this cast fails.
		TypedConnection session = (TypedConnection)this.session;
		if( args[0] instanceof SQLRowType ) {
			session.setRowType( (SQLRowType)args[0] );
		}else {
			// A string argument is parsed as column definitions, for example "ID INTEGER, NAME
			// CHAR".
			session.defineColumns( (String)args[0] );
		}
		return null;
	}
	private Object newReturnRow( Object[] args ) {
		TypedConnection session = (TypedConnection)this.session;
		switch( args.length ) {
			default:
				throw new RuntimeException( "La función 'newReturnRow' acepta 1 parámetro opcional." );
			case 0:
				// Uses the type set earlier through setReturnRowType.
				return session.newRow();
			case 1:
				// Also stores the given type as the session's row type, so later rows use it.
				return session.newRowOf( (SQLRowType)args[0] );
		}
	}
	private Object newQuery( Object[] args ) {
		// The query runs on the session's connection, unlike newSqlQuery, which takes the
		// connection as its first argument.
		return session.newQuery( (String)args[0] );
	}
	private Object newSqlQuery( Object[] args ) {
		return new SQLQuery( (Connection)args[0], (String)args[1] );
	}
	@Override
	public void close() {
		// A failure closing one connection is ignored so that the remaining connections are still
		// closed.
		for( Object c : connections ) {
			try {
				((Connection)c).close();
			}catch( Exception ex ) {
			}
		}
	}
}
