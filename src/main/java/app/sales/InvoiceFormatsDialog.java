/*
 * Builds the sales invoice-format dialog, attaching a SalesInvoiceFormat unless the two-argument
 * constructor gets false, and supplies its FormDescriptor under the code FORVENFAC.
 */
package app.sales;

public class InvoiceFormatsDialog extends BaseForm2 {
	public InvoiceFormatsDialog(AppContext r) {
		this(r, true);
	}

	public InvoiceFormatsDialog(AppContext r, boolean withFormat) {
		super(r, "Ventas - Formatos de facturas");
		if (withFormat) {
			new SalesInvoiceFormat(this, true);
		}
	}

	public static FormDescriptor createFormDefinition(AppContext r) {
		return new FormDescriptor(r, "Ventas - Formatos de facturas", "FORVENFAC", 2, 40);
	}
}
