package data.jdbc;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * A report procedure called in two phases: the first, with the filters, gathers the data and
 * answers with FIRST_PASS_ROW_TYPE (no rows); the second, with no filters, hands back the
 * report's rows. setParameters runs each phase once getRowType has told which one it is.
 */
public abstract class PhasedReport extends TypedConnection
{
	/** Row type of the first phase, which hands back no columns. */
	public static final SQLRowType FIRST_PASS_ROW_TYPE = new SQLRowType();

	static {
		FIRST_PASS_ROW_TYPE.setClosed();
	}

	public abstract SQLRowType getRowType( XArray args );

	public abstract void setParameters( XArray args ) throws SQLException;

	@Override
	public void execute( XArray args ) throws SQLException {
		setRowType( getRowType( args ) );
		setParameters( args );
	}

	/** True while running the first phase. */
	protected final boolean isFirstPass() {
		return getRowType() == FIRST_PASS_ROW_TYPE;
	}

	/** A statement on the procedure's connection. */
	protected java.sql.Statement createStatement() throws SQLException {
		return getConnection().createStatement();
	}

	/**
	 * Tells how far the first phase has gone: the item reached and how many are done. The engine
	 * shows it to the user; the stand-in engine has no such display.
	 */
	protected void progress( String item, int count ) {
	}

	protected java.sql.PreparedStatement prepare( String sql ) throws SQLException {
		return getConnection().prepareStatement( sql );
	}

	protected SQLQuery createQuery( String sql ) {
		return newQuery( sql );
	}

	/** Closes a statement or query, when there is one. */
	protected static void release( AutoCloseable resource ) throws SQLException {
		closeResource( resource );
	}
}
