package data.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.sales.BaseFrame2;
import app.sales.DatabaseCreator;
import lib.util.XArray;
import lib.util.XTime;

/**
 * Faults of the stand-in, on a database that Main new makes: a CALL run twice, the columns jobs read, restore, login;
 * a qualified column's name, a SUM of no rows.
 */
class StandInFaultsTest
{
	@TempDir
	static Path folder;

	@BeforeAll
	static void createDatabase() throws Exception {
		System.setProperty( "bd4.data", folder.resolve( "bd4" ).toString() );
		DatabaseCreator.create( "localhost/gest", 2026 );
		try( Connection c = open(); Statement s = c.createStatement() ) {
			s.executeUpdate( "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',1,'Suministros Norte','ES')" );
			s.executeUpdate( "INSERT INTO PROVEEDORES (CODIGO,TIPO,TIPOG) VALUES (1,'P',1)" );
		}
	}

	private static Connection open() throws SQLException {
		return ConnectionBase.openConnection( "localhost/gest_2026_1", "DBA" );
	}

	/** Compras > Facturas > Listado: the report runs its prepared CALL a second time. */
	@Test
	void aListingRunsItsCallTwice() throws Exception {
		try( Connection c = open(); Statement s = c.createStatement() ) {
			StringBuilder cols = new StringBuilder( "ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF" );
			StringBuilder values = new StringBuilder( "2026,'C',1,DATE '2026-03-02','P',1,1,0,0" );
			for( int x=1; x<=4; x++ )
				for( String n : new String[] { "IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP" } ) {
					cols.append( ',' ).append( n ).append( x );
					values.append( x == 1 && n.equals( "IVABIM" ) ? ",65" : ",0" );
				}
			s.executeUpdate( "INSERT INTO IVASOP (" + cols + ") VALUES (" + values + ")" );
			s.executeUpdate( "INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO,DTOCOM,BRUTOX,PORTESI)"
				+ " VALUES (1,DATE '2026-03-02','F-100',2026,'C',1,0,65,FALSE)" );
			SQLQuery q = new SQLQuery( c, "CALL INF_COMFACTURAS (?,?,?,?,?,?,?)" );
			Object[] filters = { null, null, null, false, "FECHA", null, null };
			for( int i=0; i<filters.length; i++ ) q.set( i+1, filters[i] );
			q.run();
			q.run();
			assertEquals( "F-100", q.getString( "FACTURA" ) );
		}
	}

	/** Compras > Pedidos > Artículos pendientes reads the service time of orders and lines. */
	@Test
	void pendingPurchaseLinesReadTheServiceTime() throws Exception {
		try( Connection c = open(); Statement s = c.createStatement() ) {
			s.executeUpdate( "INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FSERVICIO,HSERVICIO)"
				+ " VALUES (2026,'P',1,1,DATE '2026-12-20',TIME '10:30:00')" );
			s.executeUpdate( "INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,ALMACEN)"
				+ " VALUES (2026,'P',1,1,FALSE,'1',10,4,0,1)" );
			// As PendingServiceReport: the loading step with the filters, then the rows
			SQLQuery load = new SQLQuery( c, "CALL INF_PEDLIN_FSERVICIO (?)" );
			load.set( 1, XArray.valueOf( "Compras", null, null, null, null, null, null ) );
			load.run();
			SQLQuery rows = new SQLQuery( c, "CALL INF_PEDLIN_FSERVICIO (?)" );
			rows.set( 1, XArray.valueOf( "Compras" ) );
			rows.run();
			assertEquals( "1", rows.getString( "ARTICULO" ) );
			assertEquals( 6, rows.getBigDecimal( "UNIDADES" ).intValue() );
			assertEquals( new XTime( 103000000 ), rows.get( "HORA" ) );
		}
	}

	/** Main restore of a file that is no backup leaves the database as it was. */
	@Test
	void restoringAFileThatIsNoBackupKeepsTheDatabase() throws Exception {
		File csv = folder.resolve( "ARTICULOS.csv" ).toFile();
		Files.writeString( csv.toPath(), "\"CHAR\";\"CHAR\"\n\"CODIGO\";\"NOMBRE\"\n" );
		try( Connection c = open() ) {
			ConnectionBase database = new ConnectionBase() {};
			database.setConnection( c );
			SQLException e = assertThrows( SQLException.class, () -> database.loadFile( csv ) );
			assertTrue( e.getMessage().startsWith( "El fichero no es una copia de seguridad" ), e.getMessage() );
			assertTrue( ConnectionBase.tableExists( c, "ARTICULOS" ) );
			SQLQuery q = new SQLQuery( c, "SELECT NOMBRE FROM ARTICULOS WHERE CODIGO='1'" );
			q.run();
			assertEquals( "Artículo", q.getString( 1 ) );
		}
	}

	/** The login to a mistyped database is refused and makes no database. */
	@Test
	void aLoginToAMissingDatabaseIsRefused() {
		SQLException e = assertThrows( SQLException.class, () -> BaseFrame2.connect( "localhost/gestt", "DBA", "" ) );
		assertEquals( "No existe la base de datos: gestt", e.getMessage() );
		assertFalse( folder.resolve( "bd4/gestt.mv.db" ).toFile().exists() );
	}

	/** Personal > Representantes > Ventas semanales: a selected R.NOMBREF fills the row type's R.NOMBREF (SalesSummary2.nextRow). */
	@Test
	void aQualifiedColumnIsNamedAsWritten() throws Exception {
		try( Connection c = open() ) {
			SQLQuery q = new SQLQuery( c, "SELECT CODIGO,R.NOMBREF FROM PROVEEDORES,CONTACTOS R WHERE 'P'=R.TIPO AND CODIGO=R.CODIGO" );
			q.run();
			SQLRowType type = new SQLRowType();
			type.add( "R.NOMBREF", Types.CHAR );
			SQLRow row = new SQLRow( type );
			row.set( q );
			assertEquals( "Suministros Norte", row.getString( "R.NOMBREF" ) );
		}
	}

	/** Trabajos > Proyectos > Listado: a job without expenses adds its QUERY SUM of no TRABAGAS rows, 0 in BD4. */
	@Test
	void aSumOfNoRowsIsZero() throws Exception {
		try( Connection c = open(); Statement s = c.createStatement() ) {
			s.executeUpdate( "INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'Reforma local')" );
			s.executeUpdate( "INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,PROYECTO,TOTALMAT,TOTALMOB,CAMBIO) VALUES (2026,'T',1,1,71,0,1)" );
			SQLQuery q = new SQLQuery( c, "CALL INF_PROYECTOS (?,?,?,?)" );
			Object[] options = { 1, false, false, false };
			for( int i=0; i<options.length; i++ ) q.set( i+1, options[i] );
			q.run();
			q.next();
			assertEquals( 0, q.getBigDecimal( "TRABAGAS" ).signum() );
			assertEquals( 71, q.getBigDecimal( "TRABAJOS" ).intValue() );
		}
	}
}
