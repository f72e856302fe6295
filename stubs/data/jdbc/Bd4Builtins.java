package data.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lib.util.TextUtils;
import lib.util.XArray;

/**
 * Stands in for the generic procedures built into the BD4 engine, which can't be had: GET_WINDOW
 * (a window of a browse grid's rows around a key), GET_COLAUTO (the next free value of a
 * numbering column), MULTI_UPDATE and MULTI_DELETE (one statement for many keys). XDriver binds
 * them to those names.
 */
public final class Bd4Builtins
{
	private Bd4Builtins() {}

	/**
	 * (window size, rows wanted before the key, tables, columns, where, order, key fields,
	 * fixed key count, filter values then the key's values, first key, last key): the rows before
	 * the key, an all-null marker row, then the rows from the key on, at most window size rows
	 * in all, in key order. Key fields may say DESC; the filter values (without them, the key's own
	 * values) fix the leading key fields, the first and last keys bound the fields after them.
	 */
	public static class GetWindow extends TypedConnection
	{
		private final List<Object[]> rows = new ArrayList<>();
		private int next;

		@Override
		public void run( XArray args ) throws SQLException {
			rows.clear();
			next = 0;
			int size = ((Number) args.get( 0 )).intValue(), wanted = ((Number) args.get( 1 )).intValue();
			String tables = args.getString( 2 ), where = args.getString( 4 ), order = args.getString( 5 );
			Object columns = args.get( 3 );
			String select = columns instanceof Collection ? String.join( ",", (Collection<String>) columns ) : columns.toString();
			String[] tokens = TextUtils.splitCsv( order != null ? order : args.getString( 6 ) );
			int keyStart = ((Number) args.get( 7 )).intValue();
			List<Object> parms = list( args.get( 8 ) );
			List<Object> first = args.get( 9 ) == null ? null : list( args.get( 9 ) );
			List<Object> last = args.get( 10 ) == null ? null : list( args.get( 10 ) );
			Key key = new Key( tokens );
			int filters = Math.max( 0, parms.size() - TextUtils.splitCsv( args.getString( 6 ) ).length );
			// The key fields before keyStart are fixed by the filter values, or without them by the
			// key's own values; a null ends a key.
			List<Object> current = cut( parms.subList( Math.min( filters + keyStart, parms.size() ), parms.size() ) );
			List<Object> fixed = filters > 0 ? parms.subList( 0, Math.min( filters, keyStart ) )
				: cut( parms.subList( 0, Math.min( keyStart, parms.size() ) ) );
			first = first == null ? null : cut( first );
			last = last == null ? null : cut( last );
			boolean atStart = current.isEmpty();
			List<Object[]> after = key.query( this, select, tables, where, fixed, keyStart, first, last, true, atStart ? null : current, true, size );
			List<Object[]> before = atStart ? Collections.emptyList()
				: key.query( this, select, tables, where, fixed, keyStart, first, last, false, current, false, size );
			int nAfter = Math.min( after.size(), size - Math.min( wanted, before.size() ) );
			int nBefore = Math.min( before.size(), size - nAfter );
			for( int i = nBefore - 1; i >= 0; i-- ) rows.add( before.get( i ) );
			rows.add( new Object[getRowType().getColumnCount()] );
			rows.addAll( after.subList( 0, nAfter ) );
		}

		@Override
		public SQLRow nextRow() {
			if( next >= rows.size() ) return null;
			SQLRow row = newRow();
			Object[] values = rows.get( next++ );
			for( int i = 0; i < values.length; i++ ) row.set( i + 1, values[i] );
			return row;
		}
	}

	/** The key fields of a window with their directions, and the queries along them. */
	private static final class Key
	{
		final String[] names;
		final boolean[] descending;

		Key( String[] tokens ) {
			names = new String[tokens.length];
			descending = new boolean[tokens.length];
			for( int i = 0; i < tokens.length; i++ ) {
				String token = tokens[i].trim();
				int sp = token.indexOf( ' ' );
				names[i] = sp > 0 ? token.substring( 0, sp ) : token;
				descending[i] = sp > 0 && token.substring( sp + 1 ).trim().equalsIgnoreCase( "DESC" );
			}
		}

		/** Up to limit rows from the key on (forward) or before it (backward), nearest first. */
		List<Object[]> query( GetWindow owner, String select, String tables, String where, List<Object> fixed,
			int keyStart, List<Object> first, List<Object> last, boolean forward, List<Object> from, boolean orEqual,
			int limit ) throws SQLException {
			List<Object> params = new ArrayList<>();
			List<String> conditions = new ArrayList<>();
			if( where != null && !where.isEmpty() ) conditions.add( "(" + where + ")" );
			for( int i = 0; i < fixed.size(); i++ ) {
				conditions.add( names[i] + "=?" );
				params.add( fixed.get( i ) );
			}
			if( first != null ) conditions.add( condition( first, keyStart, true, params ) );
			if( last != null ) conditions.add( condition( last, keyStart, false, params ) );
			if( from != null ) conditions.add( condition( from, keyStart, forward, params, orEqual ) );
			StringBuilder sql = new StringBuilder( "SELECT " ).append( select ).append( " FROM " ).append( tables );
			if( !conditions.isEmpty() ) sql.append( " WHERE " ).append( String.join( " AND ", conditions ) );
			sql.append( " ORDER BY " );
			for( int i = 0; i < names.length; i++ ) {
				sql.append( i > 0 ? "," : "" ).append( names[i] );
				if( descending[i] == forward ) sql.append( " DESC" );
			}
			List<Object[]> rows = new ArrayList<>();
			try( PreparedStatement ps = owner.prepareStatement2( sql.toString() ) ) {
				for( int i = 0; i < params.size(); i++ ) ps.setObject( i + 1, params.get( i ) );
				try( ResultSet rs = ps.executeQuery() ) {
					ResultSetMetaData md = rs.getMetaData();
					if( owner.getRowType() == null ) {
						SQLRowType type = new SQLRowType();
						// a selected T.C keeps its name "T.C", as SQLRow.set(SQLQuery) names it
						for( int i = 1; i <= md.getColumnCount(); i++ )
							type.add( md.getColumnName( i ).contains( "." ) ? md.getColumnName( i ) : md.getColumnLabel( i ), md.getColumnType( i ) );
						owner.setRowType( type );
					}
					while( rows.size() < limit && rs.next() ) {
						Object[] row = new Object[md.getColumnCount()];
						for( int i = 0; i < row.length; i++ ) row[i] = rs.getObject( i + 1 );
						rows.add( row );
					}
				}
			}
			return rows;
		}

		private String condition( List<Object> values, int offset, boolean greater, List<Object> params ) {
			return condition( values, offset, greater, params, true );
		}

		/** The rows past (or at, with orEqual) the values of the key fields from offset on. */
		private String condition( List<Object> values, int offset, boolean greater, List<Object> params, boolean orEqual ) {
			int n = Math.min( values.size(), names.length - offset );
			StringBuilder sb = new StringBuilder( "(" );
			for( int i = 0; i < n; i++ ) {
				sb.append( i > 0 ? " OR (" : "(" );
				for( int j = 0; j < i; j++ ) {
					sb.append( names[offset + j] ).append( "=? AND " );
					params.add( values.get( j ) );
				}
				sb.append( names[offset + i] ).append( greater != descending[offset + i] ? ">" : "<" );
				if( orEqual && i == n - 1 ) sb.append( '=' );
				sb.append( "?)" );
				params.add( values.get( i ) );
			}
			return n == 0 ? "1=1" : sb.append( ')' ).toString();
		}
	}

	/**
	 * (lock, table, key columns, leading key values): one row with the next free value of the
	 * last key column among the rows that hold the leading values. The engine's lock flag has no
	 * meaning over H2, where the caller's transaction already holds its rows.
	 */
	public static class ColAuto extends TypedConnection
	{
		private Object value;
		private boolean done;

		@Override
		public void run( XArray args ) throws SQLException {
			done = false;
			String table = args.getString( 1 );
			String[] keys = TextUtils.splitCsv( args.getString( 2 ) );
			List<Object> values = list( args.get( 3 ) );
			StringBuilder sql = new StringBuilder( "SELECT MAX(" ).append( keys[keys.length - 1] ).append( ") FROM " ).append( table );
			for( int i = 0; i < keys.length - 1; i++ ) sql.append( i == 0 ? " WHERE " : " AND " ).append( keys[i] ).append( "=?" );
			defineColumns( "VALOR INTEGER" );
			try( PreparedStatement ps = prepareStatement2( sql.toString() ) ) {
				for( int i = 0; i < keys.length - 1; i++ ) ps.setObject( i + 1, values.get( i ) );
				try( ResultSet rs = ps.executeQuery() ) {
					rs.next();
					value = rs.getInt( 1 ) + 1;
				}
			}
		}

		@Override
		public SQLRow nextRow() {
			if( done ) return null;
			done = true;
			SQLRow row = newRow();
			row.set( 1, value );
			return row;
		}
	}

	/**
	 * (table, assignments, key columns, rows): for each row (the assignments' parameters, then
	 * the key values; a lone value for a one-column key) an UPDATE of the row with that key.
	 */
	public static class MultiUpdate extends ConnectionBase
	{
		@Override
		public void run( XArray args ) throws SQLException {
			String[] keys = TextUtils.splitCsv( args.getString( 2 ) );
			forEachKey( this, "UPDATE " + args.getString( 0 ) + " SET " + args.getString( 1 ) + where( keys ), args.get( 3 ) );
		}
	}

	/** (table, key columns, rows): a DELETE of the row with each key (a lone value for a one-column key). */
	public static class MultiDelete extends ConnectionBase
	{
		@Override
		public void run( XArray args ) throws SQLException {
			String[] keys = TextUtils.splitCsv( args.getString( 1 ) );
			forEachKey( this, "DELETE FROM " + args.getString( 0 ) + where( keys ), args.get( 2 ) );
		}
	}

	private static String where( String[] keys ) {
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < keys.length; i++ ) sb.append( i == 0 ? " WHERE " : " AND " ).append( keys[i].trim() ).append( "=?" );
		return sb.toString();
	}

	private static void forEachKey( ConnectionBase owner, String sql, Object rows ) throws SQLException {
		try( PreparedStatement ps = owner.prepareStatement2( sql ) ) {
			for( Object row : list( rows ) ) {
				List<Object> values = row instanceof Collection || row instanceof Object[] ? list( row ) : List.of( row );
				for( int i = 0; i < values.size(); i++ ) ps.setObject( i + 1, values.get( i ) );
				ps.executeUpdate();
			}
		}
	}

	private static List<Object> cut( List<Object> key ) {
		int n = key.indexOf( null );
		return new ArrayList<>( n < 0 ? key : key.subList( 0, n ) );
	}

	private static List<Object> list( Object value ) {
		if( value == null ) return new ArrayList<>();
		if( value instanceof Object[] ) return new ArrayList<>( List.of( (Object[]) value ) );
		if( value instanceof Collection ) return new ArrayList<>( (Collection<Object>) value );
		return new ArrayList<>( List.of( value ) );
	}
}
