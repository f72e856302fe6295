package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;

/**
 * Mail panel for purchase invoices, keyed by supplier, date and number; the mail goes to the
 * supplier's contact address.
 */
class PurchaseInvoiceEmailPanel extends SignDialog {

	private TextField format;

	private TextField formatName;

	private MutableValueHolder email;

	private MutableValueHolder invoiceDoc;

	final PurchaseInvoiceEmailWindow owner;

	PurchaseInvoiceEmailPanel(PurchaseInvoiceEmailWindow owner) {
		super(owner);
		this.owner = owner;

		format = new NumberField(2);
		formatName = new TextField(40);
		email = new MutableValueHolder();
		invoiceDoc = new RefreshingValue(this);

		MutableValueHolder proveedor = new MutableValueHolder();
		MutableValueHolder fecha = new MutableValueHolder();
		MutableValueHolder numero = new MutableValueHolder();
		MutableValueHolder ptipo = new MutableValueHolder();

		FieldMap p = getFields();
		p.bind("PROVEEDOR", proveedor);
		p.bind("FECHA", fecha);
		p.bind("NUMERO", numero);
		p.bind("FORMATO", format);

		// Shared holders chain the supplier and its contact, so the address follows the invoice.
		FieldMap p2 = new FieldMap();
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
		p2.bind("FACTURA", new DefaultChainedValueHolder(invoiceDoc));
		p2.bind("MAILTEXT", new DefaultChainedValueHolder(this.messageArea));
		linkSelectableTable("CODIGO", p2, "FORCOMFAC", "Formato");
		setInitialValue(format, 1);
		addPersistentField((ObjectHolder) format);
	}

	@Override
	protected void addExtraFields(FormPanel2 form) {
		form.addPairRow("Formato:", format, formatName);
	}

	@Override
	public void accept() {
		buildRecipientPanel();
		super.accept();
	}

	// Fills in the recipient address and the mail subject, e.g. "Factura: 123 de 15-03-2024"; only a
	// change of the values they are made from fills them again, so what the user typed is what is sent
	final void buildRecipientPanel() {
		FieldMap k = getFields();
		if (!changed(email.getObject(), invoiceDoc.getObject(), k.get("NUMERO"), k.get("FECHA")))
			return;
		owner.setFieldValue(0, (String) email.getObject());
		String doc = (String) invoiceDoc.getObject();
		FieldMap p = getFields();
		Object numero = p.get("NUMERO");
		XDate fecha = XDate.get(p.get("FECHA"));
		if (doc == null || numero == null || fecha == null)
			subjectField.setValue((Object) null);
		else
			subjectField.setValue(doc + ": " + numero + " de " + fecha);
	}
}
