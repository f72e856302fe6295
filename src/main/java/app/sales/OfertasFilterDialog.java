/*
 * Builds the filter dialog of the purchase offers listing. Each field is bound to its parameter
 * name, the supplier is linked to its name, and checkRange is applied to the two dates.
 */
package app.sales;

/**
 * Options of the purchase offers listing. The procedure reads them by position, so they are
 * bound in its order: year, number, supplier, status, lines, notes, internal notes, dates.
 */
@SuppressWarnings("serial")
class OfertasFilterDialog extends FilterDialog {

	private final TextField year = new NumberField(4);
	private final TextField number = new NumberField(6);
	private final TextField supplier;
	private final TextField supplierName = new TextField(40);
	private final ChoiceField status = new ChoiceField(false);
	private final CheckBox lines = new CheckBox("Imprimir líneas");
	private final CheckBox notes = new CheckBox("Imprimir observaciones");
	private final CheckBox internalNotes = new CheckBox("Imprimir observaciones internas");
	private final DateField from = new DateField();
	private final DateField to = new DateField();

	OfertasFilterDialog(OfferListReport report) {
		super(report);
		supplier = new NumberField(report.source.getCompanyCode());
		// "Todas" sends null; the other options send the codes 0, 1 and 2.
		status.addOption("Todas", null);
		status.addOption("Pendientes", "0");
		status.addOption("Aceptadas", "1");
		status.addOption("Rechazadas", "2");
		FieldMap p = getParams();
		p.bind("ANYO", year);
		p.bind("NUMERO", number);
		p.bind("PROVEEDOR", supplier);
		p.bind("SITUACION", status);
		p.bind("LINEAS", lines);
		p.bind("OBSERV", notes);
		p.bind("OBSINT", internalNotes);
		p.bind("FECHAINI", from);
		p.bind("FECHAFIN", to);
		bindLookup(supplier, supplierName, "PROVEEDORES", "Proveedor");
		// Compares the from and to dates as the Fecha range.
		addValidator(() -> checkRange(from.getObject(), to.getObject(), "Fecha"));
		// Lines start ticked, so they print unless the user unticks them.
		setDefault(lines, true);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Oferta:", year, number);
		panel.addRow("Proveedor:", supplier, supplierName);
		panel.addField("Situación:", status);
		panel.addRow("Fechas:", from, to);
		panel.addSpace(2);
		panel.addField("", lines);
		panel.addField("", notes);
		panel.addField("", internalNotes);
		panel.addSpace(2);
		// The destination choice comes from the report, not from this dialog.
		panel.addField("Destino:", report.getDestinationChoice());
		getContentPane().add(panel);
	}
}
