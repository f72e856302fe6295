/*
 * Dialog for emailing invoices that keeps the session and a popup menu built on first use, with an
 * EmailInvoicesPanel created as its content.
 */
package app.sales;

@SuppressWarnings("serial")
public class EmailInvoicesFrame extends BaseDialog3 {

	Session config;
	PopupMenu menu;


	public EmailInvoicesFrame(AppContext p, Session config) {
		super(p, "Envío de facturas por e-mail");
		this.config = config;
		new EmailInvoicesPanel(this);
	}

}
