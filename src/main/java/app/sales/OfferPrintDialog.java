/*
 * Dialog that collects the print options for a purchase offer: the number of copies, a format code
 * with its looked-up name and printer, a valuation check box and the owner's destination. The year
 * and number are its keys, and applyRecord copies them from a record before opening the dialog.
 */
package app.sales;

class OfferPrintDialog extends BaseDialog2 {

	private TextField copiesField = new NumberField(2);
	private TextField formatField = new NumberField(2);
	private TextField formatNameField = new TextField(40);
	private CheckBox valorarField = new CheckBox("Valorar oferta");
	final OfferReport owner;

	OfferPrintDialog(OfferReport owner) {
		super(owner);
		this.owner = owner;
		setTitle("Ofertas de compra - Imprimir");
		owner.setDeviceLabel("Impresora");
		buildFields();
		buildLayout();
	}

	private void buildFields() {
		FieldMap fields = fieldMap();
		fields.add("ANYO");
		fields.add("NUMERO");
		fields.put("NUMCOPIAS", copiesField);
		fields.put("FORMATO", formatField);
		fields.put("VALORAR", valorarField);
		// The lookup's CODIGO, NOMBRE and IMPRESORA columns map onto the format field, its name
		// field and the owner's printer selector.
		FieldMap printerFields = new FieldMap();
		printerFields.put("CODIGO", formatField);
		printerFields.put("NOMBRE", formatNameField);
		printerFields.put("IMPRESORA", owner.printerSelector());
		bindLookup("CODIGO", printerFields, "FORCOMOFER", "Formato");
		// Copies default to 0 and format to 1; both fields are required.
		setDefault(copiesField, 0);
		setDefault(formatField, 1);
		addKey("ANYO");
		addKey("NUMERO");
		addRequired((lib.util.ObjectHolder)copiesField);
		addRequired((lib.util.ObjectHolder)formatField);
	}

	private void buildLayout() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Nº copias:", copiesField);
		panel.addPair("Formato:", formatField, formatNameField);
		panel.addRow("", valorarField);
		panel.addRow("Destino:", owner.destinationSelector());
		getContentPane().add(panel);
	}

	void applyRecord(FieldMap record) {
		fieldMap().put("ANYO", record.get("ANYO"));
		fieldMap().put("NUMERO", record.get("NUMERO"));
		super.open();
	}
}
