/*
 * Sign panel for the purchase-offer mail. It binds the offer's year and number, the valuation flag
 * and the format that the owner reads as options. Shared holders chain the linked tables: the
 * offer row gives the supplier, the supplier gives its type, the contact row gives the address,
 * and the format row gives its name, document title and mail text. Setting the title, and every
 * accept, runs buildRecipientPanel to copy the address into the owner's only recipient field and
 * build the subject.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

class PurchaseOfferEmailPanel extends SignDialog {

	private CheckBox valueOrder;

	private TextField format;

	private TextField formatName;

	private MutableValueHolder email;

	/**
	 * Document title from the chosen format; storing a value here makes PurchaseOfferTextValue
	 * rebuild the recipient and the subject.
	 */
	private MutableValueHolder offerDoc;

	final PurchaseOfferEmail owner;

	PurchaseOfferEmailPanel(PurchaseOfferEmail owner) {
		super(owner);
		this.owner = owner;

		format = new NumberField(2);
		formatName = new TextField(40);
		valueOrder = new CheckBox("Valorar pedido");
		email = new MutableValueHolder();
		offerDoc = new PurchaseOfferTextValue(this);

		// Holder instances bound in more than one table carry values between the linked rows.
		MutableValueHolder anyo = new MutableValueHolder();
		MutableValueHolder numero = new MutableValueHolder();
		MutableValueHolder proveedor = new MutableValueHolder();
		MutableValueHolder ptipo = new MutableValueHolder();

		// These four names are the keys PurchaseOfferEmail.createOptionsMap reads.
		FieldMap p = getFields();
		p.bind("ANYO", anyo);
		p.bind("NUMERO", numero);
		p.bind("VALORAR", valueOrder);
		p.bind("FORMATO", format);

		FieldMap p2 = new FieldMap();
		p2.bind("ANYO", anyo);
		p2.bind("NUMERO", numero);
		p2.bind("PROVEEDOR", proveedor);
		linkTable("ANYO,NUMERO", p2, "COMOFERTAS");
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
		p2.bind("OFERTA", new DefaultChainedValueHolder(offerDoc));
		p2.bind("MAILTEXT", new DefaultChainedValueHolder(this.formatText));
		linkSelectableTable("CODIGO", p2, "FORCOMOFER", "Formato");
		// Starts at format 1; format and valueOrder are registered as persistent fields.
		setInitialValue(format, 1);
		addPersistentField((ObjectHolder) format);
		addPersistentField((ObjectHolder) valueOrder);
	}

	@Override
	protected void addExtraFields(FormPanel2 form) {
		form.addRow("", valueOrder);
		form.addPairRow("Formato:", format, formatName);
	}

	@Override
	public void accept() {
		// Rebuilds before the base accept so the recipient and subject match the current keys.
		buildRecipientPanel();
		super.accept();
	}

	// Fills in the recipient address and the mail subject; only a change of the values they are made
	// from fills them again, so what the user typed is what is sent
	final void buildRecipientPanel() {
		FieldMap k = getFields();
		if (!changed(email.getObject(), offerDoc.getObject(), k.get("ANYO"), k.get("NUMERO")))
			return;
		// Index 0 is the Proveedor field, the only one the owner adds.
		owner.setFieldValue(0, (String) email.getObject());
		String doc = (String) offerDoc.getObject();
		FieldMap p = getFields();
		Integer anyo = p.getInteger("ANYO");
		Integer num = p.getInteger("NUMERO");
		// Offers have no series, so the subject is title, year and number. For example, "Offer", 7
		// and 42 give "Offer: 7-42"; any missing part clears it.
		if (doc == null || anyo == null || num == null)
			subjectField.setValue((Object) null);
		else {
			subjectField.setValue(doc + ": " + anyo + "-" + num);
		}
	}

}
