/*
 * Point-of-sale ticket invoicing window that keeps the session and creates its ticket filter
 * window when built.
 */
package app.sales;

public class TicketInvoiceFrame extends BaseDialog3 {

	Session session;
	TicketFilterWindow ticketForm;
	TicketRedeemWindow ticketSummary;
	
	public TicketInvoiceFrame(AppContext appContext, Session session) {
		super(appContext, "TPV - Facturación de tickets");
		this.session = session;
		ticketForm = new TicketFilterWindow(this);
	}

}
