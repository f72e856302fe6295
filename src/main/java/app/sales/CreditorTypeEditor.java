/*
 * Edits creditor types keyed by CODIGO, with a name, a payment form looked up in FORMASPAGO and a
 * VAT flag. New records default to payment form 1 with VAT checked. Type 1 can be neither deleted
 * nor given a new key.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Editor de tipos de acreedores.
 */
class CreditorTypeEditor extends BaseForm
{
	private TextField code = new NumberField(3);
	private TextField name = new TextField(30);
	private TextField paymentForm = new NumberField(2);
	private TextField paymentFormDescription = new TextField(30);
	private CheckBox vat = new CheckBox("I V A");
	final CreditorTypeList owner;

	/**
	 * Constructor.
	 */
	CreditorTypeEditor(CreditorTypeList r)
	{
		super(r, "ACREEDOREST", "Tipos de acreedores");
		this.owner = r;
		setAutoCode(true);
		initFields();
		// initFields runs before buildLayout; both work on fields that are created at declaration.
		buildLayout();
	}

	/**
	 * Inicializa campos y validadores.
	 */
	private void initFields()
	{
		FieldMap f = getFieldMap();
		f.add("CODIGO", code);
		f.add("NOMBRE", name);
		f.add("IVA", vat);
		f.add("FORMAPAGO", paymentForm);
		setKeyFields("CODIGO");
		addOrder("CODIGO,NOMBRE");
		// Fills paymentFormDescription from FORMASPAGO for the code in paymentForm.
		addLookup(paymentForm, paymentFormDescription,
			"FORMASPAGO", "Forma de pago");
		setRequired(name, "Nombre");
		setDefault(paymentForm, Integer.valueOf(1));
		setBooleanDefault(vat, true);
	}

	/**
	 * Crea la ventana de edición.
	 */
	private void buildLayout()
	{
		FormPanel2 p = new FormPanel2();
		p.addField("Código:", code);
		p.addField("Nombre:", name);
		p.addFields("Forma de pago:", paymentForm, paymentFormDescription);
		p.addField("", vat);
		getContentPanel().add(p);
	}

	@Override
	public void delete()
		throws EOFException, FileNotFoundException,
		       InterruptedIOException, UnsupportedEncodingException, 
		       SocketException, SQLException
	{
		// Type 1 is kept because, as the message says, it is used by default.
		if (((Integer) code.getObject()).intValue() == 1)
			throw new SQLException(
				"No se puede borrar el tipo 1 porque se utiliza por defecto.");
		super.delete();
	}
	
	@Override
	public void changeKey() throws SQLException
	{
		// The same guard as in delete keeps type 1 from being rekeyed.
		if (((Integer) code.getObject()).intValue() == 1)
			throw new SQLException(
				"No se puede cambiar la clave del tipo 1 "+
				"porque se utiliza por defecto.");
		super.changeKey();
	}
}
