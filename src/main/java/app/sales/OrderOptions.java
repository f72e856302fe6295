package app.sales;

/**
 * Options of the order printing reports: the order (year, series, number), its print format,
 * the copies and whether prices show.
 */
@SuppressWarnings("serial")
class OrderOptions extends FilterDialog {

	private final TextField year = new NumberField(4);
	private final TextField series = new TextField(2, true);
	private final TextField number = new NumberField(6);
	private final TextField format = new NumberField(2);
	private final TextField formatName = new TextField(40);
	private final TextField copies = new NumberField(2);
	private final CheckBox valued = new CheckBox("Imprimir precios");
	// The sales order sheet (OrderReport3) reads whether to print only the units left to serve;
	// the sheet prints the whole order.
	private final lib.util.MutableValueHolder pending = new lib.util.MutableValueHolder();

	/** Options of the orders of the given table, printed in the formats of the given table. */
	OrderOptions(ReportBase report, String orders, String formats) {
		super(report);
		FieldMap p = getParams();
		p.bind("ANYO", year);
		p.bind("SERIE", series);
		p.bind("NUMERO", number);
		p.bind("FORMATO", format);
		p.bind("NUMCOPIAS", copies);
		p.bind("VALORAR", valued);
		p.bind("PENDIENTE", pending);
		bindLookup(format, formatName, formats, "Formato");
		setRequired(year, "Año");
		setRequired(number, "Número");
		setRequired(format, "Formato");
		setDefault(year, Integer.valueOf(new lib.util.XDate().getAnyo()));
		setDefault(format, 1);
		setDefault(copies, 0);
		setDefault(valued, true);
		setDefault(pending, false);
		rememberValue(format);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Pedido:", year, series, number);
		panel.addRow("Formato:", format, formatName);
		panel.addField("Nº copias:", copies);
		panel.addField("", valued);
		panel.addSpace(2);
		panel.addField("Destino:", report.getDestinationChoice());
		getContentPane().add(panel);
	}
}
