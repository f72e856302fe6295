/*
 * Creates a sales order in VENPEDIDOS from the checked budget lines, without serials. Year, series
 * and number key the order, which is linked to an existing record and auto-numbered. The date maps
 * to FPEDIDO, and the series is checked against the VENPEDSER code table. generate sends year,
 * series, number, date and the line keys through the owner's menu statement and opens the order
 * whose key comes back.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JComponent;

import lib.util.DefaultChainedValueHolder;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class SalesOrderDialog extends DocumentLinesDialog {

	final QuoteBasePanel owner;
	private TextField year = new NumberField(4, false), series = new TextField(2);

	SalesOrderDialog(QuoteBasePanel owner) {
		// With no serial field, collectLineKeys sends plain line numbers, and the serial-focus
		// branches of the base class never apply.
		super(owner, "Generar pedido de venta", false, false);
		this.owner = owner;
		// Assigned before setupFields, which registers listeners and a validator on number and
		// newCheck.
		number = new NumberField(6, false);
		newCheck = new CheckBox("Nuevo pedido");
		setupFields();
		buildPanel();
	}

	@Override
	protected void setupFields() {
		super.setupFields();
		setDefault(year, Integer.valueOf(owner.appSession.getYear(new XDate())));
		requireField(series, "Serie");
		setDefault(date, XDate.CURRENT);
		owner.appSession.bindYearToDate(this, year, date);
		linkCodeTable(series, "VENPEDSER", "Series");
		FieldMap map = new FieldMap();
		map.put("ANYO", year);
		map.put("SERIE", series);
		map.put("NUMERO", number);
		// Here the date goes to FPEDIDO, while the other documents use FECHA.
		map.put("FPEDIDO", new DefaultChainedValueHolder(date));
		linkRecord("ANYO,SERIE,NUMERO", map, "VENPEDIDOS", "Pedido");
		linkAutoNumber("NUMERO", map, "VENPEDIDOS");
	}

	@Override
	protected JComponent createHeader() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Año:", year);
		panel.addLabeled("  Serie:", series);
		panel.addLabeled("  Fecha:", date);
		panel.addLabeled("  Número:", number);
		panel.addLabeled("  ", newCheck);
		return panel;
	}

	@Override
	public JComponent getFocusField() {
		return year;
	}

	@Override
	@SneakyThrows
	public void generate() {
		try (PreparedStatement st = owner.prepareMenuStatement("VENPEDIDOS")) {
			XArray keys = owner.buildMenuArray(st);
			keys.add(year.getObject());
			keys.add(series.getObject());
			keys.add(number.getObject());
			keys.add(date.getObject());
			keys.add(collectLineKeys());
			ResultSet rs = st.executeQuery();
			rs.next();
			// The order is opened by the key in the result row, not by the header fields.
			FieldMap map = new FieldMap("ANYO", "SERIE", "NUMERO");
			map.put("ANYO", rs.getObject("ANYO"));
			map.put("SERIE", rs.getObject("SERIE"));
			map.put("NUMERO", rs.getObject("NUMERO"));
			getMainWindow().openRecord("VENPEDIDOS", map);
		}
	}

}
