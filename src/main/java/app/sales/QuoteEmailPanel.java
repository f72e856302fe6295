/*
 * Sign panel for the quote mail. It binds the quote's year, series and number, the valuation flag
 * and the format that the owner reads as options. Shared holders chain the linked tables: the
 * quote row gives the customer and its own address, the customer gives its type and billing
 * address, the contact row gives the contact address, and the format row gives its name, document
 * title and mail text. Setting the title, and every accept, runs buildRecipientPanel to fill the
 * owner's two recipient fields and build the subject.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

class QuoteEmailPanel extends SignDialog {

	private CheckBox valueQuote;

	private TextField format;

	private TextField formatName;

	/**
	 * Address stored on the quote row itself.
	 */
	private MutableValueHolder clientEmail;

	/**
	 * Address from the customer's contact row, used only when the quote has none.
	 */
	private MutableValueHolder contactEmail;

	private MutableValueHolder invoiceEmail;

	/**
	 * Document title from the chosen format; storing a value here makes QuoteTextValue rebuild the
	 * recipients and the subject.
	 */
	private MutableValueHolder quoteDoc;

	final QuoteEmail owner;

	QuoteEmailPanel(QuoteEmail owner) {
		super(owner);
		this.owner = owner;

		format = new NumberField(2);
		formatName = new TextField(40);
		valueQuote = new CheckBox("Valorar presupuesto");
		clientEmail = new MutableValueHolder();
		contactEmail = new MutableValueHolder();
		invoiceEmail = new MutableValueHolder();
		quoteDoc = new QuoteTextValue(this);

		// Holder instances bound in several tables carry values from one linked row into the key
		// of the next.
		MutableValueHolder anyo = new MutableValueHolder();
		MutableValueHolder serie = new MutableValueHolder();
		MutableValueHolder numero = new MutableValueHolder();
		MutableValueHolder cliente = new MutableValueHolder();
		MutableValueHolder ctipo = new MutableValueHolder();

		// These five names are the keys QuoteEmail.createOptionsMap reads.
		FieldMap p = getFields();
		p.bind("ANYO", anyo);
		p.bind("SERIE", serie);
		p.bind("NUMERO", numero);
		p.bind("VALORAR", valueQuote);
		p.bind("FORMATO", format);

		FieldMap p2 = new FieldMap();
		p2.bind("ANYO", anyo);
		p2.bind("SERIE", serie);
		p2.bind("NUMERO", numero);
		p2.bind("CLIENTE", cliente);
		p2.bind("EMAIL", clientEmail);
		linkTable("ANYO,SERIE,NUMERO", p2, "PRESUPUESTOS");
		p2 = new FieldMap();
		p2.bind("CODIGO", cliente);
		p2.bind("TIPO", ctipo);
		p2.bind("FACMAIL", invoiceEmail);
		linkTable("CODIGO", p2, "CLIENTES");
		p2 = new FieldMap();
		p2.bind("TIPO", ctipo);
		p2.bind("CODIGO", cliente);
		p2.bind("EMAIL", contactEmail);
		linkTable("TIPO,CODIGO", p2, "CONTACTOS");
		p2 = new FieldMap();
		p2.bind("CODIGO", format);
		p2.bind("NOMBRE", this.formatName);
		p2.bind("DOCUMENTO", new DefaultChainedValueHolder(quoteDoc));
		p2.bind("MAILTEXT", new DefaultChainedValueHolder(this.formatText));
		linkSelectableTable("CODIGO", p2, "FORPRESUP", "Formato");
		setInitialValue(format, 1);
		addPersistentField((ObjectHolder) format);
		// The valuation box gets TRUE as its default before it is registered as a persistent
		// field.
		setDefaultValue(valueQuote, Boolean.TRUE);
		addPersistentField((ObjectHolder) valueQuote);
	}

	@Override
	protected void addExtraFields(FormPanel2 form) {
		form.addRow("", valueQuote);
		form.addPairRow("Formato:", format, formatName);
	}

	@Override
	public void accept() {
		// Rebuilds before the base accept so the recipients and subject follow the current keys.
		buildRecipientPanel();
		super.accept();
	}

	// Fills in the recipient addresses and the mail subject; the quote's own
	// address takes precedence over the contact's one. Only a change of the values they are made
	// from fills them again, so what the user typed is what is sent
	final void buildRecipientPanel() {
		FieldMap k = getFields();
		if (!changed(clientEmail.getObject(), contactEmail.getObject(), invoiceEmail.getObject(), quoteDoc.getObject(),
				k.get("ANYO"), k.get("SERIE"), k.get("NUMERO")))
			return;
		String email = (String) clientEmail.getObject();
		// Falls back only on null. For example, a quote without an address but with a contact
		// address "a@b" sends to "a@b", while an empty string on the quote is kept.
		if (email == null)
			email = (String) contactEmail.getObject();
		owner.setFieldValue(0, email);
		// Index 1 is the Facturación field, filled from the customer's billing address.
		owner.setFieldValue(1, (String) invoiceEmail.getObject());
		String doc = (String) quoteDoc.getObject();
		FieldMap p = getFields();
		Integer anyo = p.getInteger("ANYO");
		String serie = p.getString("SERIE");
		Integer num = p.getInteger("NUMERO");
		// Any missing part clears the subject. For example, "Quote", year 7, series "B" and number
		// 42 give "Quote: 7-B.42".
		if (doc == null || anyo == null || serie == null || num == null)
			subjectField.setValue((Object) null);
		else {
			subjectField.setValue(doc + ": " + anyo + "-" + serie + "." + num);
		}
	}

}
