/*
 * Edits quote series rows in PRESUPSERIES: the constructor creates the fields, bindFields ties
 * them to the table's columns and lookups, and buildLayout places them on screen. The static
 * buildQuery gives the listing for the same table.
 */
package app.sales;

import javax.swing.JComponent;

/**
 * Mantenimiento de series de presupuestos (PRESUPSERIES).
 */
public class QuoteSeriesPanel extends BaseWindow {
	private TextField codeField; // CODIGO
	private TextField nameField; // NOMBRE
	private TextField formatField; // FORMATO
	/**
	 * Filled by the FORPRESUP lookup set up in bindFields, from the code in formatField.
	 */
	private TextField formatLabel; // etiqueta auxiliar (no persiste)
	private TextField ivaSeriesField; // IVASERIE
	private TextField ivaSeriesLabel; // etiqueta auxiliar (no persiste)

	public QuoteSeriesPanel(AppContext context) {
		super(context);
		this.codeField = new TextField(2);
		this.nameField = new TextField(30);
		// The format code is numeric, while the series code and the VAT series are two-character
		// text.
		this.formatField = new NumberField(2);
		this.formatLabel = new TextField(40);
		this.ivaSeriesField = new TextField(2);
		this.ivaSeriesLabel = new TextField(30);
		// Both helpers read the fields created just above, so they must run after them.
		bindFields();
		buildLayout();
	}

	/**
	 * Construye el {@link FormDescriptor} de la tabla de series de presupuesto
	 * (PRESUPSERIES).
	 */
	public static FormDescriptor buildQuery(AppContext context) {
		return new FormDescriptor(context, "Series de presupuestos",
				"PRESUPSERIES", -2, 30);
	}

	private void bindFields() {
		final BaseForm dlgPan = new BaseForm(this, "PRESUPSERIES", "Series de presupuestos");
		final FieldMap params = dlgPan.getFields();
		params.bind("CODIGO", codeField);
		params.bind("NOMBRE", nameField);
		params.bind("FORMATO", formatField);
		params.bind("IVASERIE", ivaSeriesField);
		// CODIGO is the record key and, with NOMBRE, the column searched; only the name is marked
		// required here.
		dlgPan.setKey("CODIGO");
		dlgPan.setSearchColumns("CODIGO,NOMBRE");
		dlgPan.bindLookup(formatField, formatLabel, "FORPRESUP", "Formato");
		dlgPan.bindLookup(ivaSeriesField, ivaSeriesLabel, "IVASREP", "Serie de IVA");
		dlgPan.setRequired(nameField, "Nombre");
	}

	private void buildLayout() {
		final FormPanel2 dataPanel = new FormPanel2();
		dataPanel.addField("C\u00f3digo:", codeField);
		dataPanel.addField("Nombre:", nameField);
		dataPanel.addRow("Formato:", formatField, formatLabel);
		dataPanel.addRow("Serie de IVA:", ivaSeriesField, ivaSeriesLabel);
		dataPanel.setIcon(AppIcons.FORM);
		setLastFields(new JComponent[] { ivaSeriesField });
		getContentPane().add(dataPanel);
	}
}
