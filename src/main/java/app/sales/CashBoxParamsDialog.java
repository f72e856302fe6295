/*
 * Collects the cash box report parameters: warehouse, cash box and date are required, and six
 * check boxes pick which detail sections to include. The field keys match those CashBoxReportPage
 * binds to its procedure call. execute hands the filled field map to report.newReportThread.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

class CashBoxParamsDialog extends BaseDialog {
	private CheckBox cashOptions = new CheckBox("Cobros y pagos varios");
	private CheckBox collectionOptions = new CheckBox("Cobros de facturas");
	private CheckBox ticketOptions = new CheckBox("Tickets");
	private CheckBox invoiceOptions = new CheckBox("Facturas");
	private CheckBox noteOptions = new CheckBox("Notas");
	private CheckBox deliveryOptions = new CheckBox("Albaranes");

	final CashBoxReport report;

	CashBoxParamsDialog(CashBoxReport report) {
		super(report.getContext(), report.getTitle());
		this.report = report;
		initFields();
		buildLayout();
	}

	/**
	 * Each check box is registered under its key, so its state travels in the field map; only
	 * cashOptions starts checked.
	 */
	private void initFields() {
		FieldMap fmap = getFields();

		fmap.addField("ALMACEN");
		fmap.addField("CAJA");
		fmap.addField("FECHA");
		fmap.addField("CAJASCPV", cashOptions);
		fmap.addField("CAJASCOB", collectionOptions);
		fmap.addField("TICKET", ticketOptions);
		fmap.addField("FACTURA", invoiceOptions);
		fmap.addField("NOTA", noteOptions);
		fmap.addField("ALBARAN", deliveryOptions);
		setInitialValue(cashOptions, true);
		setRequired("ALMACEN");
		setRequired("CAJA");
		setRequired("FECHA");
	}

	/**
	 * Only the first check box row carries the "Detallar:" label; the others repeat a ditto mark.
	 */
	private void buildLayout() {
		FormPanel2 layout = new FormPanel2();

		layout.setBorder(new FormBorder());
		layout.addRow("Detallar:", cashOptions);
		layout.addRow("''  :", collectionOptions);
		layout.addRow("''  :", ticketOptions);
		layout.addRow("''  :", invoiceOptions);
		layout.addRow("''  :", noteOptions);
		layout.addRow("''  :", deliveryOptions);
		getContentPane().add(layout);
	}

	@Override
	public void execute() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		// The same FieldMap the fields were registered in is passed on, carrying every entered
		// value.
		report.newReportThread(getFields());
	}
}
