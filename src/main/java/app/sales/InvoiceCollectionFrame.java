package app.sales;

import java.sql.PreparedStatement;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Confirmación del cobro de los vencimientos elegidos por caja: la caja y la fecha del cobro, y la
 * tarjeta con que se paga (sin tarjeta, en efectivo). CAJASCOB_REALIZAR records the collection and
 * posts its entry.
 */
class InvoiceCollectionFrame extends BaseDialog {

	final PaymentCollectionReport report;
	private final TextField warehouse = new NumberField(3), cashDesk = new NumberField(2);
	private final TextField cashDeskName = new TextField(30);
	private final TextField date = new DateField();
	private final TextField card = new NumberField(2), cardName = new TextField(30);
	private final TextField holder = new TextField(40), authorization = new TextField(20);

	InvoiceCollectionFrame(PaymentCollectionReport report) {
		super(report, "Cobros por caja - Confirmar");
		this.report = report;
		FieldMap desk = new FieldMap();
		desk.bind("ALMACEN", warehouse);
		desk.bind("NUMERO", cashDesk);
		desk.bind("NOMBRE", cashDeskName);
		addLookup("ALMACEN,NUMERO", desk, "CAJASPV", "Caja");
		addCodeLookup(card, cardName, "BANTARJETAS", "Tarjeta");
		requireField(warehouse, "Caja");
		requireField(cashDesk, "Caja");
		requireField(date, "Fecha");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Caja:", warehouse, cashDesk);
		panel.addRow("", cashDeskName);
		panel.addRow("Fecha:", date);
		panel.addRow("Tarjeta:", card, cardName);
		panel.addRow("Titular:", holder);
		panel.addRow("Autorización:", authorization);
		getContentPane().add(panel);
	}

	@Override
	public void open() {
		date.setValue(new XDate());
		card.setValue((Object) null);
		cardName.setValue((Object) null);
		holder.setValue((Object) null);
		authorization.setValue((Object) null);
		showDialog();
	}

	/** Collects the chosen due items; the form then goes on with the client's remaining ones. */
	@Override
	public void accept() throws java.sql.SQLException {
		XArray payments = new XArray();
		for (FieldMap row : report.collectionForm.collectionsGrid.getSelectedRows()) {
			XArray payment = new XArray();
			payment.add(row.getValue("CODIGO"));
			payments.add(payment);
		}
		try (PreparedStatement st = getConnection().prepareStatement("CALL CAJASCOB_REALIZAR (?,?,?,?,?,?,?,?)")) {
			int p = 1;
			st.setObject(p++, warehouse.getObject());
			st.setObject(p++, cashDesk.getObject());
			st.setObject(p++, date.getObject());
			st.setObject(p++, card.getObject());
			st.setObject(p++, holder.getObject());
			st.setObject(p++, authorization.getObject());
			st.setObject(p++, Boolean.TRUE);
			st.setObject(p++, payments);
			st.executeUpdate();
		}
		report.collectionForm.resetCollection();
	}
}
