/*
 * Mails a purchase invoice to its supplier: createSignDialog builds the panel of supplier, date,
 * number and format, and createOptionsMap copies those values into the invoice report's options.
 */
package app.sales;

import lib.util.XMap;

/**
 * Sends a purchase invoice by mail, to the supplier.
 */
public class PurchaseInvoiceEmailWindow extends MailFormDialog {

	private PurchaseInvoiceEmailPanel panel;

	public PurchaseInvoiceEmailWindow(AppContext ec) {
		super(ec, "Compras - Facturas - Envío de e-mail");
		// Field 0, into which the panel's buildRecipientPanel writes the supplier's contact
		// address.
		addField("Proveedor");
	}

	@Override
	protected ExportFormat createContext() {
		return new PurchaseInvoiceReport2();
	}

	@Override
	protected SignDialog createSignDialog() {
		this.panel = new PurchaseInvoiceEmailPanel(this);
		return panel;
	}

	@Override
	protected XMap createOptionsMap() {
		// Reads from panel, which stays null until createSignDialog has run.
		XMap m = new XMap();
		FieldMap p = panel.getFields();
		m.put("PROVEEDOR", p.getValue("PROVEEDOR"));
		m.put("FECHA", p.getValue("FECHA"));
		m.put("NUMERO", p.getValue("NUMERO"));
		m.put("FORMATO", p.getValue("FORMATO"));
		m.put("NUMCOPIAS", 0);
		return m;
	}
}
