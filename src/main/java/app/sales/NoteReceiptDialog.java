/*
 * Prints the collected-notes report on screen for a client and date. Its fields default to the
 * client in the owner's collection form and to the work date, and printReport passes them with the
 * cashier value as format to the owner's printNote.
 */
package app.sales;

class NoteReceiptDialog extends BaseDialog {

	final PendingNotesWindow owner;
	
	NoteReceiptDialog(PendingNotesWindow owner) {
		super(owner.getMainFrame(),
			"Imprimir cobros de notas");
		this.owner = owner;
		clientField = new NumberField(
			owner.session.getCodeLength());
		clientNameField = new TextField(40);
		dateField = new DateField();
		BindingHelper.bindLookup(this,
			clientField, clientNameField,
			"CLIENTES", "Cliente");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Cliente:", clientField, clientNameField);
		form.addField("Fecha:", dateField);
		getContentPane().add(form);
	}
	
	@Override
	public void loadFields() {
		// Reads the collection form's current client, so the dialog opens on whoever is being
		// charged.
		clientField.setObject(owner.collectForm.clientField.getObject());
		clientNameField.setObject(owner.collectForm.clientNameField.getObject());
		dateField.setObject(owner.workDate);
		super.loadFields();
	}
	
	@Override
	public void printReport() {
		FieldMap g = new FieldMap(
			"CLIENTE", "NOMBRE", "FECHA", "FORMATO");
		g.put("CLIENTE", clientField.getObject());
		g.put("NOMBRE", clientNameField.getObject());
		// The date comes from the field, so another day than the work date can be printed; the
		// collection form always prints the work date.
		g.put("FECHA", dateField.getValue());
		g.put("FORMATO", owner.cashierId);
		owner.printNote(g, true);
	}
	
	private TextField clientField;
	private TextField clientNameField;
	private DateField dateField;
	
}
