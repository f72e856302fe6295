/*
 * Dialog for setting an article's stock: it stores the scale unit's decimal count in code,
 * prepares a type filter over TIPOSART and creates the inner panel, which reads code for its units
 * field. The panel requires warehouse, date, article and units, and its execute calls
 * STOCK_ACTUALIZAR and reports success.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Muestra una ventana que permite actualizar el stock.
 */

public class StockUpdateWindow extends BaseDialog3 {
	
	TypeFilter stockTable;
	int code;
	
	public StockUpdateWindow(AppContext parent, ManagementParams p) {
		super(parent,"Actualización de stock");
		// code is read by the inner panel's units field, so it must be set before the panel is
		// created.
		code = p.getScaleUnit();
		stockTable = new TypeFilter(parent);
		stockTable.setOptions(7);
		stockTable.setTable("TIPOSART");
		new StockUpdatePanel(this);
	}

	/**
	 * The stock of an article (and series) in a warehouse on a date: STOCK_ACTUALIZAR records the
	 * difference from the current stock as an adjustment. The units take the scale unit's decimals.
	 */
	final class StockUpdatePanel extends BaseWindow2 {

		final NumberField warehouseField = new NumberField(3);
		final TextField warehouseName = new TextField(30);
		final DateField dateField = new DateField();
		final TextField articleField = new TextField(15);
		final TextField articleName = new TextField(45);
		final TextField seriesField = new TextField(20);
		final NumberField boxesField = new NumberField(5);
		/**
		 * Units get code decimals on top of six digits, e.g. code 2 gives DecimalField(8,2).
		 */
		final DecimalField unitsField = new DecimalField(6 + code, code);

		StockUpdatePanel(StockUpdateWindow owner) {
			super(owner);
			bindLookup(warehouseField, warehouseName, "ALMACENES", "Almacén");
			bindLookup(articleField, articleName, "ARTICULOS", "Artículo");
			setRequired(warehouseField, "Almacén");
			setRequired(dateField, "Fecha");
			setRequired(articleField, "Artículo");
			setRequired(unitsField, "Unidades");
			setDefault(dateField, new XDate());
			// Boxes default to zero; execute also sends zero if the field is empty.
			setDefault(boxesField, 0);
			FormPanel2 form = new FormPanel2();
			form.setBorder(new FormBorder());
			form.addRow("Almacén:", warehouseField, warehouseName);
			form.addRow("Fecha:", dateField);
			form.addRow("Artículo:", articleField, articleName);
			form.addRow("Serie:", seriesField);
			form.addRow("Cajas:", boxesField);
			form.addRow("Unidades:", unitsField);
			getContentPane().add(form, BorderLayout.CENTER);
		}

		@Override
		public void execute() throws SQLException {
			String series = seriesField.getString();
			// Without a series the procedure takes one argument fewer.
			try (PreparedStatement ps = getConnection().prepareStatement(series == null
					? "CALL STOCK_ACTUALIZAR (?,?,?,?,?)" : "CALL STOCK_ACTUALIZAR (?,?,?,?,?,?)")) {
				int i = 1;
				// Parameter order: article, series when present, warehouse, date, units, boxes.
				ps.setObject(i++, articleField.getString());
				if (series != null)
					ps.setObject(i++, series);
				ps.setObject(i++, warehouseField.getObject());
				ps.setObject(i++, dateField.getObject());
				ps.setObject(i++, unitsField.getObject());
				ps.setObject(i++, boxesField.getObject() == null ? 0 : boxesField.getObject());
				ps.executeUpdate();
			}
			// Shown only after the update returns; an SQLException leaves execute before this
			// message.
			Dialogs.message(this, getTitle(), "Se ha actualizado el stock del artículo.", "Aceptar", Dialogs.INFORMATION);
		}
	}
}
