/*
 * Mail form for sending a purchase offer. It adds a single supplier recipient field, supplies an
 * OfferPrintModel report, and builds options from the panel's year, number, valuation flag and
 * format.
 */
package app.sales;

import lib.util.XMap;

public class PurchaseOfferEmail extends MailFormDialog {

	private PurchaseOfferEmailPanel panel;

	public PurchaseOfferEmail(AppContext ec) {
		super(ec, "Ofertas de compra - Envío de e-mail");
		addField("Proveedor");
	}

	@Override
	protected ExportFormat createContext() {
		return new OfferPrintModel();
	}

	@Override
	protected SignDialog createSignDialog() {
		panel = new PurchaseOfferEmailPanel(this);
		return panel;
	}

	@Override
	protected XMap createOptionsMap() {
		XMap m = new XMap();
		// panel is set only by createSignDialog, which must run first.
		FieldMap p = panel.getFields();
		m.put("ANYO", p.getValue("ANYO"));
		m.put("NUMERO", p.getValue("NUMERO"));
		m.put("VALORAR", p.getValue("VALORAR"));
		m.put("FORMATO",p.getValue("FORMATO"));
		m.put("NUMCOPIAS", 0);
		return m;
	}

}
