/*
 * Sign panel for the purchase-order mail. It binds the order's year, series and number, the
 * valuation flag and the format that the owner reads as options. Shared holders chain the linked
 * tables: the order row gives the supplier, the supplier its type, the contact row the address,
 * and the format row its name, document title and mail text. Setting the title, and every accept,
 * runs buildRecipientPanel to put the address in the owner's single recipient field and build the
 * subject.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

class PurchaseOrderEmailPanel extends SignDialog {

	private CheckBox valueOrder;

	private TextField format;

	private TextField formatName;

	private MutableValueHolder email;

	/**
	 * Document title from the chosen format; storing a value here makes PurchaseOrderTextValue
	 * rebuild the recipient and the subject.
	 */
	private MutableValueHolder orderDoc;

	final PurchaseOrderEmail owner;

	PurchaseOrderEmailPanel(PurchaseOrderEmail owner) {
		super(owner);
		this.owner = owner;

		format = new NumberField(2);
		formatName = new TextField(40);
		valueOrder = new CheckBox("Valorar pedido");
		email = new MutableValueHolder();
		orderDoc = new PurchaseOrderTextValue(this);

		// Holder instances bound in several tables carry a value found in one linked row into the
		// key of the next.
		MutableValueHolder anyo = new MutableValueHolder();
		MutableValueHolder serie = new MutableValueHolder();
		MutableValueHolder numero = new MutableValueHolder();
		MutableValueHolder proveedor = new MutableValueHolder();
		MutableValueHolder ptipo = new MutableValueHolder();

		// These five names are the keys PurchaseOrderEmail.createOptionsMap reads.
		FieldMap p = getFields();
		p.bind("ANYO", anyo);
		p.bind("SERIE", serie);
		p.bind("NUMERO", numero);
		p.bind("VALORAR", valueOrder);
		p.bind("FORMATO", format);

		FieldMap p2 = new FieldMap();
		p2.bind("ANYO", anyo);
		p2.bind("SERIE", serie);
		p2.bind("NUMERO", numero);
		p2.bind("PROVEEDOR", proveedor);
		linkTable("ANYO,SERIE,NUMERO", p2, "COMPEDIDOS");
		p2 = new FieldMap();
		p2.bind("CODIGO", proveedor);
		p2.bind("TIPO", ptipo);
		linkTable("CODIGO", p2, "PROVEEDORES");
		p2 = new FieldMap();
		p2.bind("TIPO", ptipo);
		p2.bind("CODIGO", proveedor);
		p2.bind("EMAIL", email);
		linkTable("TIPO,CODIGO", p2, "CONTACTOS");
		p2 = new FieldMap();
		p2.bind("CODIGO", format);
		p2.bind("NOMBRE", this.formatName);
		p2.bind("PEDIDO", new DefaultChainedValueHolder(orderDoc));
		p2.bind("MAILTEXT", new DefaultChainedValueHolder(this.formatText));
		linkSelectableTable("CODIGO", p2, "FORCOMPED", "Formato");
		// Starts at format 1; format and valueOrder are registered as persistent fields.
		setInitialValue(format, 1);
		addPersistentField((ObjectHolder) format);
		addPersistentField((ObjectHolder) valueOrder);
		// The valuation box is ticked after its registration as a persistent field.
		valueOrder.setSelected(true);
	}

	@Override
	protected void addExtraFields(FormPanel2 form) {
		form.addRow("", valueOrder);
		form.addPairRow("Formato:", format, formatName);
	}

	@Override
	public void accept() {
		// Rebuilds before the base accept so the recipient and subject follow the current keys.
		buildRecipientPanel();
		super.accept();
	}

	// Fills in the recipient address and the mail subject; only a change of the values they are made
	// from fills them again, so what the user typed is what is sent
	final void buildRecipientPanel() {
		FieldMap k = getFields();
		if (!changed(email.getObject(), orderDoc.getObject(), k.get("ANYO"), k.get("SERIE"), k.get("NUMERO")))
			return;
		// Index 0 is the Proveedor field, the only one the owner adds.
		owner.setFieldValue(0, (String) email.getObject());
		String doc = (String) orderDoc.getObject();
		FieldMap p = getFields();
		Integer anyo = p.getInteger("ANYO");
		String serie = p.getString("SERIE");
		Integer num = p.getInteger("NUMERO");
		// Any missing part clears the subject. For example, "Order", year 7, series "B" and number
		// 42 give "Order: 7-B.42".
		if (doc == null || anyo == null || serie == null || num == null)
			subjectField.setValue((Object) null);
		else {
			subjectField.setValue(doc + ": " + anyo + "-" + serie + "." + num);
		}
	}

}
