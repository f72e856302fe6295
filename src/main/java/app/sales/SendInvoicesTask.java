/*
 * Background task that sends TicketBAI invoices through the TBAI_ENVIAR procedure, for a series
 * and either the selected invoice keys or a null key list. It reports each invoice the procedure
 * returns as progress.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

class SendInvoicesTask extends BackgroundTask {

	final InvoiceSendDialog app;
	private String serie;
	private XArray invoiceKeys;
	
	SendInvoicesTask(InvoiceSendDialog app,
		String serie, ArrayList rows) {
		super(app);
		this.app = app;
		this.serie = serie;
		// An empty selection leaves invoiceKeys null; each selected row becomes a three-item key
		// of year, series and number.
		if (!rows.isEmpty()) {
			invoiceKeys = new XArray(rows.size());
			for (FieldMap g : (ArrayList<FieldMap>)
				rows) {
				XArray key = new XArray(3);
				key.add(g.get("ANYO"));
				key.add(g.get("SERIE"));
				key.add(g.get("NUMERO"));
				invoiceKeys.add(key);
			}
		}
	}
	
	@Override
	public void execute() throws SQLException {
		try (PreparedStatement stm = getConnection()
			.prepareStatement("CALL TBAI_ENVIAR (?,?)")) {
			stm.setObject(1, serie);
			stm.setObject(2, invoiceKeys);
			ResultSet rs = stm.executeQuery();
			// Stops reading once the task is no longer running; each row is reported as
			// year-series.number.
			while (isRunning() && rs.next()) {
				String status = "" + rs.getObject("ANYO")
					+ '-' + rs.getObject("SERIE")
					+ '.' + rs.getObject("NUMERO");
				publishProgress("Realizado hasta:  " + status);
			}
		} finally {
			// Clears the shared flag so another send can start, and reloads the grid on the event
			// thread, even when the call fails.
			app.running.set(false);
			EventQueue.invokeLater(() -> {
				app.sender.invoiceGrid.reloadData();
			});
		}
	}
	
}
