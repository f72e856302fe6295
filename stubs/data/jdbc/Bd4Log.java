package data.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.h2.api.Trigger;

/**
 * Stands in for the BD4 engine's transaction log, which INF_WALQUERY reads as SYS.WALLOG: H2 runs
 * this trigger after each row that an INSERT, UPDATE or DELETE changes in a table of the database
 * (Bd4Connection.logTables puts it on every table), and it writes one row for each column changed,
 * under the number of the change (ACCESO, from SYS.WALSEQ), with the day, the time, the table, the
 * kind of change, and the user and host of the connection (@BD4USER, @BD4HOST).
 */
public class Bd4Log implements Trigger
{
	private String table;
	private final List<String> names = new ArrayList<>();

	@Override
	public void init( Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type ) throws SQLException {
		// named after its table (BD4LOG_T): after an ALTER TABLE, both names are those of H2's copy
		table = triggerName.substring( triggerName.indexOf( "BD4LOG_" )+7 );
		try( PreparedStatement ps = conn.prepareStatement( "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION" ) ) {
			ps.setString( 1, schemaName );
			ps.setString( 2, tableName );
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) names.add( rs.getString( 1 ) );
		}
	}

	@Override
	public void fire( Connection conn, Object[] oldRow, Object[] newRow ) throws SQLException {
		String kind = oldRow == null ? "INSERT" : newRow == null ? "DELETE" : "UPDATE";
		Integer access = null;
		try( PreparedStatement ps = conn.prepareStatement( "INSERT INTO SYS.WALLOG (ACCESO,FECHA,HORA,TABLA,TIPO,USUARIO,HOST,COLUMNA,VALOR,NUEVO)"
				+ " VALUES (?,CURRENT_DATE,LOCALTIME,?,?,@BD4USER,@BD4HOST,?,?,?)" ) ) {
			for( int i=0; i<names.size(); i++ ) {
				String before = oldRow == null ? null : text( oldRow[i] ), after = newRow == null ? null : text( newRow[i] );
				if( Objects.equals( before, after ) ) continue;
				if( access == null ) try( Statement s = conn.createStatement(); ResultSet rs = s.executeQuery( "SELECT NEXT VALUE FOR SYS.WALSEQ" ) ) {
					rs.next();
					access = rs.getInt( 1 );
				}
				ps.setInt( 1, access );
				ps.setString( 2, table );
				ps.setString( 3, kind );
				ps.setString( 4, names.get( i ) );
				ps.setString( 5, before );
				ps.setString( 6, after );
				ps.executeUpdate();
			}
		}
	}

	/** A value as the log writes it: numbers without exponent, bytes by their count. */
	private static String text( Object v ) {
		if( v instanceof BigDecimal ) return ((BigDecimal)v).toPlainString();
		if( v instanceof byte[] ) return ((byte[])v).length + " bytes";
		return v == null ? null : v.toString();
	}
}
