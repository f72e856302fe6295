/*
 * Runs the automatic invoicing as a background task by calling the stored procedure
 * VENFACTURAS_AUTO with fifteen criteria read from the window's billing panel. While the task is
 * still running, each returned row updates the status line.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class AutoInvoiceProcess extends BaseTask {

	final AutoBillingWindow context;


	AutoInvoiceProcess(AutoBillingWindow window) {
		super(window);
		context = window;
	}

	/**
	 * Parameters are bound in the exact order of the procedure's fifteen placeholders; adding or
	 * moving a field means changing both in step.
	 */
	@Override
	public void callInvoiceProcedure() throws SQLException {

		try (PreparedStatement ps = getConnection().prepareStatement(
			"CALL VENFACTURAS_AUTO " +
			"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
		{
			int p = 1;

			ps.setObject(p++, context.billingPanel.client.getObject());
			ps.setObject(p++, context.billingPanel.clientType.getObject());
			ps.setObject(p++, context.billingPanel.endDate.getObject());
			ps.setObject(p++, context.billingPanel.signedOnly.getObject());
			ps.setObject(p++, context.billingPanel.salesRep.getObject());
			ps.setObject(p++, context.billingPanel.invoiceDeliveryNotes.getObject());
			ps.setObject(p++, context.billingPanel.series.getObject());
			ps.setObject(p++, context.billingPanel.route.getObject());
			ps.setObject(p++, context.billingPanel.invoiceJobs.getObject());
			ps.setObject(p++, context.billingPanel.department.getObject());
			ps.setObject(p++, context.billingPanel.invoiceDate.getObject());
			ps.setObject(p++, context.billingPanel.invoiceTime.getObject());
			ps.setObject(p++, context.billingPanel.accounting.getObject());
			
			// When accounting is disabled the journal flag is passed as null, because the form
			// does not show that checkbox then.
			Object recordJournal = null;
			
			if (Session.isAccountingEnabled()) {
				recordJournal = context.billingPanel.recordJournal.getObject();
			}
			
			ps.setObject(p++, recordJournal);
			ps.setObject(p++, context.billingPanel.recordPayments.getObject());

			ResultSet res = ps.executeQuery();

			// Checking isRunning first lets a stopped task quit before reading more rows; the
			// first column of each row is shown as progress.
			while (isRunning() && res.next()) {
				setStatus("Realizado hasta:  " + res.getObject(1));
			}
		}
		catch (SQLException ex)
		{
			// Before the exception is rethrown, showWindow on the billing panel is queued on the
			// event thread.
			EventQueue.invokeLater(context.billingPanel::showWindow);
			throw ex;
		}
	}

}
