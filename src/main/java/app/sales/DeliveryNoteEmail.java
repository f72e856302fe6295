/*
 * Mail form for sending a delivery note. It adds two recipient fields, supplies a
 * DeliveryNoteReport2 as the report, creates the panel that looks up the note's data, and turns
 * that panel's field values into the report options.
 */
package app.sales;

import lib.util.XMap;

public class DeliveryNoteEmail extends MailFormDialog {

	private DeliveryNoteEmailPanel panel;

	public DeliveryNoteEmail(AppContext ec) {
		super(ec, "Ventas - Albaranes - Envío de e-mail");
		// Field 0 receives the customer address and field 1 the billing address, in the order the
		// panel's buildRecipientPanel fills them.
		addField("Cliente");
		addField("Facturación");
	}

	@Override
	protected ExportFormat createContext() {
		return new DeliveryNoteReport2();
	}

	@Override
	protected SignDialog createSignDialog() {
		this.panel = new DeliveryNoteEmailPanel(this);
		return panel;
	}

	@Override
	protected XMap createOptionsMap() {
		XMap m = new XMap();
		// panel is assigned only in createSignDialog, so that call must happen before this one or
		// this line fails on a null panel.
		FieldMap p = panel.getFields();
		m.put("ANYO", p.getValue("ANYO"));
		m.put("SERIE", p.getValue("SERIE"));
		m.put("NUMERO", p.getValue("NUMERO"));
		m.put("ALBVALOR", p.getValue("ALBVALOR"));
		m.put("FORMATO", p.getValue("FORMATO"));
		m.put("NUMCOPIAS", 0);
		return m;
	}

}
