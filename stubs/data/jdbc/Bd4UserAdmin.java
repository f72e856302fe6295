package data.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import lib.util.XArray;

/**
 * Stands in for USER_ADMIN, the user administration procedure built into the BD4 engine, which
 * can't be had. Only DBA runs it; it answers with MESSAGE rows.
 * (op, login, name, group, password, password changed, max connections, menu, company search,
 * new years): op CREATE, ALTER or DROP writes SYS.USERS (of every database of the folder: the
 * users are the server's) and the program's USUARIOS row; DROP also removes the user's ACCESOS
 * rows.
 * (GRANT or READONLY, login) sets the user's read-only flag. (CREATE or DROP, login, company,
 * year) gives or takes the user's access to a company's year: the program's ACCESOS row, written
 * where it is missing (a form may have written it already) or removed.
 */
public class Bd4UserAdmin extends TypedConnection
{
	private final Deque<String> messages = new ArrayDeque<>();

	@Override
	public void run( XArray args ) throws SQLException {
		requireDba();
		defineColumns( "MESSAGE CHAR" );
		String op = args.getString( 0 ), login = args.getString( 1 );
		if( args.size() == 10 ) {
			if( op.equals( "DROP" ) ) {
				if( login.equals( "DBA" ) ) throw new SQLException( "No se puede eliminar el usuario DBA." );
				users( "DELETE FROM SYS.USERS WHERE LOGIN=?", login );
				if( hasTable( "USUARIOS" ) ) update( "DELETE FROM USUARIOS WHERE USUARIO=?", login );
				if( hasTable( "ACCESOS" ) ) update( "DELETE FROM ACCESOS WHERE USUARIO=?", login );
				messages.add( "Usuario eliminado: " + login );
				return;
			}
			Object name = args.get( 2 ), group = args.get( 3 ), maxConn = args.get( 6 );
			String password = Bd4Connection.hash( args.getString( 4 ) );
			Object menu = args.get( 7 ), search = flag( args.getBoolean( 8 ) ), newYears = flag( args.getBoolean( 9 ) );
			if( op.equals( "CREATE" ) ) {
				users( "INSERT INTO SYS.USERS (LOGIN,NAME,USERGROUP,PASSWORD,MAXCONN) VALUES (?,?,?,?,?)",
					login, text( name ), text( group ), password, maxConn );
			}else if( op.equals( "ALTER" ) ) {
				if( users( "UPDATE SYS.USERS SET NAME=?,USERGROUP=?,MAXCONN=? WHERE LOGIN=?", text( name ), text( group ), maxConn, login ) == 0 )
					throw new SQLException( "Usuario desconocido: " + login );
				if( Boolean.TRUE.equals( args.getBoolean( 5 ) ) ) users( "UPDATE SYS.USERS SET PASSWORD=? WHERE LOGIN=?", password, login );
			}else throw new SQLException( "Operación desconocida: " + op );
			if( hasTable( "USUARIOS" ) && update( "UPDATE USUARIOS SET MENPERMISO=?,EBUSQUEDA=?,EACCESO=? WHERE USUARIO=?", menu, search, newYears, login ) == 0 )
				update( "INSERT INTO USUARIOS (USUARIO,MENPERMISO,EBUSQUEDA,EACCESO) VALUES (?,?,?,?)", login, menu, search, newYears );
			messages.add( (op.equals( "CREATE" ) ? "Usuario creado: " : "Usuario modificado: ") + login );
		}else if( args.size() == 2 && (op.equals( "GRANT" ) || op.equals( "READONLY" )) ) {
			if( users( "UPDATE SYS.USERS SET READONLY=? WHERE LOGIN=?", op.equals( "READONLY" ), login ) == 0 )
				throw new SQLException( "Usuario desconocido: " + login );
			messages.add( (op.equals( "READONLY" ) ? "Acceso de sólo lectura: " : "Acceso completo: ") + login );
		}else if( args.size() == 4 && (op.equals( "CREATE" ) || op.equals( "DROP" )) ) {
			try( SQLQuery q = newQuery( "SELECT LOGIN FROM SYS.USERS WHERE LOGIN=?" ) ) {
				q.set( 1, login );
				q.run();
				if( !q.hasNext() ) throw new SQLException( "Usuario desconocido: " + login );
			}
			if( hasTable( "ACCESOS" ) ) {
				if( op.equals( "CREATE" ) ) update( "MERGE INTO ACCESOS (USUARIO,EMPRESA,ANYO) KEY (USUARIO,EMPRESA,ANYO) VALUES (?,?,?)", login, args.get( 2 ), args.get( 3 ) );
				else update( "DELETE FROM ACCESOS WHERE USUARIO=? AND EMPRESA=? AND ANYO=?", login, args.get( 2 ), args.get( 3 ) );
			}
			messages.add( (op.equals( "CREATE" ) ? "Acceso concedido: " : "Acceso retirado: ") + login );
		}else throw new SQLException( "Operación desconocida: " + op );
	}

	private static String text( Object value ) {
		return value == null ? "" : value.toString();
	}
	private static Boolean flag( Boolean value ) {
		return Boolean.TRUE.equals( value );
	}
	private int update( String sql, Object... values ) throws SQLException {
		try( PreparedStatement ps = prepareStatement2( sql ) ) {
			for( int i=0; i<values.length; i++ ) ps.setObject( i+1, values[i] );
			return ps.executeUpdate();
		}
	}

	/** A change of the users: the server's, so every database of the folder gets it. */
	private int users( String sql, Object... values ) throws SQLException {
		int n = update( sql, values );
		((Bd4Connection)getConnection()).onOtherDatabases( sql, values );
		return n;
	}

	@Override
	public SQLRow nextRow() {
		if( messages.isEmpty() ) return null;
		SQLRow row = newRow();
		row.set( "MESSAGE", messages.poll() );
		return row;
	}
}
