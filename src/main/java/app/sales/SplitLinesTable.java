/*
 * A line table that hands row events back to its editor. Selection changes go to handleSelection,
 * and every loaded row has its fraction defaulted to the whole line.
 */
package app.sales;

import java.sql.Connection;

class SplitLinesTable extends ColumnSet
{	final SplitDeliveryNoteEditor owner;

	SplitLinesTable(SplitDeliveryNoteEditor owner, int metaRows, Connection conn, String tableName, String contextFields, int readOnlyColumns, boolean frozenContext)
	{	super(metaRows,conn,tableName,contextFields,readOnlyColumns,frozenContext);
		this.owner=owner;
	}

	@Override
	public boolean onRowSelect(FieldMap msg, boolean selected, boolean multi)
	{	return owner.handleSelection(msg,selected,multi);
	}

	@Override
	public boolean onRowLoad(FieldMap msg)
	{	owner.copyFractionDefaults(msg);
		return true;
	}
}
