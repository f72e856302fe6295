/*
 * Grid of pending lines for BultoLinesDialog that passes each selection change to the dialog's
 * handleSelection and returns its answer.
 */
package app.sales;

import java.sql.Connection;

class BultoLinesGrid extends ColumnSet {
	
	final BultoLinesDialog form;
	
	BultoLinesGrid(BultoLinesDialog form, int rowCount, Connection conn, String table, String keyNames, int autoResizeMode, boolean useDel) {
		super(rowCount, conn, table, keyNames, autoResizeMode, useDel);
		this.form = form;
	}

	@Override
	public boolean handleSelection(FieldMap line, boolean selected, boolean onlyOne) {
		return form.handleSelection(line, selected, onlyOne);
	}
}
