/*
 * Sign panel for the job mail. It binds the job's year, department and number and the format that
 * the owner reads as report options. Shared holders chain the linked tables: the job row gives the
 * customer, the customer gives its type and billing address, the contact row gives the main
 * address, and the format row gives its name, document title and mail text. Setting the document
 * title, and every accept, runs buildRecipientPanel to copy the addresses into the owner's fields
 * and build the subject.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

class JobEmailPanel extends SignDialog {

	private TextField format;

	private TextField formatName;

	private MutableValueHolder clientEmail;

	private MutableValueHolder invoiceEmail;

	/**
	 * Document title from the chosen format; storing a value here makes JobTextValue rebuild the
	 * recipients and the subject.
	 */
	private MutableValueHolder jobDoc;

	final JobEmail owner;

	JobEmailPanel(JobEmail owner) {
		super(owner);
		this.owner = owner;

		format = new NumberField(2);
		formatName = new TextField(40);
		clientEmail = new MutableValueHolder();
		invoiceEmail = new MutableValueHolder();
		jobDoc = new JobTextValue(this);

		// The same holder instances are bound in several tables so that a value found in one
		// linked row keys the next.
		MutableValueHolder anyo = new MutableValueHolder();
		MutableValueHolder dpto = new MutableValueHolder();
		MutableValueHolder numero = new MutableValueHolder();
		MutableValueHolder cliente = new MutableValueHolder();
		MutableValueHolder ctipo = new MutableValueHolder();

		// These four names are the keys JobEmail.createOptionsMap reads.
		FieldMap p = getFields();
		p.bind("ANYO", anyo);
		p.bind("DEPARTAMENTO", dpto);
		p.bind("NUMERO", numero);
		p.bind("FORMATO", format);
		FieldMap p2 = new FieldMap();
		p2.bind("ANYO", anyo);
		p2.bind("DEPARTAMENTO", dpto);
		p2.bind("NUMERO", numero);
		p2.bind("CLIENTE", cliente);
		linkTable("ANYO,DEPARTAMENTO,NUMERO", p2, "TRABAJOS");
		p2 = new FieldMap();
		p2.bind("CODIGO", cliente);
		p2.bind("TIPO", ctipo);
		p2.bind("FACMAIL", invoiceEmail);
		linkTable("CODIGO", p2, "CLIENTES");
		p2 = new FieldMap();
		p2.bind("TIPO", ctipo);
		p2.bind("CODIGO", cliente);
		p2.bind("EMAIL", clientEmail);
		// Contacts are keyed by the customer's type and code from the row linked above.
		linkTable("TIPO,CODIGO", p2, "CONTACTOS");
		p2 = new FieldMap();
		p2.bind("CODIGO", format);
		p2.bind("NOMBRE", this.formatName);
		p2.bind("TRABAJO", new DefaultChainedValueHolder(jobDoc));
		p2.bind("MAILTEXT", new DefaultChainedValueHolder(this.formatText));
		linkSelectableTable("CODIGO", p2, "FORTRABAJOS", "Formato");
		// Starts at format 1, and format is registered as a persistent field.
		setInitialValue(format, 1);
		addPersistentField((ObjectHolder) format);
	}

	@Override
	protected void addExtraFields(FormPanel2 form) {
		form.addPairRow("Formato:", format, formatName);
	}

	@Override
	public void accept() {
		// Rebuilds before the base accept so the recipients and subject match the current keys
		// even if the title did not change.
		buildRecipientPanel();
		super.accept();
	}

	// Fills in the recipient addresses and the mail subject; only a change of the values they are
	// made from fills them again, so what the user typed is what is sent
	final void buildRecipientPanel() {
		FieldMap k = getFields();
		if (!changed(clientEmail.getObject(), invoiceEmail.getObject(), jobDoc.getObject(), k.get("ANYO"),
				k.get("DEPARTAMENTO"), k.get("NUMERO")))
			return;
		// Index 0 is the Cliente field and index 1 the Facturación field.
		owner.setFieldValue(0, (String) clientEmail.getObject());
		owner.setFieldValue(1, (String) invoiceEmail.getObject());
		String doc = (String) jobDoc.getObject();
		FieldMap p = getFields();
		Integer anyo = p.getInteger("ANYO");
		String dpto = p.getString("DEPARTAMENTO");
		Integer num = p.getInteger("NUMERO");
		// Any missing part clears the subject. For example, title "Job", year 7, department "D"
		// and number 42 give "Job: 7-D.42".
		if (doc == null || anyo == null || dpto == null || num == null)
			subjectField.setValue((Object) null);
		else {
			subjectField.setValue(doc + ": " + anyo + "-" + dpto + "." + num);
		}
	}

}
