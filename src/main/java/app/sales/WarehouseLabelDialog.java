/*
 * Builds the options dialog for manual package labels. Each input goes into the dialog's field map
 * under a column name and is laid out in one FormPanel2. The recipient inputs are generated from
 * the RECIPIENT table, and the format and freight codes show their names by lookup. The
 * destination panel comes from the owning report.
 */
package app.sales;

import lib.util.XDate;

/**
 * Opciones de las etiquetas de bultos manuales: el formato (FORATBULTOS), la fecha, el
 * destinatario y los bultos que se etiquetan.
 */
class WarehouseLabelDialog extends FilterDialog {

	/**
	 * Each pair is a column name and its caption. The constructor makes one 40-wide text field per
	 * pair, in this order, so adding a pair adds both a bound field and a row.
	 */
	private static final String[][] RECIPIENT = { { "NOMBREF", "Nombre fiscal" }, { "NOMBREC", "Nombre comercial" },
			{ "DOMICILIO", "Domicilio" }, { "DOMICILIO2", "" }, { "CPOSTAL", "Cód. postal" }, { "POBLACION", "Población" },
			{ "PROVINCIA", "Provincia" }, { "PAIS", "País" }, { "TELEFONO", "Teléfono" }, { "REFERENCIA", "Referencia" },
			{ "OBSERV", "Observaciones" } };

	final ManualLabelsReport owner;

	WarehouseLabelDialog(ManualLabelsReport owner) {
		super(owner);
		this.owner = owner;
		// formatName and freightName never enter the field map; they only display the names that
		// the lookups find.
		TextField format = new NumberField(2), formatName = new TextField(40);
		TextField date = new DateField(), freight = new NumberField(2), freightName = new TextField(30);
		TextField packages = new NumberField(4), copies = new NumberField(2);
		DecimalField weight = new DecimalField(9, 3), volume = new DecimalField(9, 3);
		FieldMap fields = getFields();
		fields.put("FORMATO", format);
		fields.put("FECHA", date);
		fields.put("PORTES", freight);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Formato:", format, formatName);
		panel.addRow("Fecha:", date);
		for (String[] r : RECIPIENT) {
			TextField f = new TextField(40);
			fields.put(r[0], f);
			panel.addRow(r[1] + ":", f);
		}
		fields.put("BULTOS", packages);
		fields.put("PESO", weight);
		fields.put("VOLUMEN", volume);
		fields.put("NUMCOPIAS", copies);
		panel.addRow("Portes:", freight, freightName);
		panel.addRow("Bultos:", packages);
		panel.addRow("Peso:", weight);
		panel.addRow("Volumen:", volume);
		panel.addRow("Nº de copias:", copies);
		panel.addRow("Destino:", owner.destinationPanel(true));
		bindLookup(format, formatName, "FORATBULTOS", "Formato");
		bindLookup(freight, freightName, "TPORTES", "Tipo de portes");
		setRequired(format, "Formato");
		setRequired(packages, "Bultos");
		// The defaults are today's date, one package and zero copies.
		setDefault(date, new XDate());
		setDefault(packages, Integer.valueOf(1));
		setDefault(copies, Integer.valueOf(0));
		getContentPane().add(panel);
	}
}
