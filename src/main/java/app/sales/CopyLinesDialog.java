/*
 * Dialog that asks for the source budget whose lines are to be copied. Year, series and number
 * form a key linked to existing PRESUPUESTOS records, and client and date are mapped from that
 * same record. The client code is looked up in CLIENTES to fill its name. Year and number are
 * required, and the layout puts the key on one row with the client below it.
 */
package app.sales;

import javax.swing.JLabel;

class CopyLinesDialog extends BaseDialog {
	
	final QuoteBasePanel owner;
	TextField year = new NumberField(4);
	TextField series = new TextField(2);
	TextField number = new NumberField(6);
	private TextField date = new DateField(), client, clientName;
	
	CopyLinesDialog(QuoteBasePanel owner) {
		super(owner.getOwnerWindow(), "Presupuestos - Copiar l\u00edneas");
		this.owner = owner;
		// The client field's width comes from the session's client code length, so it matches the
		// codes stored in CLIENTES.
		client = new NumberField(owner.appSession.getClientCodeLength());
		clientName = new TextField(40);
		FieldMap map = new FieldMap();
		map.put("ANYO", year);
		map.put("SERIE", series);
		map.put("NUMERO", number);
		map.put("CLIENTE", client);
		map.put("FECHA", date);
		linkExisting("ANYO,SERIE,NUMERO", map, "PRESUPUESTOS");
		BindingHelper.bindLookup(this, client, clientName, "CLIENTES");
		requireField(year, "A\u00f1o");
		requireField(number, "N\u00famero");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addSpanning(new JLabel("Presupuesto origen"), 2);
		panel.newRow();
		panel.addSpace(2);
		panel.addRow("A\u00f1o:", year);
		panel.addLabel("  Serie:");
		panel.addField(series);
		panel.addLabel("  N\u00famero:");
		panel.addField(number);
		panel.addLabel("  Fecha:");
		panel.addField(date);
		panel.addCodeRow("Cliente:", client, clientName);
		getContentPane().add(panel);
	}

}
