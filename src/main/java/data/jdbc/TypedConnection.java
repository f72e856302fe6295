/*
 * Base for procedures that hand back rows. A row type, either set directly or parsed from text by
 * defineColumns, shapes the rows that newRow and newRowOf build. Subclasses produce rows one at a
 * time through nextRow, and fetchRow delegates to it.
 */
package data.jdbc;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.TextUtils;

public abstract class TypedConnection extends ConnectionBase
{
	private SQLRowType rowType;

	public void setRowType( SQLRowType rowType ) {
		this.rowType = rowType;
	}
	public final SQLRowType getRowType() {
		return rowType;
	}
	/**
	 * Parses comma-separated "name TYPE" entries; for example, "ID INTEGER, NAME CHAR" maps ID to
	 * Types.INTEGER and NAME to Types.CHAR. The type must exactly match one of the listed
	 * upper-case names. Any bad entry throws before setRowType runs, so the previous row type
	 * stays in place.
	 */
	public final void defineColumns( String columns ) {
		SQLRowType rowType = new SQLRowType();
		String[] datatypes = TextUtils.splitCsv( columns );
		for( String typeName : datatypes ) {
			typeName = typeName.trim();
			// The split happens at the first space only, so "ID  INTEGER" with two spaces leaves "
			// INTEGER" as the type, and that is rejected.
			int i = typeName.indexOf( ' ' );
			if( i == -1 ) throw new RuntimeException( "Definición incorrecta de tipos." );
			String columnName = typeName.substring( 0, i );
			typeName = typeName.substring( i+1 );
			if( typeName.equals( "BIGINT" ) ) rowType.add( columnName, Types.BIGINT );
			else if( typeName.equals( "INTEGER" ) ) rowType.add( columnName, Types.INTEGER );
			else if( typeName.equals( "SMALLINT" ) ) rowType.add( columnName, Types.SMALLINT );
			else if( typeName.equals( "TINYINT" ) ) rowType.add( columnName, Types.TINYINT );
			else if( typeName.equals( "DATE" ) ) rowType.add( columnName, Types.DATE );
			else if( typeName.equals( "TIME" ) ) rowType.add( columnName, Types.TIME );
			else if( typeName.equals( "TIMESTAMP" ) ) rowType.add( columnName, Types.TIMESTAMP );
			else if( typeName.equals( "BIT" ) ) rowType.add( columnName, Types.BIT );
			else if( typeName.equals( "DECIMAL" ) ) rowType.add( columnName, Types.DECIMAL );
			else if( typeName.equals( "CHAR" ) ) rowType.add( columnName, Types.CHAR );
			else if( typeName.equals( "BINARY" ) ) rowType.add( columnName, Types.BINARY );
			else if( typeName.equals( "NCHAR" ) ) rowType.add( columnName, Types.NCHAR );
			else throw new RuntimeException( "Definición incorrecta de tipos." );
		}
		setRowType( rowType );
	}

	public final SQLRow newRow() {
		// Uses the stored row type, which is null until one has been set.
		return new SQLRow( rowType );
	}
	public final SQLRow newRowOf( SQLRowType rowType ) {
		// Replaces the stored type, so later newRow calls also use this type.
		setRowType( rowType );
		return new SQLRow( this.rowType );
	}
	public SQLRow fetchRow() throws SQLException {
		return nextRow();
	}
	public abstract SQLRow nextRow() throws SQLException;
}
