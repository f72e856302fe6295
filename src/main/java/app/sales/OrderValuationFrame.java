/*
 * Chains the sales order key entered through lookups: the order gives its client, the client gives
 * its contact type and mail flag, and the contact gives the email. The format code gives a name,
 * an order label and the mail text. The order key, the two check boxes and the format form the
 * print parameters. When the order label is set or the user accepts, buildRecipientPanel copies
 * email and flag to the owning mail form and builds the subject.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;

/**
 * Opciones para imprimir/enviar pedidos.
 */
class OrderValuationFrame extends SignDialog {

	final SalesMailForm owner;
	
	OrderValuationFrame(SalesMailForm owner) {
		super(owner);
		this.owner = owner;
		// These holders are shared by the parameter map and the lookups, so a value filled by one
		// lookup becomes the key of the next.
		MutableValueHolder year = new MutableValueHolder();
		MutableValueHolder serie = new MutableValueHolder();
		MutableValueHolder number = new MutableValueHolder();
		MutableValueHolder client = new MutableValueHolder();
		MutableValueHolder type = new MutableValueHolder();
		FieldMap a = getParams();
		a.put("ANYO", year);
		a.put("SERIE", serie);
		a.put("NUMERO", number);
		a.put("VALORAR", valueCheck);
		a.put("PENDIENTE", pendingOnlyCheck);
		a.put("FORMATO", formatField);
		FieldMap f = new FieldMap();
		f.put("ANYO", year);
		f.put("SERIE", serie);
		f.put("NUMERO", number);
		f.put("CLIENTE", client);
		addLookup("ANYO,SERIE,NUMERO", f, "VENPEDIDOS");
		f = new FieldMap();
		f.put("CODIGO", client);
		f.put("TIPO", type);
		f.put("FACMAIL", sendMailFlag);
		// The client's FACMAIL flag is later copied to the owner as field 1.
		addLookup("CODIGO", f, "CLIENTES");
		f = new FieldMap();
		f.put("TIPO", type);
		f.put("CODIGO", client);
		f.put("EMAIL", emailField);
		// The contact's EMAIL is later copied to the owner as field 0.
		addLookup("TIPO,CODIGO", f, "CONTACTOS");
		f = new FieldMap();
		f.put("CODIGO", formatField);
		f.put("NOMBRE", nameField);
		// PEDIDO fills orderNumberField, whose setObject calls buildRecipientPanel.
		f.put("PEDIDO", new DefaultChainedValueHolder(
			orderNumberField));
		f.put("MAILTEXT", new DefaultChainedValueHolder(
			this.messageArea));
		addLookupWithLabel("CODIGO", f, "FORVENPED", "Formato");
		// Format 1 is the default; valuation starts checked.
		setDefaultValue(formatField, 1);
		addHolder(formatField);
		addHolder(valueCheck);
		addHolder(pendingOnlyCheck);
		valueCheck.setSelected(true);
	}
	
	@Override
	protected void addExtraFields(FormPanel2 formPanel) {
		formPanel.addField("", valueCheck);
		formPanel.addField("", pendingOnlyCheck);
		formPanel.addRow("Formato:", formatField, nameField);
	}
	
	@Override
	public void onAccept() {
		// Rebuilding first makes the owner's recipient fields and subject match the final values
		// before the base accept runs.
		buildRecipientPanel();
		super.onAccept();
	}
	
	/**
	 * Copies the email address and mail flag to the owner, then builds a subject such as "Pedido:
	 * 2024-A.15"; if any part is null the subject is cleared. Only a change of the values they are
	 * made from fills them again, so what the user typed is what is sent.
	 */
	final void buildRecipientPanel() {
		FieldMap k = getParams();
		if (!changed(emailField.getObject(), sendMailFlag.getObject(), orderNumberField.getObject(), k.get("ANYO"),
			k.get("SERIE"), k.get("NUMERO")))
			return;
		owner.setFieldValue(0, (String)emailField.getObject());
		owner.setFieldValue(1, (String)sendMailFlag.getObject());
		String orderNumber = (String)orderNumberField.getObject();
		FieldMap g = getParams();
		Integer year = g.getInteger("ANYO");
		String serie = g.getString("SERIE");
		Integer number = g.getInteger("NUMERO");
		if (orderNumber == null || year == null ||
			serie == null || number == null) {
			subjectField.setObject(null);
		} else {
			subjectField.setText(orderNumber + ": " + year + "-" + serie + "." + number);
		}
	}
	
	private TextField formatField = new NumberField(2);
	private TextField nameField = new TextField(40); 
	private CheckBox valueCheck = new CheckBox("Valorar pedido");
	private CheckBox pendingOnlyCheck = new CheckBox(
		"Sólo artículos pendientes");
	private MutableValueHolder emailField = new MutableValueHolder();
	private MutableValueHolder sendMailFlag = new MutableValueHolder();
	private MutableValueHolder orderNumberField = new OrderNumberField(this);
	
}
