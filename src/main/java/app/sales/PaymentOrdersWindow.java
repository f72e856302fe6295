/*
 * Window for issuing payment orders. It holds the company session, the orders panel, and the
 * selection that the panel sets before opening the order form.
 */
package app.sales;

public class PaymentOrdersWindow extends BaseDialog3 {
	
	Session company;
	
	PaymentOrdersPanel orderPanel;

	Object selection;

	public PaymentOrdersWindow(AppContext context, Session company) {
		super(context, "Emisión de órdenes de pagos");
		
		this.company = company;
		
		orderPanel = new PaymentOrdersPanel(this);
	}
}
