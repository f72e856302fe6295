/*
 * Creates a warehouse transfer in TRASPASOS from the checked budget lines, keyed by year and
 * number only, with serials enabled but not required. The source warehouse field replaces the base
 * warehouse holder, so serial checks use the warehouse entered here, which defaults to the
 * terminal's. Both warehouses are looked up in ALMACENES and can be edited only while a new
 * transfer is selected. generate sends year, number, date, both warehouses and the line keys
 * through the owner's menu statement and opens the transfer that comes back.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JComponent;

import lib.util.DefaultChainedValueHolder;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class TransferNoteDialog extends DocumentLinesDialog {

	final QuoteBasePanel owner;
	private TextField year = new NumberField(4, false),
		fromWarehouse = new NumberField(3), fromWarehouseName = new TextField(30),
		toWarehouse = new NumberField(3), toWarehouseName = new TextField(30);

	TransferNoteDialog(QuoteBasePanel owner) {
		super(owner, "Generar albarán de traspaso", true, false);
		this.owner = owner;
		number = new NumberField(6, false);
		newCheck = new CheckBox("Nuevo albarán");
		// Must happen before setupFields, because the base setupFields attaches the serial field
		// to warehouse.
		warehouse = fromWarehouse;
		// Added before setupFields, alongside the base listener that calls setNewMode. The
		// warehouses follow the check box state on every change.
		newCheck.addItemListener((event) -> {
			boolean s = newCheck.isSelected();
			fromWarehouse.setEnabled(s);
			toWarehouse.setEnabled(s);
		});
		setupFields();
		buildPanel();
	}

	@Override
	protected void setupFields() {
		super.setupFields();
		FieldMap map = new FieldMap();
		map.put("ANYO", year);
		map.put("NUMERO", number);
		map.put("FECHA", new DefaultChainedValueHolder(date));
		map.put("ALMSAL", new DefaultChainedValueHolder(fromWarehouse));
		map.put("ALMENT", new DefaultChainedValueHolder(toWarehouse));
		// Transfers have no series, so the key is ANYO,NUMERO. ALMSAL and ALMENT take the source
		// and destination warehouses.
		linkRecord("ANYO,NUMERO", map, "TRASPASOS", "Traspaso");
		linkAutoNumber("NUMERO", map, "TRASPASOS");
		map = new FieldMap();
		map.put("CODIGO", fromWarehouse);
		map.put("NOMBRE", fromWarehouseName);
		linkLookup("CODIGO", map, "ALMACENES", "Almacén de salida");
		map = new FieldMap();
		map.put("CODIGO", toWarehouse);
		map.put("NOMBRE", toWarehouseName);
		linkLookup("CODIGO", map, "ALMACENES", "Almacén de entrada");
		setDefault(year, Integer.valueOf(owner.appSession.getYear(new XDate())));
		setDefault(date, XDate.CURRENT);
		owner.appSession.bindYearToDate(this, year, date);
		Integer oi = owner.session.getTerminal().getWarehouse();
		setDefault(fromWarehouse, oi);
		// Only the destination warehouse is required, while the source has the terminal's
		// warehouse as its default.
		requireField(toWarehouse, "Almacén de entrada");
	}

	@Override
	protected JComponent createHeader() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		// The captions form the first row, with newCheck spanning the rest. The fields on the next
		// row line up under them, separated by blank labels.
		panel.addHeader("Año:");
		panel.addHeader("Fecha:");
		panel.addHeader("Nº:");
		panel.addHeader("Almacén de salida:");
		panel.addHeader("Almacén de entrada:");
		panel.addSpanning(newCheck, FormPanel2.REMAINDER);
		panel.newRow();
		panel.addColumnField(year);
		panel.addLabel("");
		panel.addColumnField(date);
		panel.addLabel("");
		panel.addColumnField(number);
		panel.addLabel("");
		panel.addColumnField(fromWarehouse);
		panel.addField(fromWarehouseName);
		panel.addLabel("");
		panel.addSpanning(toWarehouse, 2);
		panel.addField(this.toWarehouseName);
		FormUtils.linkComponents(number, new JComponent[] {newCheck});
		FormUtils.linkComponents(toWarehouse, new JComponent[] {newCheck});
		return panel;
	}

	@Override
	public JComponent getFocusField() {
		return year;
	}

	@Override
	@SneakyThrows
	public void generate() {
		// The order is year, number, date, source, destination, line keys, with no series slot,
		// unlike the other document dialogs.
		try (PreparedStatement st = owner.prepareMenuStatement("TRASPASOS")) {
			XArray keys = owner.buildMenuArray(st);
			keys.add(year.getObject());
			keys.add(number.getObject());
			keys.add(date.getObject());
			keys.add(fromWarehouse.getObject());
			keys.add(toWarehouse.getObject());
			keys.add(collectLineKeys());
			ResultSet rs = st.executeQuery();
			rs.next();
			// The transfer is opened by the ANYO and NUMERO in the result row.
			FieldMap map = new FieldMap("ANYO", "NUMERO");
			map.put("ANYO", rs.getObject("ANYO"));
			map.put("NUMERO", rs.getObject("NUMERO"));
			getMainWindow().openRecord("TRASPASOS", map);
		}
	}

}
