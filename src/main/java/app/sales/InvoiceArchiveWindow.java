package app.sales;

/**
 * Muestra una ventana que permite el archivo de facturas.
 */

public class InvoiceArchiveWindow extends BaseDialog3 {
	
	Session source;
	InvoiceArchiveFilter filterPanel;
	
	public InvoiceArchiveWindow(AppContext parent, Session source) {
		super(parent,"Ventas - Archivo de facturas");
		this.source = source;
		// The filter panel is kept so the archive job can read its fields.
		filterPanel = new InvoiceArchiveFilter(this);
	}
	
}
