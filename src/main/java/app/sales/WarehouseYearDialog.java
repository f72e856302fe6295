/*
 * Builds the options dialog for the warehouse check listing. The year and warehouse inputs go into
 * the field map as ANYO and ALMACEN, the warehouse name is looked up in ALMACENES, the year starts
 * as the current one, and the destination panel comes from the owning report.
 */
package app.sales;

import lib.util.XDate;

/**
 * Opciones del listado de comprobación de almacén: el año y el almacén.
 */
class WarehouseYearDialog extends FilterDialog {

	private final TextField year = new NumberField(4);
	private final TextField warehouse = new NumberField(3);
	private final TextField warehouseName = new TextField(30);

	final WarehouseCheckReport owner;

	WarehouseYearDialog(WarehouseCheckReport owner) {
		super(owner);
		this.owner = owner;
		FieldMap fields = getFields();
		fields.put("ANYO", year);
		fields.put("ALMACEN", warehouse);
		bindLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
		setDefault(year, Integer.valueOf(new XDate().getAnyo()));
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Año:", year);
		panel.addRow("Almacén:", warehouse, warehouseName);
		panel.addRow("Destino:", owner.destinationPanel(true));
		getContentPane().add(panel);
	}
}
