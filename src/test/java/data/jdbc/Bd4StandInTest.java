/*
 * Exercises the data.jdbc connection layer that accepts the program's BD4 SQL, each test on its
 * own database named after it in a temporary folder: INDEX key ranges, procedures called with CALL
 * or used as tables, the built-in procedures, translated statement forms, value types,
 * transactions, file copies, users and sudo. Two procedure classes written the way the program
 * writes them are registered with XDriver, under the names the SQL uses, before any test runs.
 * Each follows the same protocol: run opens a result set, and nextRow turns one row at a time into
 * an SQLRow until it returns null. The helpers open, update and count keep the tests short.
 */
package data.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/** The BD4 stand-in (stubs/data/jdbc) over H2 files in a temporary folder. */
class Bd4StandInTest
{
	/**
	 * Static because the static setUp reads it to set the data folder.
	 */
	@TempDir
	static Path folder;

	/** A procedure as the program writes them: rows of the table T with CODIGO >= the argument. */
	public static class ListFrom extends TypedConnection
	{
		private ResultSet rs;

		@Override
		public void run( XArray args ) throws SQLException {
			defineColumns( "CODIGO INTEGER, NOMBRE CHAR" );
			// With argument 2 the INDEX range reads rows 2 then 3, which the CALL test expects.
			PreparedStatement ps = prepareStatement2( "SELECT CODIGO,NOMBRE FROM T ORDER BY CODIGO INDEX CODIGO>=?" );
			ps.setObject( 1, args.getInteger( 0 ) );
			rs = ps.executeQuery();
		}
		@Override
		public SQLRow nextRow() throws SQLException {
			if( !rs.next() ) return null;
			SQLRow row = newRow();
			row.set( "CODIGO", rs.getObject( 1 ) );
			row.set( "NOMBRE", rs.getObject( 2 ) );
			return row;
		}
	}

	/** A procedure used as a table: the children of the argument from the second argument on. */
	public static class Children extends TypedConnection
	{
		private ResultSet rs;

		@Override
		public void run( XArray args ) throws SQLException {
			defineColumns( "CODIGO INTEGER" );
			PreparedStatement ps = prepareStatement2( "SELECT CODIGO FROM A WHERE PADRE=? AND CODIGO>=? ORDER BY CODIGO" );
			ps.setObject( 1, args.get( 0 ) );
			ps.setObject( 2, args.get( 1 ) );
			rs = ps.executeQuery();
		}
		@Override
		public SQLRow nextRow() throws SQLException {
			if( !rs.next() ) return null;
			SQLRow row = newRow();
			row.set( "CODIGO", rs.getObject( 1 ) );
			return row;
		}
	}

	/**
	 * The data folder must be set before the first connection, and both procedures registered
	 * before any CALL names them.
	 */
	@BeforeAll
	static void setUp() {
		System.setProperty( "bd4.data", folder.toString() );
		XDriver.register( "T_LIST", ListFrom.class );
		XDriver.register( "A_HIJOS", Children.class );
	}

	/**
	 * Each test opens localhost/ followed by its own name as DBA, so each gets a separate database
	 * in the same folder.
	 */
	private static Connection open( String db ) throws SQLException {
		return ConnectionBase.openConnection( "localhost/" + db, "DBA" );
	}
	/**
	 * Returns the row count executeUpdate reports and closes the statement on return.
	 */
	private static int update( Connection c, String sql ) throws SQLException {
		try( Statement s = c.createStatement() ) {
			return s.executeUpdate( sql );
		}
	}

	@Test
	void firstCommitCallsOnADatabase() throws Exception {
		try( Connection c = open( "test" ) ) {
			update( c, "CREATE TABLE T (CODIGO INTEGER NOT NULL,NOMBRE CHAR(20) NOT NULL,ACTIVO BIT NOT NULL,PRIMARY KEY (CODIGO))" );
			update( c, "INSERT INTO T (CODIGO,NOMBRE,ACTIVO) VALUES (1,'uno',TRUE),(2,'dos',FALSE),(3,'tres',TRUE)" );
			assertTrue( ConnectionBase.tableExists( c, "T" ) );
			assertFalse( ConnectionBase.tableExists( c, "NADA" ) );
			assertTrue( ConnectionBase.columnExists( c, "T", "NOMBRE" ) );
			assertFalse( ConnectionBase.columnExists( c, "T", "OTRA" ) );
			// INDEX CODIGO>2 narrows the scan on top of WHERE ACTIVO: of rows 1, 2 and 3, only 3
			// is active and above 2, so the first row is tres and there is none after it.
			SQLQuery q = new SQLQuery( c, "SELECT NOMBRE FROM T WHERE ACTIVO ORDER BY CODIGO INDEX CODIGO>?" );
			q.set( 1, 2 );
			q.run();
			assertEquals( "tres", q.getString( 1 ) );
			q.next();
			assertFalse( q.hasNext() );
			// On a DESC column the range runs in the index's order: CODIGO<2 reads 2 and up
			q = new SQLQuery( c, "SELECT CODIGO FROM T ORDER BY CODIGO DESC INDEX CODIGO<2" );
			q.run();
			// Descending order puts 3, the highest key, first.
			assertEquals( 3, q.getInt( 1 ) );
			// A CALL of a registered name runs its class; T_LIST (2) gives rows 2 and 3, readable
			// by the column names declared in run.
			try( PreparedStatement ps = c.prepareStatement( "CALL T_LIST (?)" ) ) {
				ps.setObject( 1, 2 );
				ResultSet rs = ps.executeQuery();
				assertTrue( rs.next() );
				assertEquals( 2, rs.getObject( "CODIGO" ) );
				assertEquals( "dos", rs.getString( "NOMBRE" ) );
				assertTrue( rs.next() );
				assertFalse( rs.next() );
			}
			// The URL ends with the database name as passed to open, and the session keeps the
			// user who opened it.
			assertTrue( c.getMetaData().getURL().endsWith( "localhost/test" ) );
			assertEquals( "DBA", ((Bd4Connection)c).getSession().getUser() );
		}
	}

	@Test
	void builtInProcedures() throws Exception {
		try( Connection c = open( "builtins" ) ) {
			update( c, "CREATE TABLE F (ANYO INTEGER NOT NULL,NUMERO INTEGER NOT NULL,IMPRIMIR BIT NOT NULL,PRIMARY KEY (ANYO,NUMERO))" );
			// Four rows for 2026 and one for 2027, all marked for printing.
			update( c, "INSERT INTO F (ANYO,NUMERO,IMPRIMIR) VALUES (2026,1,TRUE),(2026,2,TRUE),(2026,3,TRUE),(2026,4,TRUE),(2027,1,TRUE)" );
			// GET_WINDOW: one row before the key 2026/3, the marker, then rows from the key on
			try( PreparedStatement ps = c.prepareStatement( "CALL GET_WINDOW (?,?,?,?,?,?,?,?,?,?,?)" ) ) {
				Object[] args = { 3, 1, "F", List.of( "ANYO", "NUMERO" ), null, null, "ANYO,NUMERO", 1,
					new XArray( List.of( 2026, 2026, 3 ) ), null, null };
				for( int i = 0; i < args.length; i++ ) ps.setObject( i + 1, args[i] );
				ResultSet rs = ps.executeQuery();
				// The marker row has NULL in NUMERO, written here as -1: the expected order is 2,
				// marker, 3, 4, and the 2027 row is not returned.
				int[] expected = { 2, -1, 3, 4 };
				for( int n : expected ) {
					assertTrue( rs.next() );
					assertEquals( n < 0 ? null : n, rs.getObject( "NUMERO" ) );
				}
				assertFalse( rs.next() );
			}
			// INSERT ... INDEX numbers the row: CODIGO over the table, NUMERO within its year
			update( c, "CREATE TABLE K (CODIGO INTEGER NOT NULL,ANYO INTEGER NOT NULL,NUMERO INTEGER NOT NULL,PRIMARY KEY (CODIGO))" );
			// Only ANYO is bound: the years 2026, 2026 and 2027 give the rows (1,1), (2,2) and
			// (3,1) for CODIGO and NUMERO.
			try( PreparedStatement ps = ConnectionBase.prepareInsertStatement( c, "K", "ANYO", "INDEX", "CODIGO", "INDEX", "ANYO", "NUMERO" ) ) {
				for( int year : new int[] { 2026, 2026, 2027 } ) {
					ps.setObject( 1, year );
					assertTrue( ps.executeUpdate() > 0 );
				}
			}
			try( Statement s = c.createStatement() ) {
				ResultSet rs = s.executeQuery( "SELECT CODIGO,NUMERO FROM K ORDER BY CODIGO" );
				for( int[] row : new int[][] { { 1, 1 }, { 2, 2 }, { 3, 1 } } ) {
					assertTrue( rs.next() );
					assertEquals( row[0], rs.getInt( 1 ) );
					assertEquals( row[1], rs.getInt( 2 ) );
				}
			}
			// With NUMERO 1 to 4 under 2026 in F, GET_COLAUTO answers 5 for that year.
			try( PreparedStatement ps = c.prepareStatement( "CALL GET_COLAUTO (?,?,?,?)" ) ) {
				ps.setObject( 1, false );
				ps.setObject( 2, "F" );
				ps.setObject( 3, "ANYO,NUMERO" );
				ps.setObject( 4, new XArray( List.of( 2026 ) ) );
				ResultSet rs = ps.executeQuery();
				assertTrue( rs.next() );
				assertEquals( 5, rs.getInt( 1 ) );
			}
			// MULTI_UPDATE clears IMPRIMIR for 2026/1 and 2027/1, and MULTI_DELETE removes 2026/4;
			// of five printable rows, 2026/2 and 2026/3 remain, hence the count of 2.
			try( PreparedStatement ps = c.prepareStatement( "CALL MULTI_UPDATE ('F','IMPRIMIR=FALSE','ANYO,NUMERO',?)" ) ) {
				ps.setObject( 1, List.of( new XArray( List.of( 2026, 1 ) ), new XArray( List.of( 2027, 1 ) ) ) );
				ps.executeUpdate();
			}
			try( PreparedStatement ps = c.prepareStatement( "CALL MULTI_DELETE ('F','ANYO,NUMERO',?)" ) ) {
				ps.setObject( 1, List.of( new XArray( List.of( 2026, 4 ) ) ) );
				ps.executeUpdate();
			}
			try( Statement s = c.createStatement() ) {
				ResultSet rs = s.executeQuery( "SELECT COUNT(*) FROM F WHERE IMPRIMIR" );
				rs.next();
				assertEquals( 2, rs.getInt( 1 ) );
			}
		}
	}

	@Test
	void translatedForms() throws Exception {
		try( Connection c = open( "forms" ) ) {
			update( c, "CREATE TABLE C (CODIGO INTEGER NOT NULL,NOMBRE CHAR(20) NOT NULL,PRIMARY KEY (CODIGO))" );
			update( c, "CREATE TABLE L (CLIENTE INTEGER NOT NULL,LINEA INTEGER NOT NULL,NOMBRE CHAR(20),IMPORTE DECIMAL(2) NOT NULL,"
				+ "PRIMARY KEY (CLIENTE,LINEA),FOREIGN KEY (CLIENTE) REFERENCES C ON DELETE CASCADE)" );
			update( c, "INSERT INTO C (CODIGO,NOMBRE) VALUES (1,'Ana'),(2,'Luis')" );
			update( c, "INSERT INTO L (CLIENTE,LINEA,NOMBRE,IMPORTE) VALUES (1,1,NULL,10.5),(1,2,'x',2),(2,1,NULL,7)" );
			// EXCLUSIVE, LOCK TABLE and =NULL
			assertEquals( 0, update( c, "LOCK TABLE L IN EXCLUSIVE MODE" ) );
			try( Statement s = c.createStatement() ) {
				ResultSet rs = s.executeQuery( "SELECT EXCLUSIVE LINEA,IMPORTE FROM L WHERE NOMBRE=NULL ORDER BY CLIENTE,LINEA INDEX CLIENTE=1" );
				assertTrue( rs.next() );
				assertEquals( new BigDecimal( "10.50" ), rs.getObject( 2 ) );
				assertEquals( Types.DECIMAL, rs.getMetaData().getColumnType( 2 ) );
				assertFalse( rs.next() );
				// NOMBRE is in both tables: BD4 takes the first table's
				rs = s.executeQuery( "SELECT NOMBRE,C.NOMBRE FROM C,L WHERE CODIGO=CLIENTE AND LINEA=2" );
				assertTrue( rs.next() );
				assertEquals( "Ana", rs.getString( 1 ) );
				// and so in a JOIN (TicketFilterWindow's list: WHERE TIPO='T' with CONTACTOS C joined)
				rs = s.executeQuery( "SELECT NOMBRE FROM C LEFT JOIN L ON L.CLIENTE=C.CODIGO WHERE NOMBRE='Ana' AND LINEA=2" );
				assertTrue( rs.next() );
				assertEquals( "Ana", rs.getString( 1 ) );
				// *= keeps the rows with no match; a selected T.C is read as "T.C", and C alone
				// finds it too when it is the only one
				rs = s.executeQuery( "SELECT CODIGO,L.IMPORTE FROM C,L WHERE CODIGO*=L.CLIENTE AND 'x'*=L.NOMBRE ORDER BY CODIGO" );
				assertTrue( rs.next() );
				assertEquals( new BigDecimal( "2.00" ), rs.getBigDecimal( "L.IMPORTE" ) );
				assertEquals( new BigDecimal( "2.00" ), rs.getBigDecimal( "IMPORTE" ) );
				assertTrue( rs.next() );
				assertEquals( 2, rs.getInt( "CODIGO" ) );
				assertNull( rs.getBigDecimal( "L.IMPORTE" ) );
				assertFalse( rs.next() );
				// a join on a NULL key keeps the row with NULLs (a note not invoiced yet, with no
				// route...); a key that finds nothing drops it
				rs = s.executeQuery( "SELECT CLIENTE,LINEA,X.CODIGO FROM L,C X WHERE L.NOMBRE=X.NOMBRE ORDER BY CLIENTE,LINEA" );
				// Line (1,1) has a NULL name and is kept with a NULL X.CODIGO, line (1,2) named x
				// finds no client named x and is dropped, and line (2,1) is kept.
				assertTrue( rs.next() );
				assertEquals( 1, rs.getInt( "LINEA" ) );
				assertNull( rs.getObject( "X.CODIGO" ) );
				assertTrue( rs.next() );
				assertEquals( 2, rs.getInt( "CLIENTE" ) );
				assertFalse( rs.next() );
			}
			// UPDATE CASCADE takes the lines along with the key
			update( c, "UPDATE CASCADE C SET CODIGO=5 WHERE CODIGO=2" );
			// The line of client 2 now belongs to client 5, and SYS.FOREIGNKEYS lists the one
			// cascading key from L to C.
			assertEquals( 1, count( c, "SELECT * FROM L WHERE CLIENTE=5" ) );
			assertEquals( 1, count( c, "SELECT TBNAME,TREESEQ FROM SYS.FOREIGNKEYS WHERE REFTBNAME='C' AND ONDELETE='C'" ) );
			// ALTER TABLE ... ADD on a table with rows, COMMENT ON, SYS.COLUMNS
			update( c, "ALTER TABLE L (ADD 4 HORA TIME NOT NULL,ADD 5 ENVIADO BIT NOT NULL,ALTER NOMBRE CHAR(30),DROP FOREIGN KEY (CLIENTE) REFERENCES C)" );
			update( c, "COMMENT ON L.ENVIADO IS 'Enviado'" );
			assertEquals( 1, count( c, "SELECT NAME FROM SYS.COLUMNS WHERE CREATOR='DBA' AND TBNAME='L' AND NAME='ENVIADO'" ) );
			assertEquals( 3, count( c, "SELECT * FROM L WHERE NOT ENVIADO AND HORA='00:00:00'" ) );
			update( c, "DELETE FROM C WHERE CODIGO=1" );
			assertEquals( 3, count( c, "SELECT * FROM L" ) );
			// # temporary tables belong to their connection
			update( c, "CREATE TABLE #TOT (CODIGO INTEGER NOT NULL,IMPORTE DECIMAL(2) NOT NULL,PRIMARY KEY (CODIGO),UNIQUE (IMPORTE DESC,CODIGO))" );
			update( c, "INSERT INTO #TOT SELECT CLIENTE,SUM(IMPORTE) FROM L GROUP BY CLIENTE" );
			assertEquals( 1, count( c, "SELECT * FROM #TOT WHERE IMPORTE=12.5" ) );
			assertTrue( ((Bd4Connection)c).tableExists( "#TOT" ) );
			// A second connection to the same database does not see the first one's temporary
			// table.
			try( Connection other = open( "forms" ) ) {
				assertFalse( ((Bd4Connection)other).tableExists( "#TOT" ) );
			}
		}
	}

	@Test
	void formsOfTheUpgradesAndPurges() throws Exception {
		try( Connection c = open( "later" ) ) {
			update( c, "CREATE TABLE A (CODIGO INTEGER NOT NULL,PADRE INTEGER,PRIMARY KEY (CODIGO))" );
			// A tree: 1 is the root, 2 and 3 are children of 1, and 4 is a child of 3.
			update( c, "INSERT INTO A (CODIGO,PADRE) VALUES (1,NULL),(2,1),(3,1),(4,3)" );
			// ADD INDEX and DROP INDEX name the index by its columns
			update( c, "ALTER TABLE A (ADD INDEX (PADRE,CODIGO))" );
			update( c, "ALTER TABLE A (DROP INDEX (PADRE,CODIGO),ADD UNIQUE (PADRE,CODIGO))" );
			// Once the plain index is replaced by a UNIQUE one, dropping an index on those columns
			// fails.
			assertThrows( SQLException.class, () -> update( c, "ALTER TABLE A (DROP INDEX (PADRE,CODIGO))" ) );
			// UPDATE without SET counts the rows it finds
			assertEquals( 2, update( c, "UPDATE A WHERE PADRE=1" ) );
			assertEquals( 0, update( c, "UPDATE A WHERE PADRE=9" ) );
			// A statement may be prepared before the ALTER that adds its column
			try( PreparedStatement ps = c.prepareStatement( "UPDATE A SET NOTA=? WHERE CODIGO=?" );
					PreparedStatement bad = c.prepareStatement( "SELECT NADA FROM A" ) ) {
				ps.setObject( 1, "x" );
				ps.setObject( 2, 2 );
				// The UPDATE prepared before NOTA existed runs after the ALTER and changes row 2,
				// while a select of a column that never exists fails when run, not when prepared.
				update( c, "ALTER TABLE A (ADD 3 NOTA CHAR)" );
				assertEquals( 1, ps.executeUpdate() );
				assertThrows( SQLException.class, bad::executeQuery );
			}
			// EXISTS('...',args) and procedures in FROM run for each row of the tables before them
			assertEquals( 2, count( c, "SELECT CODIGO FROM A,EXISTS('SELECT CODIGO FROM A WHERE PADRE=?',CODIGO) H WHERE NOT H.EXISTS" ) );
			// A_HIJOS runs once per row of P with that row's code and start 3, and P.CODIGO<>4
			// drops row 4: parent 1 gives 3, parent 3 gives 4, and 2 gives nothing, so the rows
			// are (1,3) and (3,4).
			try( PreparedStatement ps = c.prepareStatement( "SELECT P.CODIGO,H.CODIGO FROM A P,A_HIJOS (CODIGO,?) H WHERE P.CODIGO<>? ORDER BY 1,2" ) ) {
				ps.setObject( 1, 3 );
				ps.setObject( 2, 4 );
				ResultSet rs = ps.executeQuery();
				assertTrue( rs.next() );
				assertEquals( List.of( 1, 3 ), List.of( rs.getObject( 1 ), rs.getObject( 2 ) ) );
				assertTrue( rs.next() );
				assertEquals( List.of( 3, 4 ), List.of( rs.getObject( 1 ), rs.getObject( 2 ) ) );
				assertFalse( rs.next() );
			}
			// A bare name of a call is its first column; a bare column is the first table's
			assertEquals( 1, count( c, "SELECT CODIGO FROM A,A_HIJOS (CODIGO,0) WHERE A_HIJOS=4" ) );
			// A_HIJOS=4 matches only under row 3; in the next query the children 2, 3 and 4 are
			// tested, and only 3 has a child, so one row remains.
			assertEquals( 1, count( c, "SELECT CODIGO FROM A,A_HIJOS (CODIGO,0) H,EXISTS('SELECT CODIGO FROM A WHERE PADRE=?',H.CODIGO) E WHERE E.EXISTS" ) );
		}
	}

	@Test
	void valuesAndTransactions() throws Exception {
		try( Connection c = open( "values" ) ) {
			update( c, "CREATE TABLE V (CODIGO INTEGER NOT NULL,FECHA DATE,HORA TIME,PRECIO DECIMAL,FOTO LONG BINARY,NOTAS LONG CHAR,PRIMARY KEY (CODIGO))" );
			XDate date = new XDate( 20240315 );
			XTime time = new XTime( 13, 45 );
			try( PreparedStatement ps = c.prepareStatement( "INSERT INTO V (CODIGO,FECHA,HORA,PRECIO,FOTO,NOTAS) VALUES (?,?,?,?,?,?)" ) ) {
				Object[] values = { 1, date, time, new BigDecimal( "1.2345" ), new byte[] { 1, 2, 3 }, "18-12-2026" };
				for( int i=0; i<values.length; i++ ) ps.setObject( i+1, values[i] );
				ps.executeUpdate();
			}
			SQLQuery q = new SQLQuery( c, "SELECT FECHA,HORA,PRECIO,FOTO,NOTAS FROM V WHERE FECHA>'01-01-2024'" );
			q.run();
			assertEquals( date, q.getDate( 1 ) );
			assertEquals( time, q.get( 2 ) );
			assertEquals( new BigDecimal( "1.2345" ), q.getBigDecimal( 3 ) );
			assertArrayEquals( new byte[] { 1, 2, 3 }, q.getBytes( 4 ) );
			// LONG BINARY reports BINARY and LONG CHAR reports CHAR.
			assertEquals( Types.BINARY, q.getColumnType( 4 ) );
			assertEquals( Types.CHAR, q.getColumnType( 5 ) );
			// a text dd-mm-yyyy is a date where a DATE takes it (JobCostReport's ranges), and a text in a text column
			assertEquals( "18-12-2026", q.getString( 5 ) );
			q = new SQLQuery( c, "SELECT CODIGO FROM V WHERE FECHA>=? AND FECHA<=?" );
			// Text bound against FECHA is read as dates, so this range finds row 1.
			q.set( 1, "15-03-2024" );
			q.set( 2, "31-12-2024" );
			q.run();
			assertEquals( 1, q.getInt( 1 ) );
			// Transaction.close rolls back what was not committed
			c.setAutoCommit( false );
			// Row 2 is committed before the second insert; closing without a commit undoes row 3,
			// leaving rows 1 and 2.
			try( Transaction t = new Transaction( c ) ) {
				update( c, "INSERT INTO V (CODIGO) VALUES (2)" );
				t.commit();
				update( c, "INSERT INTO V (CODIGO) VALUES (3)" );
			}
			assertEquals( 2, count( c, "SELECT * FROM V" ) );
			// saveFile / loadFile give back the whole database
			File file = folder.resolve( "copia.sql" ).toFile();
			((Bd4Connection)c).saveFile( file );
			// The DELETE is committed first, so the count of 2 after loading can only come from
			// the file.
			update( c, "DELETE FROM V" );
			c.commit();
			((Bd4Connection)c).loadFile( file );
			assertEquals( 2, count( c, "SELECT * FROM V" ) );
		}
	}

	@Test
	void dmyTextsOfAStatementRunTwice() throws Exception {
		try( Connection c = open( "dmy" ) ) {
			update( c, "CREATE TABLE W (CODIGO INTEGER NOT NULL,FECHA DATE,NOTAS CHAR(10),PRIMARY KEY (CODIGO))" );
			// csvu prepares its INSERT once and binds it row by row: each run's dd-mm-yyyy is a date in FECHA, a text in NOTAS
			try( PreparedStatement ps = c.prepareStatement( "INSERT INTO W (CODIGO,FECHA,NOTAS) VALUES (?,?,?)" ) ) {
				// The same text is bound to both parameters on each run; FECHA must get a date and
				// NOTAS the text, and the second run checks that the choice holds on a rebinding
				// too.
				for( int i=1; i<=2; i++ ) {
					ps.setObject( 1, i );
					ps.setObject( 2, "0" + i + "-07-2026" );
					ps.setObject( 3, "0" + i + "-07-2026" );
					ps.executeUpdate();
				}
			}
			SQLQuery q = new SQLQuery( c, "SELECT FECHA,NOTAS FROM W ORDER BY CODIGO" );
			q.run();
			for( int i=1; i<=2; i++, q.next() ) {
				assertEquals( new XDate( 20260700 + i ), q.getDate( 1 ) );
				assertEquals( "0" + i + "-07-2026", q.getString( 2 ) );
			}
		}
	}

	@Test
	void usersAndErrors() throws Exception {
		try( Connection c = open( "users" ) ) {
			// CREATE makes user PEPE, and the MESSAGE column of the result row names that user.
			try( PreparedStatement ps = c.prepareStatement( "CALL USER_ADMIN (?,?,?,?,?,?,?,?,?,?)" ) ) {
				Object[] values = { "CREATE", "PEPE", "Pepe", "VENTAS", "clave", true, 2, "M1", true, false };
				for( int i=0; i<values.length; i++ ) ps.setObject( i+1, values[i] );
				ResultSet rs = ps.executeQuery();
				assertTrue( rs.next() );
				assertTrue( rs.getString( "MESSAGE" ).contains( "PEPE" ) );
			}
			// A name that no class is registered under fails when executed.
			assertThrows( SQLException.class, () -> c.prepareStatement( "CALL NO_EXISTE (1)" ).execute() );
		}
		// openConnection refuses PEPE and an unknown user, while a Bd4Connection built directly
		// with user and password opens as PEPE.
		assertThrows( SQLException.class, () -> ConnectionBase.openConnection( "localhost/users", "PEPE" ) );
		assertThrows( SQLException.class, () -> ConnectionBase.openConnection( "localhost/users", "NADIE" ) );
		try( Connection c = new Bd4Connection( null, "jdbc:bd4://localhost/users", "PEPE", "clave" ) ) {
			Bd4Connection b = (Bd4Connection)c;
			assertEquals( "PEPE", b.getSession().getUser() );
			// A user who is not DBA is refused USER_ADMIN with the message Acceso denegado.
			SQLException e = assertThrows( SQLException.class, () -> c.prepareStatement( "CALL USER_ADMIN ('READONLY','PEPE')" ).executeQuery() );
			assertEquals( "Acceso denegado.", e.getMessage() );
			// sudo nests, and lets a user do what only DBA does
			b.sudoBegin();
			b.sudoBegin();
			b.sudoEnd();
			assertTrue( b.isDba() );
			b.sudoEnd();
			assertFalse( b.isDba() );
			assertThrows( SQLException.class, b::sudoEnd );
		}
	}

	/**
	 * Counts rows by stepping through the result, for checks where only the number of rows
	 * matters.
	 */
	private static int count( Connection c, String sql ) throws SQLException {
		try( Statement s = c.createStatement(); ResultSet rs = s.executeQuery( sql ) ) {
			int n = 0;
			while( rs.next() ) n++;
			return n;
		}
	}
}
