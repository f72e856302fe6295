/*
 * Dialog that keeps the company session and opens the ticket line search window.
 */
package app.sales;

public class TicketLineSearch extends BaseDialog3
{	Session company;

	public TicketLineSearch(AppContext parent, Session company)
	{	super(parent,"Búsqueda de líneas de ticket");
		this.company=company;
		new TicketLineSearchDialog(this);
	}
}
