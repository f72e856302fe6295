package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;
import lombok.SneakyThrows;

/**
 * Diálogo para dar de alta como cliente los datos introducidos en el
 * presupuesto, pidiendo el tipo de cliente.
 */
class CustomerCreateDialog extends BaseDialog {
	// Tipo de cliente (CLIENTEST)
	private TextField typeField;
	private TextField nameField;

	final QuoteBasePanel parent;

	CustomerCreateDialog(final QuoteBasePanel panel) {
		super(panel.getApp(), "Presupuestos - Alta de Cliente");
		parent = panel;
		// The type code is looked up in CLIENTEST; nameField only shows its name.
		typeField = new NumberField(3);
		nameField = new TextField(30);
		final FieldMap params = getFields();
		params.bind("CODIGO", typeField);
		params.bind("NOMBRE", nameField);
		bindKeyLookup("CODIGO", params, "CLIENTEST", "Tipo");
		setRequired(typeField, "Tipo");

		final FormPanel2 panel1 = new FormPanel2();
        panel1.setBorder(new FormBorder());
        panel1.addRow("Tipo:", typeField, nameField);
        getContentPane().add(panel1);
	}

	/**
	 * Tras aceptar, actualiza el presupuesto y abre el cliente en
	 * {@code CLIENTES}.
	 */
	@Override
	public void accept() throws EOFException, FileNotFoundException, InterruptedIOException,
	UnsupportedEncodingException, SocketException, SQLException {
		// The client is created first; then the header's changes are committed and the client is
		// opened by the quote's client code.
		super.accept();
		parent.budgetForm.commitChanges();
		final FieldMap params=new FieldMap("CODIGO");
		params.put("CODIGO", parent.budgetForm.client.getObject());
		getContext().openRecord("CLIENTES", params);
		}

    /**
     * Da de alta el cliente con el tipo elegido y los datos del presupuesto
     * ({@code PRESUPUESTOS_MENU} con {@code CLIENTES}).
     */
	@Override
	@SneakyThrows
	public void save() {
		// Arguments after the quote key, in fixed order: type, the quote's customer data, then the
		// year. The procedure reads them by position.
		try (final PreparedStatement ps = parent.prepareMenuStatement("CLIENTES")) {
			final XArray r = parent.buildMenuArray(ps);
			r.add(typeField.getObject());
			r.add(parent.budgetForm.fiscalName.getObject());
			r.add(parent.budgetForm.tradeName.getObject());
			r.add(parent.budgetForm.address.getObject());
			r.add(parent.budgetForm.address2.getObject());
			r.add(parent.budgetForm.postalCode.getObject());
			r.add(parent.budgetForm.city.getObject());
			r.add(parent.budgetForm.province.getObject());
			r.add(parent.budgetForm.country.getObject());
			r.add(parent.budgetForm.taxId.getObject());
			r.add(parent.budgetForm.countryCode.getObject());
			r.add(parent.budgetForm.taxIdType.getObject());
			r.add(parent.budgetForm.phone.getObject());
			r.add(parent.budgetForm.fax.getObject());
			r.add(parent.budgetForm.email.getObject());
			r.add(parent.budgetForm.web.getObject());
			r.add(parent.budgetForm.contact.getObject());
			r.add(parent.budgetForm.year.getObject());
			ps.executeUpdate();
		}
	}

}
