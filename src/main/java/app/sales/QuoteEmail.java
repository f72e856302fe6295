/*
 * Mail form for sending a quote. It adds customer and billing recipient fields, supplies a
 * DocumentReportModule report, and builds options from the panel's year, series, number, format
 * and valuation flag.
 */
package app.sales;

import lib.util.XMap;

public class QuoteEmail extends MailFormDialog {

	private QuoteEmailPanel panel;

	public QuoteEmail(AppContext ec) {
		super(ec, "Presupuestos - Envío de e-mail");
		addField("Cliente");
		addField("Facturación");
	}

	@Override
	protected ExportFormat createContext() {
		return new DocumentReportModule();
	}

	@Override
	protected SignDialog createSignDialog() {
		this.panel = new QuoteEmailPanel(this);
		return panel;
	}

	@Override
	protected XMap createOptionsMap() {
		XMap m = new XMap();
		// panel is set only by createSignDialog, which must run before this.
		FieldMap p = panel.getFields();
		m.put("ANYO", p.getValue("ANYO"));
		m.put("SERIE", p.getValue("SERIE"));
		m.put("NUMERO", p.getValue("NUMERO"));
		m.put("FORMATO", p.getValue("FORMATO"));
		m.put("VALORAR",p.getValue("VALORAR"));
		m.put("NUMCOPIAS", 0);
		return m;
	}

}
