/*
 * Adapts the column grid to the invoice sender: each row request runs the frame's loadInvoices in
 * a background task and then redraws the grid, turning any failure into a shown error and a false
 * result.
 */
package app.sales;

import java.sql.Connection;

class InvoiceQueryGrid extends ColumnSet {

	final InvoiceSendFrame frame;

	InvoiceQueryGrid(InvoiceSendFrame frame, int numColumns, Connection cn, String table,
		String keys, int columnCount, boolean multi) {
		super(numColumns, cn, table, keys, columnCount, multi);
		this.frame = frame;
	}

	@Override
	public boolean processRow(FieldMap g, boolean asc) {
		try {
			frame.runTask(() -> {
				frame.loadInvoices(g, asc);
			});
			frame.invoiceGrid.reload();
		} catch (Exception e) {
			frame.showError(e);
			return false;
		}
		return true;
	}

}
