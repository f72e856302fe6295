/*
 * Order-line grid that hands row handling back to its ServeOrderFrame: processLine passes straight
 * through, while prepareLine fills each row's serving quantities through applyLineQuantities and
 * always returns true.
 */
package app.sales;

import java.sql.Connection;

class OrderLineGrid extends ColumnSet {
	
	final ServeOrderFrame owner;

	OrderLineGrid(ServeOrderFrame owner, int fixedRows, Connection conn, String tableName,
		String lineNumberColumn, int lineNumberWidth, boolean exclusive) {
		super(fixedRows, conn, tableName, lineNumberColumn, lineNumberWidth, exclusive);
		this.owner = owner;
	}
	
	@Override
	public boolean processLine(FieldMap g, boolean selectionMode, boolean selected) {
		return owner.processLine(g, selectionMode, selected);
	}

	@Override
	public boolean prepareLine(FieldMap g) {
		owner.applyLineQuantities(g);
		return true;
	}
}
