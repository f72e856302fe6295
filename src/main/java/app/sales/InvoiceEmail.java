/*
 * Mail form for sending an invoice. It adds the customer and billing recipient fields and builds
 * its report by reflection from a class that defaults to InvoiceReport. It then passes the panel's
 * year, series, number and format as report options.
 */
package app.sales;

import lib.util.SystemUtil;
import lib.util.XMap;

public class InvoiceEmail extends MailFormDialog {

	private InvoiceMailPanel panel;

	private Class toolbarModelClass;

	public InvoiceEmail(AppContext ec) {
		this(ec, InvoiceReport.class);
	}

	public InvoiceEmail(AppContext ec, Class toolbarModelClass) {
		super(ec, "Ventas - Facturas - Envío de e-mail");
		this.toolbarModelClass = toolbarModelClass;
		addField("Cliente");
		addField("Facturación");
	}

	@Override
	protected ExportFormat createContext() {
		try {
			// The class is instantiated with no arguments; any failure is rethrown as an unchecked
			// exception.
			return (ExportFormat) SystemUtil.newInstance(toolbarModelClass, new Object[0]);
		} catch (Exception e) {
			throw SystemUtil.toRuntimeException(e);
		}
	}

	@Override
	protected SignDialog createSignDialog() {
		this.panel = new InvoiceMailPanel(this);
		return panel;
	}

	@Override
	protected XMap createOptionsMap() {
		XMap m = new XMap();
		// panel is set only by createSignDialog, which must run first.
		FieldMap p = panel.getFields();
		m.put("ANYO", p.getValue("ANYO"));
		m.put("SERIE", p.getValue("SERIE"));
		m.put("NUMERO", p.getValue("NUMERO"));
		m.put("FORMATO", p.getValue("FORMATO"));
		m.put("NUMCOPIAS", 0);
		return m;
	}

}
