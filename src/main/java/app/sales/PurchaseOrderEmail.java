/*
 * Mail form for sending a purchase order. It adds a single supplier recipient field, supplies a
 * PedidoReportDefinition report, and builds options from the panel's year, series, number,
 * valuation flag and format.
 */
package app.sales;

import lib.util.XMap;

public class PurchaseOrderEmail extends MailFormDialog {

	private PurchaseOrderEmailPanel panel;

	public PurchaseOrderEmail(AppContext ec) {
		super(ec, "Compras - Pedidos - Envío de e-mail");
		addField("Proveedor");
	}

	@Override
	protected ExportFormat createContext() {
		return new PedidoReportDefinition();
	}

	@Override
	protected SignDialog createSignDialog() {
		panel = new PurchaseOrderEmailPanel(this);
		return panel;
	}

	@Override
	protected XMap createOptionsMap() {
		XMap m = new XMap();
		// panel is set only by createSignDialog, so that call must come first.
		FieldMap p = panel.getFields();
		m.put("ANYO", p.getValue("ANYO"));
		m.put("SERIE", p.getValue("SERIE"));
		m.put("NUMERO", p.getValue("NUMERO"));
		m.put("VALORAR", p.getValue("VALORAR"));
		m.put("FORMATO",p.getValue("FORMATO"));
		m.put("NUMCOPIAS", 0);
		return m;
	}

}
