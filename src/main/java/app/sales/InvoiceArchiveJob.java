/*
 * Background task that calls VENFACTURAS_ARCHIVAR_PRO with the filter panel's six values and logs
 * the first column of each returned row.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Ejecución del archivo de facturas.
 */

class InvoiceArchiveJob extends BackgroundTask {
	
	final InvoiceArchiveWindow parent;
	
	InvoiceArchiveJob(InvoiceArchiveWindow parent) {
		super(parent);
		this.parent = parent;
	}

	@Override public void archiveInvoices() throws SQLException {
		try (
			PreparedStatement st = getConnection().prepareStatement(
				"CALL VENFACTURAS_ARCHIVAR_PRO (?,?,?,?,?,?)"
			)
		) {
			// Order matters: year, series, number start and end, then date start and end, as the
			// procedure's placeholders expect.
			int paramCnt = 1;
			st.setObject(paramCnt++,parent.filterPanel.yearField.getObject());
			st.setObject(paramCnt++,parent.filterPanel.seriesField.getObject());
			st.setObject(paramCnt++,parent.filterPanel.numberFromField.getObject());
			st.setObject(paramCnt++,parent.filterPanel.numberToField.getObject());
			st.setObject(paramCnt++,parent.filterPanel.dateFromField.getObject());
			st.setObject(paramCnt++,parent.filterPanel.dateToField.getObject());
			ResultSet rs = st.executeQuery();
			// isRunning is checked before each row, so a stopped task logs no further rows.
			while (isRunning() && rs.next()) {
				log(rs.getString(1));
			}
		}
	}
	
}
