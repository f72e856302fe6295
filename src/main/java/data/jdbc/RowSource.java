package data.jdbc;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * A procedure whose row type depends on its arguments. Two-pass reports are called twice: the
 * first call, with the filters, fills the session's temporary tables and answers with
 * EMPTY_ROW_TYPE (no rows); the second reads those tables back as rows of the report's own type.
 * execute asks getRowType which pass the arguments mean, sets that type and then runs.
 */
public abstract class RowSource extends TypedConnection
{
	/** Row type of the first pass, which hands back no columns. */
	public static final SQLRowType EMPTY_ROW_TYPE = new SQLRowType();

	static {
		EMPTY_ROW_TYPE.setClosed();
	}

	public abstract SQLRowType getRowType( XArray args );

	@Override
	public void execute( XArray args ) throws SQLException {
		setRowType( getRowType( args ) );
		run( args );
	}

	/** True while running the first pass, the one that fills the temporary tables. */
	protected final boolean isFirstPass() {
		return getRowType() == EMPTY_ROW_TYPE;
	}
}
