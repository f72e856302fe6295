/*
 * Line table for DocumentLinesDialog that passes its constructor arguments straight to ColumnSet
 * and sends every line validation back to the owning dialog's validateLine.
 */
package app.sales;

import java.sql.Connection;

class DocumentLinesTable extends ColumnSet {

	final DocumentLinesDialog owner;

	DocumentLinesTable(
		DocumentLinesDialog owner, int keyColumns, Connection connection,
		String table, String pk, int keyRowCount, boolean checkAttributes) {
		super(keyColumns, connection, table, pk, keyRowCount, checkAttributes);
		this.owner = owner;
	}

	@Override
	public boolean validateLine(FieldMap keys, boolean added, boolean rowChanged) {
		return owner.validateLine(keys, added, rowChanged);
	}

}
