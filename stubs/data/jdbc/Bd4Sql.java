package data.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the SQL dialect of the BD4 engine, which can't be had: turns the BD4 forms that
 * the program writes and H2 does not take into H2 statements (one BD4 statement may give none or
 * several). Everything else is passed through as written.
 */
final class Bd4Sql
{
	private static final Pattern TOKEN = Pattern.compile(
		"\\s+|'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|[\\p{L}_#$][\\p{L}0-9_#$]*|\\d+(?:\\.\\d+)?|<>|<=|>=|!=|\\|\\||.", Pattern.DOTALL );
	private static final Pattern DMY = Pattern.compile( "'(\\d\\d)-(\\d\\d)-(\\d{4})'" );
	/** Words after which a name starts an expression (so it is a column, not an alias). */
	private static final Set<String> BEFORE_EXPR = new HashSet<>( Arrays.asList( "SELECT", "DISTINCT", "ALL", "WHERE",
		"AND", "OR", "NOT", "BY", "ON", "SET", "WHEN", "THEN", "ELSE", "CASE", "HAVING", "IN", "IS", "BETWEEN", "LIKE",
		"EXISTS", "INDEX" ) );
	private static final Set<String> JOIN_WORDS = new HashSet<>( Arrays.asList( "LEFT", "RIGHT", "INNER", "OUTER", "FULL",
		"CROSS", "NATURAL" ) );
	private static final Set<String> CLAUSE_END = new HashSet<>( Arrays.asList( "WHERE", "GROUP", "HAVING", "ORDER",
		"UNION", "INDEX", "FOR", "EXCEPT", "INTERSECT" ) );

	private Bd4Sql() {}

	static List<String> tokenize( String sql ) {
		List<String> t = new ArrayList<>();
		Matcher m = TOKEN.matcher( sql );
		while( m.find() ) t.add( m.group() );
		return t;
	}
	private static boolean isWord( String s ) {
		return !s.isEmpty() && (Character.isLetter( s.charAt( 0 ) ) || s.charAt( 0 ) == '_' || s.charAt( 0 ) == '#' || s.charAt( 0 ) == '"');
	}
	private static boolean is( List<String> t, int i, String word ) {
		return i >= 0 && i < t.size() && t.get( i ).equalsIgnoreCase( word );
	}
	/** Index of the next token that is not blank, from i on (t.size() when none). */
	private static int next( List<String> t, int i ) {
		while( i < t.size() && t.get( i ).isBlank() ) i++;
		return i;
	}
	private static int prev( List<String> t, int i ) {
		while( i >= 0 && t.get( i ).isBlank() ) i--;
		return i;
	}
	private static int[] depths( List<String> t ) {
		int[] d = new int[t.size()];
		int depth = 0;
		for( int i=0; i<t.size(); i++ ) {
			if( t.get( i ).equals( ")" ) ) depth--;
			d[i] = depth;
			if( t.get( i ).equals( "(" ) ) depth++;
		}
		return d;
	}
	private static String join( List<String> t, int from, int to ) {
		StringBuilder b = new StringBuilder();
		for( int i=from; i<to; i++ ) b.append( t.get( i ) );
		return b.toString().trim();
	}
	/** Splits t[from,to) at the commas of the given depth. */
	private static List<List<String>> split( List<String> t, int[] d, int from, int to ) {
		List<List<String>> parts = new ArrayList<>();
		List<String> part = new ArrayList<>();
		int base = from < to ? d[from] : 0;
		for( int i=from; i<to; i++ ) {
			if( t.get( i ).equals( "," ) && d[i] == base ) {
				parts.add( part );
				part = new ArrayList<>();
			}else part.add( t.get( i ) );
		}
		parts.add( part );
		return parts;
	}
	private static List<String> words( List<String> t ) {
		List<String> w = new ArrayList<>();
		for( String s : t ) if( !s.isBlank() ) w.add( s );
		return w;
	}

	/** The first word of the statement, in upper case. */
	static String firstWord( String sql ) {
		List<String> t = tokenize( sql );
		int i = next( t, 0 );
		return i < t.size() ? t.get( i ).toUpperCase() : "";
	}

	/**
	 * Translates one BD4 statement; columns gives the column names (upper case) of a table, to
	 * resolve unqualified columns of a join the way BD4 does, to the first table that has them;
	 * texts gives its text columns, which a numbered INSERT numbers after a prefix.
	 */
	static List<String> translate( String sql, Function<String,Set<String>> columns, Function<String,Set<String>> texts ) {
		try {
			return translate( tokenize( sql ), firstWord( sql ), columns, texts );
		}catch( RuntimeException e ) {
			// Not a whole statement of a known form: H2 reports what is wrong with it.
			return List.of( sql );
		}
	}
	private static List<String> translate( List<String> t, String first, Function<String,Set<String>> columns, Function<String,Set<String>> texts ) {
		for( int i=0; i<t.size(); i++ ) {
			String s = t.get( i );
			if( s.startsWith( "#" ) ) t.set( i, '"' + s.toUpperCase() + '"' );
			else if( DMY.matcher( s ).matches() ) t.set( i, DMY.matcher( s ).replaceAll( "DATE '$3-$2-$1'" ) );
			else if( s.equalsIgnoreCase( "EXISTS" ) && i > 0 && t.get( i-1 ).equals( "." ) ) t.set( i, "\"EXISTS\"" ); // X.EXISTS of an EXISTS call
			// IF as a table alias (LOGOTIPOS IF, IF.IMAGEN) is a keyword to H2.
			else if( s.equalsIgnoreCase( "IF" ) && (is( t, next( t, i+1 ), "." ) || (prev( t, i-1 ) >= 0 && isWord( t.get( prev( t, i-1 ) ) )
				&& !BEFORE_EXPR.contains( t.get( prev( t, i-1 ) ).toUpperCase() ) && !is( t, next( t, i+1 ), "(" ) && !is( t, next( t, i+1 ), "EXISTS" )
				&& !is( t, next( t, i+1 ), "NOT" ))) ) t.set( i, "\"IF\"" );
		}
		switch( first ) {
			case "LOCK": return List.of();
			case "CREATE": return createTable( t );
			case "ALTER": return alterTable( t );
			case "COMMENT": return List.of( comment( t ) );
		}
		// SELECT EXCLUSIVE: H2 keeps the row versions apart by itself; UPDATE CASCADE: the keys
		// that refer to the row follow it through ON UPDATE CASCADE, which every foreign key gets.
		for( int i=0; i<t.size(); i++ ) {
			if( (is( t, i, "SELECT" ) && is( t, next( t, i+1 ), "EXCLUSIVE" ))
					|| (is( t, i, "UPDATE" ) && is( t, next( t, i+1 ), "CASCADE" )) ) {
				t.remove( next( t, i+1 ) );
			}
		}
		if( first.equals( "UPDATE" ) ) {
			// UPDATE T WHERE ... without SET touches the rows it finds and counts them: a column
			// set to itself does the same in H2.
			int tb = next( t, next( t, 0 )+1 ), w = next( t, tb+1 );
			if( w == t.size() || is( t, w, "WHERE" ) ) {
				String column = new java.util.TreeSet<>( columns.apply( t.get( tb ).replace( "\"", "" ).toUpperCase() ) ).first();
				t.add( w, " SET " + column + "=" + column + " " );
			}
		}
		if( first.equals( "INSERT" ) ) {
			int[] d = depths( t );
			for( int i=0; i<t.size(); i++ ) {
				if( d[i] == 0 && is( t, i, "INDEX" ) && is( t, next( t, i+1 ), "(" ) ) {
					List<List<String>> groups = new ArrayList<>();
					for( int j=i; j<t.size(); j++ )
						if( d[j] == 0 && is( t, j, "INDEX" ) ) {
							int open = next( t, j+1 ), close = open;
							while( !t.get( close ).equals( ")" ) ) close++;
							List<String> g = new ArrayList<>();
							for( String s : words( t.subList( open+1, close ) ) ) if( !s.equals( "," ) ) g.add( s );
							groups.add( g );
						}
					t = numberRows( new ArrayList<>( t.subList( 0, i ) ), groups, texts );
					break;
				}
			}
		}
		t = indexSeek( t );
		aggregates( t );
		labelQualified( t );
		nullTests( t );
		nullOrder( t );
		qualify( t, columns );
		if( first.equals( "SELECT" ) ) nullKeyJoins( t, columns );
		// The *= joins move their conditions ahead of the WHERE: numbered, the ? marks keep their values.
		if( String.join( "", t ).contains( "*=" ) ) for( int i=0, n=0; i<t.size(); i++ ) if( t.get( i ).equals( "?" ) ) t.set( i, "?" + ++n );
		t = outerJoins( t );
		return List.of( join( t, 0, t.size() ) );
	}

	/**
	 * In BD4 a join K=T.C whose key K is NULL keeps the row, with NULLs for T; a key that is set
	 * and matches nothing drops it. In the top WHERE of a SELECT, such a join with T (not the first
	 * table, after the tables that K reads) becomes K*=T.C, and (T.C IS NOT NULL OR K IS NULL) is
	 * added, so that outerJoins makes T a LEFT JOIN.
	 */
	private static void nullKeyJoins( List<String> t, Function<String,Set<String>> columns ) {
		int[] d = depths( t );
		int from = -1, where = -1, end = t.size();
		for( int i=0; i<t.size(); i++ ) {
			if( d[i] != 0 ) continue;
			if( from < 0 && is( t, i, "FROM" ) ) from = i;
			else if( from >= 0 && where < 0 && is( t, i, "WHERE" ) ) where = i;
			else if( where >= 0 && CLAUSE_END.contains( t.get( i ).toUpperCase() ) ) { end = i; break; }
			else if( from >= 0 && where < 0 && CLAUSE_END.contains( t.get( i ).toUpperCase() ) ) return;
		}
		if( from < 0 || where < 0 || orAtTop( t.subList( where+1, end ) ) ) return;
		List<String> aliases = new ArrayList<>(), names = new ArrayList<>();
		for( List<String> item : split( t, d, from+1, where ) ) {
			List<String> w = words( item );
			if( w.isEmpty() || w.contains( "(" ) || w.contains( "." ) ) return;
			names.add( w.get( 0 ).replace( "\"", "" ).toUpperCase() );
			aliases.add( w.get( w.size()-1 ).toUpperCase() );
		}
		if( aliases.size() < 2 ) return;
		// A first table that is itself joined with *= leaves no table to join the others to.
		for( int i=where+1; i+3<end; i++ )
			if( t.get( i ).equals( "*" ) && t.get( i+1 ).equals( "=" ) && t.get( next( t, i+2 ) ).equalsIgnoreCase( aliases.get( 0 ) ) ) return;
		List<String> conds = new ArrayList<>(), keep = new ArrayList<>();
		boolean changed = false;
		for( List<String> c : conjuncts( new ArrayList<>( t.subList( where+1, end ) ) ) ) {
			String text = join( c, 0, c.size() );
			List<String> w = words( c );
			int eq = w.indexOf( "=" ), n = w.size();
			int right = n == eq+4 && w.get( eq+2 ).equals( "." ) ? aliases.indexOf( w.get( eq+1 ).toUpperCase() ) : -1;
			int left = -2;
			if( eq == 1 && isWord( w.get( 0 ) ) ) {
				left = 0;
				for( int k=0; k<names.size(); k++ ) if( columns.apply( names.get( k ) ).contains( w.get( 0 ).toUpperCase() ) ) { left = k; break; }
			}
			else if( eq == 3 && w.get( 1 ).equals( "." ) ) left = aliases.indexOf( w.get( 0 ).toUpperCase() );
			if( right > 0 && left >= 0 && left < right && !text.contains( "*" ) ) {
				String key = join( w, 0, eq ), col = join( w, eq+1, n );
				conds.add( key + "*=" + col );
				keep.add( "(" + col + " IS NOT NULL OR " + key + " IS NULL)" );
				changed = true;
			}
			else conds.add( text );
		}
		if( !changed ) return;
		conds.addAll( keep );
		List<String> r = tokenize( " " + String.join( " AND ", conds ) + " " );
		t.subList( where+1, end ).clear();
		t.addAll( where+1, r );
	}

	/**
	 * A*=T.C in a WHERE clause is BD4's outer join: every row of the other tables is kept, with
	 * NULLs for T when none matches. The tables named on the right of *= become LEFT JOINs whose ON
	 * holds their *= conditions; the other tables of the FROM list are cross joined before them.
	 */
	private static List<String> outerJoins( List<String> t ) {
		for( ;; ) {
			int[] d = depths( t );
			int star = -1;
			for( int i=0; i+1<t.size() && star < 0; i++ ) if( t.get( i ).equals( "*" ) && t.get( i+1 ).equals( "=" ) ) star = i;
			if( star < 0 ) return t;
			int where = star;
			while( where >= 0 && !(d[where] <= d[star] && is( t, where, "WHERE" )) ) where--;
			if( where < 0 ) return t;
			int depth = d[where];
			int from = where;
			while( from >= 0 && !(d[from] == depth && is( t, from, "FROM" )) ) from--;
			if( from < 0 ) return t;
			int end = where+1;
			while( end < t.size() && d[end] >= depth && !(d[end] == depth && CLAUSE_END.contains( t.get( end ).toUpperCase() )) ) end++;
			if( orAtTop( t.subList( where+1, end ) ) ) return t;
			List<List<String>> conds = conjuncts( new ArrayList<>( t.subList( where+1, end ) ) );
			java.util.Map<String,List<String>> on = new java.util.LinkedHashMap<>();
			List<String> rest = new ArrayList<>();
			for( List<String> c : conds ) {
				List<String> w = words( c );
				int k = w.indexOf( "*" );
				if( k >= 0 && k+3 < w.size() && w.get( k+1 ).equals( "=" ) && w.get( k+3 ).equals( "." ) ) {
					on.computeIfAbsent( w.get( k+2 ).toUpperCase(), x -> new ArrayList<>() )
						.add( join( c, 0, c.size() ).replaceFirst( "\\*\\s*=", "=" ) );
				}else rest.add( join( c, 0, c.size() ) );
			}
			if( on.isEmpty() ) return t;
			List<String> inner = new ArrayList<>(), outer = new ArrayList<>();
			for( List<String> item : split( t, d, from+1, where ) ) {
				List<String> w = words( item );
				String text = join( item, 0, item.size() );
				List<String> conditions = w.isEmpty() ? null : on.get( w.get( w.size()-1 ).toUpperCase() );
				if( conditions != null ) outer.add( " LEFT JOIN " + text + " ON " + String.join( " AND ", conditions ) );
				else inner.add( text );
			}
			StringBuilder b = new StringBuilder( join( t, 0, from+1 ) ).append( ' ' ).append( String.join( " CROSS JOIN ", inner ) );
			for( String o : outer ) b.append( o );
			if( !rest.isEmpty() ) b.append( " WHERE " ).append( String.join( " AND ", rest ) );
			b.append( ' ' ).append( join( t, end, t.size() ) );
			t = tokenize( b.toString() );
		}
	}

	/**
	 * A procedure, or EXISTS('SELECT ...',args) (one BIT column EXISTS: whether the query finds a
	 * row), or QUERY('C TYPE','SELECT ...',args) (one column C: the query's first value), used as a table of a FROM list: BD4 runs it for each row of the tables before it and
	 * joins its rows to that row; a bare alias means its first column. H2 has no such join, so the
	 * caller fills a temporary table with the argument values (read from the tables before the
	 * call that the arguments name, in from) and the rows they give.
	 */
	static final class TableCall
	{
		String name, alias, from, sql;
		/** The arguments; for each, the number of its ? in the statement (0 when it is not a bare ?). */
		final List<String> args = new ArrayList<>();
		final List<Integer> params = new ArrayList<>();
	}

	/** The first table call of the statement, with sql holding the statement that reads it from the table temp. */
	static TableCall tableCall( String sql, java.util.function.Predicate<String> isProcedure, String temp,
			Function<String,Set<String>> columns ) {
		List<String> t = tokenize( sql );
		int[] d = depths( t );
		for( int i=0; i<t.size(); i++ ) {
			int open = next( t, i+1 ), p = prev( t, i-1 );
			if( !isWord( t.get( i ) ) || open >= t.size() || !t.get( open ).equals( "(" ) || p < 0
					|| !(t.get( p ).equals( "," ) || is( t, p, "FROM" )) ) continue;
			String name = t.get( i ).toUpperCase();
			if( name.equals( "EXISTS" ) || name.equals( "QUERY" ) ? !t.get( next( t, open+1 ) ).startsWith( "'" ) : !isProcedure.test( name ) ) continue;
			int from = p;
			while( from >= 0 && !(d[from] == d[i] && (is( t, from, "FROM" ) || is( t, from, "SELECT" ) || CLAUSE_END.contains( t.get( from ).toUpperCase() ))) ) from--;
			if( from < 0 || !is( t, from, "FROM" ) ) continue;
			TableCall c = new TableCall();
			c.name = c.alias = name;
			int close = open+1;
			while( !(t.get( close ).equals( ")" ) && d[close] == d[open]) ) close++;
			int end = close+1, a = next( t, end );
			if( a < t.size() && isWord( t.get( a ) ) && !CLAUSE_END.contains( t.get( a ).toUpperCase() ) ) {
				c.alias = t.get( a );
				end = a+1;
			}
			int marks = 0;
			for( int k=0; k<open; k++ ) if( t.get( k ).equals( "?" ) ) marks++;
			List<String> conds = new ArrayList<>();
			for( List<String> arg : split( t, d, open+1, close ) ) {
				String text = join( arg, 0, arg.size() );
				if( text.isEmpty() ) continue;
				c.args.add( text );
				c.params.add( text.equals( "?" ) ? ++marks : 0 );
				if( !text.equals( "?" ) && !text.startsWith( "'" ) && !Character.isDigit( text.charAt( 0 ) ) )
					conds.add( c.alias + ".BD4ARG" + c.args.size() + " IS NOT DISTINCT FROM (" + text + ")" );
			}
			// The argument values come from the tables before the call that the arguments name
			List<List<String>> items = p == from ? List.of() : split( t, d, from+1, p );
			Set<Integer> used = new java.util.TreeSet<>();
			for( int k=open+1; k<close; k++ ) {
				if( !isWord( t.get( k ) ) || t.get( k ).startsWith( "\"" ) || t.get( prev( t, k-1 ) ).equals( "." ) ) continue;
				boolean qualifier = t.get( next( t, k+1 ) ).equals( "." );
				for( int j=0; j<items.size(); j++ ) {
					List<String> w = words( items.get( j ) );
					if( qualifier ? w.get( w.size()-1 ).equalsIgnoreCase( t.get( k ) )
							: columns.apply( w.get( 0 ).toUpperCase() ).contains( t.get( k ).toUpperCase() ) ) {
						used.add( j );
						break;
					}
				}
			}
			List<String> named = new ArrayList<>();
			for( int j : used ) named.add( join( items.get( j ), 0, items.get( j ).size() ) );
			c.from = String.join( ",", named );
			int stop = end;
			while( stop < t.size() && d[stop] >= d[i] && !(d[stop] == d[i] && CLAUSE_END.contains( t.get( stop ).toUpperCase() )) ) stop++;
			StringBuilder b = new StringBuilder( join( t, 0, i ) ).append( ' ' ).append( temp ).append( ' ' ).append( c.alias ).append( ' ' );
			b.append( join( t, end, stop ) );
			int whereEnd = stop;
			if( is( t, stop, "WHERE" ) ) {
				whereEnd = stop+1;
				while( whereEnd < t.size() && d[whereEnd] >= d[i] && !(d[whereEnd] == d[i] && CLAUSE_END.contains( t.get( whereEnd ).toUpperCase() )) ) whereEnd++;
				conds.add( "(" + join( t, stop+1, whereEnd ) + ")" );
			}
			if( !conds.isEmpty() ) b.append( " WHERE " ).append( String.join( " AND ", conds ) );
			c.sql = b.append( ' ' ).append( join( t, whereEnd, t.size() ) ).toString();
			return c;
		}
		return null;
	}

	/**
	 * INSERT ... INDEX (C) INDEX (K1,K2,N): BD4 numbers the new row, each group's last column
	 * taking the next value among the rows that share the group's other columns. A text column
	 * takes the value given (none: '') followed by the next number among the group's values that
	 * are that prefix followed by digits (SERIE 'M-' gives 'M-3' after 'M-2'). The statement ends
	 * with the comment KEY_MARK T.C of the first group, whose number in the new row executeUpdate gives.
	 */
	private static List<String> numberRows( List<String> t, List<List<String>> groups, Function<String,Set<String>> texts ) {
		int[] d = depths( t );
		int open = t.indexOf( "(" ), close = open, values = -1;
		while( !(t.get( close ).equals( ")" ) && d[close] == 0) ) close++;
		for( int i=close; i<t.size(); i++ ) if( is( t, i, "VALUES" ) ) { values = i; break; }
		if( open < 0 || values < 0 ) return t;
		String table = t.get( next( t, next( t, next( t, 0 )+1 )+1 ) );
		for( int i=close, n=0; i<t.size(); i++ ) if( t.get( i ).equals( "?" ) ) t.set( i, "?" + ++n );
		d = depths( t );
		int vOpen = next( t, values+1 ), vClose = vOpen;
		while( !(t.get( vClose ).equals( ")" ) && d[vClose] == 0) ) vClose++;
		List<String> cols = new ArrayList<>(), vals = new ArrayList<>();
		for( List<String> c : split( t, d, open+1, close ) ) cols.add( join( c, 0, c.size() ).toUpperCase() );
		for( List<String> v : split( t, d, vOpen+1, vClose ) ) vals.add( join( v, 0, v.size() ) );
		StringBuilder addCols = new StringBuilder(), addVals = new StringBuilder();
		for( List<String> g : groups ) {
			String numbered = g.get( g.size()-1 ).toUpperCase();
			int at = cols.indexOf( numbered );
			boolean text = texts.apply( table.replace( "\"", "" ).toUpperCase() ).contains( numbered );
			String prefix = "COALESCE(" + (at >= 0 ? vals.get( at ) : "NULL") + ",'')", rest = "SUBSTRING(" + numbered + ",LENGTH(" + prefix + ")+1)";
			StringBuilder sub = new StringBuilder( "(SELECT COALESCE(MAX(" ).append( text ? "CAST(" + rest + " AS BIGINT)" : numbered ).append( "),0)+1 FROM " ).append( table );
			sub.append( " WHERE " ).append( text ? "LEFT(" + numbered + ",LENGTH(" + prefix + "))=" + prefix + " AND REGEXP_LIKE(" + rest + ",'^[0-9]+$')" : "TRUE" );
			for( int k=0; k<g.size()-1; k++ ) {
				int key = cols.indexOf( g.get( k ).toUpperCase() );
				if( key >= 0 ) sub.append( " AND " ).append( g.get( k ) ).append( '=' ).append( vals.get( key ) );
			}
			if( text ) {
				String value = prefix + "||" + sub + ")";
				if( at >= 0 ) vals.set( at, value );
				else { addCols.append( ',' ).append( numbered ); addVals.append( ',' ).append( value ); }
				continue;
			}
			// A numbered column that the statement lists keeps the value given, or takes the next one when it is NULL.
			if( at >= 0 ) {
				vals.set( at, "COALESCE(" + vals.get( at ) + "," + sub + "))" );
				continue;
			}
			addCols.append( ',' ).append( numbered );
			addVals.append( ',' ).append( sub ).append( ')' );
		}
		String sql = join( t, 0, close ) + addCols + join( t, close, vOpen+1 ) + String.join( ",", vals ) + addVals + join( t, vClose, t.size() )
			+ " /*" + KEY_MARK + " " + table + "." + groups.get( 0 ).get( groups.get( 0 ).size()-1 ) + "*/";
		return tokenize( sql );
	}
	static final String KEY_MARK = "BD4KEY";

	/** ORDER BY ... INDEX C1=?,C2>? : the INDEX conditions join the WHERE clause of their SELECT. */
	private static List<String> indexSeek( List<String> t ) {
		for( ;; ) {
			int[] d = depths( t );
			int ix = -1;
			for( int i=0; i<t.size() && ix < 0; i++ ) if( is( t, i, "INDEX" ) ) ix = i;
			if( ix < 0 ) return t;
			int end = ix+1;
			while( end < t.size() && d[end] >= d[ix] && !(d[end] == d[ix] && (is( t, end, "FOR" ) || is( t, end, "UNION" ))) ) end++;
			int start = ix;
			while( start > 0 && !(d[start] == d[ix] && is( t, start, "SELECT" )) ) start--;
			int where = -1, insert = ix;
			for( int i=start; i<ix; i++ ) {
				if( d[i] != d[ix] ) continue;
				if( is( t, i, "WHERE" ) ) where = i;
				if( (is( t, i, "GROUP" ) || is( t, i, "HAVING" ) || is( t, i, "ORDER" )) && insert == ix ) insert = i;
			}
			List<String> conds = new ArrayList<>();
			// The ORDER BY columns that run DESC: on them the index runs downwards.
			Set<String> desc = new HashSet<>();
			for( int i=start; i<ix; i++ )
				if( d[i] == d[ix] && is( t, i, "ORDER" ) )
					for( List<String> o : split( t, d, next( t, next( t, i+1 )+1 ), ix ) ) {
						List<String> w = words( o );
						if( w.size() > 1 && w.get( w.size()-1 ).equalsIgnoreCase( "DESC" ) ) desc.add( w.get( w.size()-2 ).toUpperCase() );
					}
			// An INDEX range is a seek on the key: C>x starts at x and C<y ends at y, both included,
			// in the index's order (so on a DESC column C<y reads the values from y up). Past the first
			// column of the seek, C=? finds a NULL key too (ARTICULO=?,ARTSERIE=? with no serial); a
			// NULL in the first column finds nothing.
			for( List<String> c : split( t, d, ix+1, end ) ) {
				String cond = join( c, 0, c.size() );
				java.util.regex.Matcher m = Pattern.compile( "^([\\w.\"#]+)\\s*([<>=])(?![=>])" ).matcher( cond );
				if( m.find() ) {
					String name = m.group( 1 ).toUpperCase(), op = m.group( 2 );
					if( desc.contains( name ) || desc.contains( name.substring( name.lastIndexOf( '.' )+1 ) ) ) op = op.equals( "<" ) ? ">" : op.equals( ">" ) ? "<" : op;
					String bound = cond.substring( m.end() ).trim();
					if( op.equals( "=" ) ) { if( !conds.isEmpty() ) cond = m.group( 1 ) + " IS NOT DISTINCT FROM " + bound; }
					// A bound given as a NULL parameter leaves that end of the range open.
					else cond = m.group( 1 ) + op + "=" + (bound.equals( "?" ) ? "COALESCE(?," + m.group( 1 ) + ")" : bound);
				}
				conds.add( "(" + cond + ")" );
			}
			List<String> r = new ArrayList<>();
			if( where >= 0 ) {
				r.addAll( t.subList( 0, where+1 ) );
				r.add( " (" );
				r.addAll( t.subList( where+1, insert ) );
				r.add( ") AND " + String.join( " AND ", conds ) + " " );
			}else {
				r.addAll( t.subList( 0, insert ) );
				r.add( " WHERE " + String.join( " AND ", conds ) + " " );
			}
			r.addAll( t.subList( insert, ix ) );
			r.addAll( t.subList( end, t.size() ) );
			t = tokenize( join( r, 0, r.size() ) );
		}
	}

	/**
	 * A SELECT of SUM, MAX, MIN, AVG or COUNT without GROUP BY gives one row: the ORDER BY of its
	 * INDEX goes (H2 refuses to order it by columns it doesn't group), and SUM(C) is read back as C,
	 * SUM(T.C) as T.C, as BD4 labels them. A SUM of no rows is 0 in BD4, not NULL (ProjectSummary adds
	 * each job's QUERY SUM of its TRABAGAS, which most jobs lack).
	 */
	private static void aggregates( List<String> t ) {
		for( int s=t.size()-1; s>=0; s-- ) {
			if( !is( t, s, "SELECT" ) ) continue;
			int[] d = depths( t );
			int from = s+1, end, order = -1;
			boolean grouped = false;
			while( from < t.size() && d[from] >= d[s] && !(d[from] == d[s] && is( t, from, "FROM" )) ) from++;
			for( end = from; end < t.size() && d[end] >= d[s] && !(d[end] == d[s] && (is( t, end, "UNION" ) || is( t, end, "FOR" ))); end++ ) {
				if( d[end] == d[s] && is( t, end, "GROUP" ) ) grouped = true;
				if( d[end] == d[s] && is( t, end, "ORDER" ) ) order = end;
			}
			if( grouped ) continue;
			List<int[]> items = new ArrayList<>();
			int start = s+1;
			for( int i=s+1; i<=from; i++ ) if( i == from || (d[i] == d[s] && t.get( i ).equals( "," )) ) { items.add( new int[] { start, i } ); start = i+1; }
			boolean aggregate = false;
			List<String> labels = new ArrayList<>();
			for( int[] item : items ) {
				List<String> w = words( t.subList( item[0], item[1] ) );
				boolean f = w.size() > 2 && w.get( 0 ).toUpperCase().matches( "SUM|MAX|MIN|AVG|COUNT" ) && w.get( 1 ).equals( "(" );
				aggregate |= f;
				labels.add( f && w.size() == 4 && isWord( w.get( 2 ) ) ? w.get( 2 )
					: f && w.size() == 6 && w.get( 3 ).equals( "." ) ? "\"" + (w.get( 2 ) + "." + w.get( 4 )).toUpperCase() + "\"" : null );
			}
			if( !aggregate ) continue;
			if( order >= 0 ) t.subList( order, end ).clear();
			for( int k=items.size()-1; k>=0; k-- ) {
				if( labels.get( k ) != null ) t.add( items.get( k )[1], " AS " + labels.get( k ) + " " );
				int a = next( t, items.get( k )[0] ), open = next( t, a+1 ), b = prev( t, items.get( k )[1]-1 );
				boolean sum = is( t, a, "SUM" ) && open < b && t.get( open ).equals( "(" ) && t.get( b ).equals( ")" );
				for( int i=open+1; sum && i<b; i++ ) sum = d[i] > d[s];
				if( sum ) {
					t.addAll( b+1, List.of( ",", "0", ")" ) );
					t.addAll( a, List.of( "COALESCE", "(" ) );
				}
			}
		}
	}

	/**
	 * A selected T.C is read back under the name "T.C" in BD4 (rs.getString("C.NOMBRE"), the
	 * column's name); H2 names it C, so it gets "T.C" as its alias, which Bd4Connection reports
	 * as its name, and its label as C, as BD4 labels it.
	 */
	private static void labelQualified( List<String> t ) {
		int[] d = depths( t );
		for( int s=0; s<t.size(); s++ ) {
			if( !is( t, s, "SELECT" ) ) continue;
			int end = s+1;
			while( end < t.size() && d[end] >= d[s] && !(d[end] == d[s] && is( t, end, "FROM" )) ) end++;
			List<Integer> itemEnds = new ArrayList<>();
			List<Integer> itemStarts = new ArrayList<>();
			itemStarts.add( s+1 );
			for( int i=s+1; i<end; i++ ) if( d[i] == d[s] && t.get( i ).equals( "," ) ) { itemEnds.add( i ); itemStarts.add( i+1 ); }
			itemEnds.add( end );
			for( int k=itemStarts.size()-1; k>=0; k-- ) {
				List<String> w = words( t.subList( itemStarts.get( k ), itemEnds.get( k ) ) );
				if( !w.isEmpty() && (is( w, 0, "DISTINCT" ) || is( w, 0, "ALL" )) ) w = w.subList( 1, w.size() );
				// The alias IF, which translate quotes, keeps its label too (IF.IMAGEN).
				if( w.size() == 3 && (isWord( w.get( 0 ) ) && !w.get( 0 ).startsWith( "\"" ) || w.get( 0 ).equals( "\"IF\"" ))
						&& w.get( 1 ).equals( "." ) && isWord( w.get( 2 ) ) && !w.get( 2 ).startsWith( "\"" ) )
					t.add( itemEnds.get( k ), " AS \"" + (w.get( 0 ).replace( "\"", "" ) + "." + w.get( 2 )).toUpperCase() + "\" " );
			}
			d = depths( t );
		}
	}

	/**
	 * C=NULL and C<>NULL (and NULL=C, NULL<>C) test for NULL in BD4; in the SET list of an UPDATE they stay.
	 * As NULL is a value there, C<>'text' holds for a NULL C too (CanonLines: the article lines, CANON=NULL,
	 * are the lines WHERE CANON<>'A'): IS DISTINCT FROM.
	 */
	private static void nullTests( List<String> t ) {
		int[] d = depths( t );
		boolean inSet = false;
		for( int i=0; i<t.size(); i++ ) {
			if( d[i] == 0 && is( t, i, "SET" ) ) inSet = true;
			if( d[i] == 0 && is( t, i, "WHERE" ) ) inSet = false;
			if( !inSet && (t.get( i ).equals( "<>" ) || t.get( i ).equals( "!=" )) && next( t, i+1 ) < t.size()
					&& t.get( next( t, i+1 ) ).startsWith( "'" ) ) t.set( i, " IS DISTINCT FROM " );
			if( !inSet && is( t, i, "NULL" ) ) {
				int p = prev( t, i-1 );
				if( p < 0 ) continue;
				if( t.get( p ).equals( "=" ) ) t.set( p, " IS " );
				else if( t.get( p ).equals( "<>" ) || t.get( p ).equals( "!=" ) ) t.set( p, " IS NOT " );
				else {
					// NULL first (BudgetConverter: "NULL=CANON"): the column, T.C too, takes its place
					int n = next( t, i+1 ), o = n < t.size() ? next( t, n+1 ) : t.size(), e = o;
					if( o >= t.size() || !(t.get( n ).equals( "=" ) || t.get( n ).equals( "<>" ) || t.get( n ).equals( "!=" )) ) continue;
					while( next( t, e+1 ) < t.size() && t.get( next( t, e+1 ) ).equals( "." ) ) e = next( t, next( t, e+1 )+1 );
					if( e >= t.size() ) continue;
					t.set( e, t.get( e ) + (t.get( n ).equals( "=" ) ? " IS NULL" : " IS NOT NULL") );
					t.set( i, "" );
					t.set( n, "" );
				}
			}
		}
	}

	/**
	 * NULL, a value in BD4, is also the lowest: a column compared with <, >, <=, >= with another column that
	 * is NULL gives true or false as with any lower value (ContractBilling: FECHABAJ>H.FACHASTA holds for a
	 * line never billed, whose H.FACHASTA is NULL), where H2 gives unknown.
	 */
	private static void nullOrder( List<String> t ) {
		for( int i=0; i<t.size(); i++ ) {
			String op = t.get( i );
			int a = prev( t, i-1 ), b = next( t, i+1 );
			if( !op.matches( "[<>]=?" ) || a < 0 || b >= t.size() || !isWord( t.get( a ) ) || !isWord( t.get( b ) ) ) continue;
			// Each side a whole column, C or T.C
			int a0 = is( t, prev( t, a-1 ), "." ) ? prev( t, prev( t, a-1 )-1 ) : a;
			int b1 = is( t, next( t, b+1 ), "." ) ? next( t, next( t, b+1 )+1 ) : b;
			int p = prev( t, a0-1 ), n = next( t, b1+1 );
			if( p >= 0 && !t.get( p ).matches( "[(,]" ) && !BEFORE_EXPR.contains( t.get( p ).toUpperCase() )
					|| n < t.size() && !t.get( n ).matches( "[),]" ) && !isWord( t.get( n ) ) ) continue;
			String l = join( t, a0, a+1 ), r = join( t, b, b1+1 );
			String low = op.startsWith( "<" ) ? l : r, high = op.startsWith( "<" ) ? r : l;
			List<String> c = tokenize( "COALESCE(" + l + op + r + "," + low + " IS NULL" + (op.length() == 1 ? " AND " + high + " IS NOT NULL" : "") + ")" );
			t.subList( a0, b1+1 ).clear();
			t.addAll( a0, c );
			i = a0 + c.size();
		}
	}

	/** Qualifies the columns that more than one table of a FROM list has with the first of them. */
	private static void qualify( List<String> t, Function<String,Set<String>> columns ) {
		int[] d = depths( t );
		for( int s=0; s<t.size(); s++ ) {
			if( !is( t, s, "SELECT" ) ) continue;
			int end = s;
			while( end < t.size() && d[end] >= d[s] && !(d[end] == d[s] && is( t, end, "UNION" )) ) end++;
			boolean[] own = new boolean[t.size()];
			for( int i=s; i<end; i++ ) {
				own[i] = true;
				if( d[i] > d[s] && is( t, i, "SELECT" ) && t.get( prev( t, i-1 ) ).equals( "(" ) ) {
					int j = i;
					while( j < end && d[j] >= d[i] ) own[j++] = false;
					i = j-1;
				}
			}
			int from = -1, fromEnd = end;
			for( int i=s; i<end; i++ ) {
				if( !own[i] || d[i] != d[s] ) continue;
				if( from < 0 && is( t, i, "FROM" ) ) from = i;
				else if( from >= 0 && CLAUSE_END.contains( t.get( i ).toUpperCase() ) ) { fromEnd = i; break; }
			}
			if( from < 0 ) continue;
			List<String[]> tables = new ArrayList<>();
			List<List<String>> refs = new ArrayList<>();
			for( List<String> item : split( t, d, from+1, fromEnd ) ) {
				// "A LEFT JOIN B X ON ..." names a table after each JOIN, up to its ON.
				List<String> ref = new ArrayList<>();
				boolean on = false;
				for( String s2 : words( item ) ) {
					String u = s2.toUpperCase();
					if( u.equals( "JOIN" ) ) { refs.add( ref ); ref = new ArrayList<>(); on = false; }
					else if( u.equals( "ON" ) || u.equals( "USING" ) ) on = true;
					else if( !on && !JOIN_WORDS.contains( u ) ) ref.add( s2 );
				}
				refs.add( ref );
			}
			for( List<String> w : refs ) {
				if( w.isEmpty() ) continue;
				while( w.size() > 2 && w.get( 1 ).equals( "." ) ) {
					w.set( 0, w.get( 0 ) + "." + w.get( 2 ) );
					w.subList( 1, 3 ).clear();
				}
				String name = w.get( 0 ).replace( "\"", "" ).toUpperCase();
				tables.add( new String[] { name, w.size() > 1 ? w.get( w.size()-1 ) : w.get( 0 ) } );
			}
			if( tables.size() < 2 ) continue;
			List<Set<String>> cols = new ArrayList<>();
			for( String[] table : tables ) cols.add( columns.apply( table[0] ) );
			for( int i=s; i<end; i++ ) {
				if( !own[i] || (i > from && i < fromEnd) || !isWord( t.get( i ) ) || t.get( i ).startsWith( "\"" ) ) continue;
				String p = prev( t, i-1 ) >= 0 ? t.get( prev( t, i-1 ) ) : "";
				String n = t.get( next( t, i+1 ) < t.size() ? next( t, i+1 ) : i );
				if( p.equals( "." ) || n.equals( "." ) || n.equals( "(" ) || p.equals( ")" )
						|| (isWord( p ) && !BEFORE_EXPR.contains( p.toUpperCase() )) ) continue;
				String name = t.get( i ).toUpperCase();
				int found = -1, count = 0;
				for( int k=0; k<tables.size(); k++ ) {
					if( cols.get( k ).contains( name ) ) {
						if( found < 0 ) found = k;
						count++;
					}
				}
				if( count > 1 ) t.set( i, tables.get( found )[1] + "." + t.get( i ) );
			}
		}
	}

	private static boolean orAtTop( List<String> c ) {
		int[] d = depths( c );
		for( int i=0; i<c.size(); i++ ) if( d[i] == 0 && is( c, i, "OR" ) ) return true;
		return false;
	}
	/** Splits a condition at its top AND's, opening the parentheses that hold a whole conjunct. */
	private static List<List<String>> conjuncts( List<String> c ) {
		List<List<String>> r = new ArrayList<>();
		int[] d = depths( c );
		List<String> cur = new ArrayList<>();
		for( int i=0; i<=c.size(); i++ ) {
			if( i < c.size() && !(d[i] == 0 && is( c, i, "AND" )) ) { cur.add( c.get( i ) ); continue; }
			int a = next( cur, 0 ), z = prev( cur, cur.size()-1 );
			if( a < z && cur.get( a ).equals( "(" ) && cur.get( z ).equals( ")" ) && depths( cur )[z] == depths( cur )[a]
					&& !orAtTop( cur.subList( a+1, z ) ) && closes( cur, a ) == z )
				r.addAll( conjuncts( new ArrayList<>( cur.subList( a+1, z ) ) ) );
			else r.add( cur );
			cur = new ArrayList<>();
		}
		return r;
	}
	private static int closes( List<String> c, int open ) {
		int[] d = depths( c );
		for( int i=open+1; i<c.size(); i++ ) if( c.get( i ).equals( ")" ) && d[i] == d[open] ) return i;
		return -1;
	}

	/** CREATE TABLE with BD4 types; a #table becomes a local temporary table of the session. */
	private static List<String> createTable( List<String> t ) {
		int[] d = depths( t );
		int k = next( t, next( t, 0 )+1 ), tb = next( t, k+1 ), open = t.indexOf( "(" );
		if( open < 0 || !is( t, k, "TABLE" ) ) return List.of( join( t, 0, t.size() ) );
		String table = t.get( tb );
		int close = open+1;
		while( close < t.size() && !(t.get( close ).equals( ")" ) && d[close] == d[open]) ) close++;
		List<String> defs = new ArrayList<>();
		List<String> indexes = new ArrayList<>();
		for( List<String> def : split( t, d, open+1, close ) ) {
			List<String> w = words( def );
			// INDEX (cols) among the columns: a secondary index of the table.
			if( !w.isEmpty() && w.get( 0 ).equalsIgnoreCase( "INDEX" ) )
				indexes.add( "CREATE INDEX " + constraintName( "IX", table, w ) + " ON " + table + " " + String.join( "", w.subList( 1, w.size() ) ) );
			else defs.add( definition( table, w, false ) );
		}
		boolean temp = table.startsWith( "\"#" );
		// A # table is the session's own: it goes without the index.
		if( temp ) indexes.clear();
		List<String> out = new ArrayList<>();
		// A # table lasts for the session until it is made again.
		if( temp ) out.add( "DROP TABLE IF EXISTS " + table );
		out.add( (temp ? "CREATE LOCAL TEMPORARY TABLE " : "CREATE TABLE ") + table + " (" + String.join( ",", defs ) + ")"
			+ (temp ? " TRANSACTIONAL" : "") );
		out.addAll( indexes );
		return out;
	}

	/** One item of a table definition: a constraint, or a column (an ADD may lead with a position). */
	private static String definition( String table, List<String> w, boolean add ) {
		String head = w.isEmpty() ? "" : w.get( 0 ).toUpperCase();
		if( head.equals( "PRIMARY" ) ) return String.join( " ", w );
		if( head.equals( "UNIQUE" ) ) {
			List<String> cols = new ArrayList<>();
			for( String s : w ) if( !s.equalsIgnoreCase( "DESC" ) && !s.equalsIgnoreCase( "ASC" ) ) cols.add( s );
			return named( "UQ", table, cols ) + join( cols, 0, cols.size() ).replace( "UNIQUE", "UNIQUE " );
		}
		if( head.equals( "FOREIGN" ) ) {
			String fk = String.join( " ", w );
			return named( "FK", table, w ) + fk + (fk.toUpperCase().contains( "ON UPDATE" ) ? "" : " ON UPDATE CASCADE");
		}
		int i = !w.isEmpty() && Character.isDigit( w.get( 0 ).charAt( 0 ) ) ? 1 : 0;
		StringBuilder b = new StringBuilder( w.get( i++ ) );
		String type = "";
		for( ; i<w.size(); i++ ) {
			String s = w.get( i ).toUpperCase(), n = i+1 < w.size() ? w.get( i+1 ) : "";
			boolean args = n.equals( "(" );
			if( s.equals( "LONG" ) && n.equalsIgnoreCase( "CHAR" ) ) { type = "CHARACTER VARYING"; i++; }
			else if( s.equals( "LONG" ) && (n.equalsIgnoreCase( "BINARY" ) || n.equalsIgnoreCase( "BIT" )) ) { type = "BINARY VARYING"; i++; }
			else if( s.equals( "CHAR" ) || s.equals( "NCHAR" ) || s.equals( "CHARACTER" ) ) type = args ? "CHARACTER VARYING(" + w.get( i+2 ) + ")" : "CHARACTER VARYING";
			else if( s.equals( "BINARY" ) ) type = args ? "BINARY VARYING(" + w.get( i+2 ) + ")" : "BINARY VARYING";
			else if( s.equals( "BIT" ) ) type = "BOOLEAN";
			else if( s.equals( "STRUCT" ) ) type = "JAVA_OBJECT";  // a structure (XMap), kept serialized
			else if( s.equals( "DECIMAL" ) ) type = args && w.get( i+3 ).equals( ")" ) ? "DECIMAL(31," + w.get( i+2 ) + ")"
				: args ? "DECIMAL(" + w.get( i+2 ) + "," + w.get( i+4 ) + ")" : "DECFLOAT";
			else { b.append( ' ' ).append( w.get( i ) ); continue; }
			b.append( ' ' ).append( type );
			if( args ) while( !w.get( i ).equals( ")" ) ) i++;
		}
		String def = b.toString();
		String u = def.toUpperCase();
		if( add && u.contains( "NOT NULL" ) && !u.contains( "DEFAULT" ) ) {
			String value = type.startsWith( "CHARACTER" ) ? "''" : type.equals( "BOOLEAN" ) ? "FALSE"
				: u.contains( " TIME" ) ? "TIME '00:00:00'" : u.contains( " DATE" ) ? null : "0";
			if( value != null ) def = def.replaceFirst( "(?i)\\s*NOT NULL", " DEFAULT " + value + " NOT NULL" );
		}
		return def;
	}

	/** Keys of temporary tables stay unnamed: each session has its own copy of the table. */
	private static String named( String kind, String table, List<String> w ) {
		return table.startsWith( "\"#" ) ? "" : "CONSTRAINT " + constraintName( kind, table, w ) + " ";
	}

	/** Foreign keys, unique keys and indexes get names from their table and columns, so DROP can find them. */
	private static String constraintName( String kind, String table, List<String> w ) {
		StringBuilder b = new StringBuilder( kind ).append( '_' ).append( table.replace( "\"", "" ).replace( "#", "" ) );
		for( String s : w ) if( isWord( s ) && !s.toUpperCase().matches( "FOREIGN|KEY|UNIQUE|REFERENCES|INDEX|ASC|DESC" ) ) {
			if( s.equalsIgnoreCase( "ON" ) ) break;
			b.append( '_' ).append( s.toUpperCase() );
		}
		return b.toString();
	}

	/**
	 * ALTER TABLE T (ADD n C TYPE, ALTER C TYPE, DROP C, DROP FOREIGN KEY (..) REFERENCES R, ADD UNIQUE (..),
	 * ADD INDEX (..), DROP INDEX (..)); an index, like a key, is named after its table and columns.
	 */
	private static List<String> alterTable( List<String> t ) {
		int[] d = depths( t );
		int tb = next( t, next( t, next( t, 0 )+1 )+1 );
		String table = t.get( tb );
		int from = next( t, tb+1 ), to = t.size();
		if( from < t.size() && t.get( from ).equals( "(" ) ) {
			from++;
			to = prev( t, t.size()-1 );
		}
		List<String> out = new ArrayList<>();
		for( List<String> item : split( t, d, from, to ) ) {
			List<String> w = words( item );
			if( w.isEmpty() ) continue;
			String op = w.get( 0 ).toUpperCase(), what = w.size() > 1 ? w.get( 1 ).toUpperCase() : "";
			List<String> rest = w.subList( 1, w.size() );
			String prefix = "ALTER TABLE " + table + " ";
			if( what.equals( "INDEX" ) && op.equals( "ADD" ) )
				out.add( "CREATE INDEX " + constraintName( "IX", table, rest ) + " ON " + table + " " + join( item, item.indexOf( "(" ), item.size() ) );
			else if( what.equals( "INDEX" ) && op.equals( "DROP" ) ) out.add( "DROP INDEX " + constraintName( "IX", table, rest ) );
			else if( op.equals( "ADD" ) && (what.equals( "UNIQUE" ) || what.equals( "FOREIGN" ) || what.equals( "PRIMARY" )) )
				out.add( prefix + "ADD " + definition( table, rest, false ) );
			// An added NOT NULL column holds its empty value, also where an INSERT writes it null.
			else if( op.equals( "ADD" ) ) out.add( prefix + "ADD COLUMN " + definition( table, rest, true ).replaceFirst( "(DEFAULT \\S+( '[^']*')?) NOT NULL", "$1 DEFAULT ON NULL NOT NULL" ) );
			else if( op.equals( "ALTER" ) ) out.add( prefix + "ALTER COLUMN " + definition( table, rest, true ) );
			else if( op.equals( "DROP" ) && (what.equals( "FOREIGN" ) || what.equals( "UNIQUE" )) )
				out.add( prefix + "DROP CONSTRAINT " + constraintName( what.equals( "UNIQUE" ) ? "UQ" : "FK", table, rest ) );
			else if( op.equals( "DROP" ) && what.equals( "PRIMARY" ) ) out.add( prefix + "DROP PRIMARY KEY" );
			else if( op.equals( "DROP" ) ) out.add( prefix + "DROP COLUMN " + w.get( 1 ) );
			else out.add( prefix + String.join( " ", w ) );
		}
		return out;
	}

	/** COMMENT ON T.C IS '...' and COMMENT ON T IS '...'. */
	private static String comment( List<String> t ) {
		int on = next( t, next( t, 0 )+1 );
		int name = next( t, on+1 );
		boolean column = is( t, next( t, name+1 ), "." );
		return "COMMENT ON " + (column ? "COLUMN " : "TABLE ") + join( t, name, t.size() );
	}
}
