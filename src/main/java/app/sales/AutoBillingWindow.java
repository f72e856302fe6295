/*
 * Dialog that stores the general parameters session and creates its AutoInvoiceFrame panel,
 * passing itself as owner.
 */
package app.sales;

/**
 * Muestra la ventana de facturación automática.
 */

public class AutoBillingWindow extends BaseDialog3 {
	
	Session source;
	AutoInvoiceFrame billingPanel;
	
	public AutoBillingWindow(AppContext parent, ManagementParams p) {
		super(parent,"Ventas - Facturación automática");
		source = p.getGeneralParams();
		billingPanel = new AutoInvoiceFrame(this);
	}
	
}
