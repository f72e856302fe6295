package app.sales;

import java.sql.PreparedStatement;

import lib.util.XArray;

/**
 * Emisión de la orden de pago: the payments chosen in the window (their codes, or the clause that
 * selects them all) are paid through the bank of the order on its dates, with its accounting entry
 * and its file when the form asks for them.
 */
class PaymentOrderTask extends BackgroundTask {

	final PaymentOrderForm form;

	PaymentOrderTask(PaymentOrderForm form) {
		super(form);
		this.form = form;
	}

	@Override
	public void execute() throws java.sql.SQLException {
		FieldMap order = form.getRecord();
		XArray header = new XArray();
		for (String column : new String[] { "FECHA", "FCARGO", "BANCO", "GENASIENTO", "CONCEP", "CONTRAP", "GENFICHDISCO" })
			header.add(order.get(column));
		try (PreparedStatement st = getConnection().prepareStatement("CALL ORDENESPAGO_REALIZAR (?,?)")) {
			st.setObject(1, form.owner.selection);
			st.setObject(2, header);
			st.executeUpdate();
		}
	}

	/** The window lists again the payments still pending, the ordered ones gone. */
	@Override
	public void dispose() {
		java.awt.EventQueue.invokeLater(form.owner.orderPanel.grid::reload);
	}
}
