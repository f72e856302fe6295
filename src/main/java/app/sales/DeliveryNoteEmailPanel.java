/*
 * Sign panel for the delivery-note mail. It binds the note's year, series and number, plus the
 * valuation flag and format that the owner reads as report options. Shared value holders chain the
 * linked tables: the note row gives the customer; the series gives a format; the customer gives
 * its type, billing address, valuation flag and format; the contact row gives the main address;
 * and the format row gives its name, document title and mail text. Setting the document title, and
 * every accept, runs buildRecipientPanel, which copies both addresses into the owner's recipient
 * fields and builds the subject.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

class DeliveryNoteEmailPanel extends SignDialog {

	private CheckBox valueNote;

	private TextField format;

	private TextField formatName;

	private MutableValueHolder email;

	private MutableValueHolder invoiceEmail;

	/**
	 * Document title taken from the chosen format row; storing a value here makes
	 * DeliveryNoteTextValue rebuild the recipients and the subject.
	 */
	private MutableValueHolder deliveryDoc;

	final DeliveryNoteEmail owner;

	DeliveryNoteEmailPanel(DeliveryNoteEmail owner) {
		super(owner);
		this.owner = owner;

		format = new NumberField(2);
		formatName = new TextField(40);
		valueNote = new CheckBox("Valorar albarán");
		email = new MutableValueHolder();
		invoiceEmail = new MutableValueHolder();
		deliveryDoc = new DeliveryNoteTextValue(this);

		// Key holders shared between maps: binding the same instance in several tables is what
		// carries a value from one linked row to the next.
		MutableValueHolder anyo = new MutableValueHolder();
		MutableValueHolder serie = new MutableValueHolder();
		MutableValueHolder numero = new MutableValueHolder();
		MutableValueHolder cliente = new MutableValueHolder();
		MutableValueHolder ctipo = new MutableValueHolder();

		// These five names are exactly the keys the owner's createOptionsMap reads, so renaming
		// one here breaks the report options.
		FieldMap p = getFields();
		p.bind("ANYO", anyo);
		p.bind("SERIE", serie);
		p.bind("NUMERO", numero);
		p.bind("ALBVALOR", valueNote);
		p.bind("FORMATO", format);

		FieldMap p2 = new FieldMap();
		p2.bind("ANYO", anyo);
		p2.bind("SERIE", serie);
		p2.bind("NUMERO", numero);
		p2.bind("CLIENTE", cliente);
		linkTable("ANYO,SERIE,NUMERO", p2, "VENALBARANES");
		p2 = new FieldMap();
		p2.bind("CODIGO", serie);
		// format is also this panel's FORMATO field and the key of the format table below, so a
		// format coming from the series or the customer drives the format lookup.
		p2.bind("FORMATO", new DefaultChainedValueHolder(format));
		linkTable("CODIGO", p2, "VENSERIES");
		p2 = new FieldMap();
		p2.bind("CODIGO", cliente);
		p2.bind("TIPO", ctipo);
		p2.bind("FACMAIL", invoiceEmail);
		p2.bind("ALBVALOR", new DefaultChainedValueHolder(valueNote));
		p2.bind("FORVENALB", new DefaultChainedValueHolder(format));
		linkTable("CODIGO", p2, "CLIENTES");
		p2 = new FieldMap();
		p2.bind("TIPO", ctipo);
		p2.bind("CODIGO", cliente);
		p2.bind("EMAIL", email);
		// Contacts are keyed by type and code, both taken from the customer row linked above.
		linkTable("TIPO,CODIGO", p2, "CONTACTOS");
		p2 = new FieldMap();
		p2.bind("CODIGO", format);
		p2.bind("NOMBRE", this.formatName);
		p2.bind("ALBARAN", new DefaultChainedValueHolder(deliveryDoc));
		p2.bind("MAILTEXT", new DefaultChainedValueHolder(this.formatText));
		linkSelectableTable("CODIGO", p2, "FORVENALB", "Formato");
		// Starts at format 1; format and valueNote are registered as persistent fields.
		setInitialValue(format, 1);
		addPersistentField((ObjectHolder) format);
		addPersistentField((ObjectHolder) valueNote);
	}

	@Override
	protected void addExtraFields(FormPanel2 form) {
		// The empty label gives the checkbox a row of its own; the format number shows next to its
		// name.
		form.addRow("", valueNote);
		form.addPairRow("Formato:", format, formatName);
	}

	@Override
	public void accept() {
		// Rebuilding before the base accept makes sure a key change that arrived without a new
		// document title still reaches the recipient fields and the subject.
		buildRecipientPanel();
		super.accept();
	}

	// Fills in the recipient addresses and the mail subject; only a change of the values they are
	// made from fills them again, so what the user typed is what is sent
	final void buildRecipientPanel() {
		FieldMap k = getFields();
		if (!changed(email.getObject(), invoiceEmail.getObject(), deliveryDoc.getObject(), k.get("ANYO"), k.get("SERIE"),
				k.get("NUMERO")))
			return;
		// Index 0 is the Cliente field and index 1 the Facturación field, in the order the owner
		// added them.
		owner.setFieldValue(0, (String) email.getObject());
		owner.setFieldValue(1, (String) invoiceEmail.getObject());
		String doc = (String) deliveryDoc.getObject();
		FieldMap p = getFields();
		Integer anyo = p.getInteger("ANYO");
		String serie = p.getString("SERIE");
		Integer num = p.getInteger("NUMERO");
		// A missing title or key part clears the subject. For example, title "Note", year 7,
		// series "B" and number 42 give "Note: 7-B.42".
		if (doc == null || anyo == null || serie == null || num == null)
			subjectField.setValue((Object) null);
		else {
			subjectField.setValue(doc + ": " + anyo + "-" + serie + "." + num);
		}
	}

}
