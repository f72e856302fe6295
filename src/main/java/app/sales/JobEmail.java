/*
 * Mail form for sending a job. It adds customer and billing recipient fields, supplies a
 * JobReport, and builds options from the panel's year, department, number and format.
 */
package app.sales;

import lib.util.XMap;

public class JobEmail extends MailFormDialog {

	private JobEmailPanel panel;

	public JobEmail(AppContext ec) {
		super(ec, "Trabajos - Envío de e-mail");
		addField("Cliente");
		addField("Facturación");
	}

	@Override
	protected ExportFormat createContext() {
		return new JobReport();
	}

	@Override
	protected SignDialog createSignDialog() {
		this.panel = new JobEmailPanel(this);
		return panel;
	}

	@Override
	protected XMap createOptionsMap() {
		XMap m = new XMap();
		// panel is set only by createSignDialog, so that call must come before this one.
		FieldMap p = panel.getFields();
		m.put("ANYO", p.getValue("ANYO"));
		m.put("DEPARTAMENTO", p.getValue("DEPARTAMENTO"));
		m.put("NUMERO", p.getValue("NUMERO"));
		m.put("FORMATO", p.getValue("FORMATO"));
		m.put("NUMCOPIAS", 0);
		return m;
	}

}
