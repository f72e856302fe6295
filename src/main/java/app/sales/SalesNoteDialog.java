/*
 * Creates a sales note in VENALBARANES from the checked budget lines, with serials enabled but not
 * required. Year, series and number form the header key, which is linked to an existing note and
 * auto-numbered. The series lookup in VENSERIES maps its ALMACEN onto the warehouse holder the
 * serial field reads, and that holder defaults to the terminal's warehouse. generate sends year,
 * series, number, date and the line keys through the owner's menu statement and opens the note
 * whose key comes back.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JComponent;

import lib.util.DefaultChainedValueHolder;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class SalesNoteDialog extends DocumentLinesDialog {

	/**
	 * Holds the same panel as the base class's owner field.
	 */
	final QuoteBasePanel owner;
	private TextField year = new NumberField(4, false), series = new TextField(2),
		seriesName = new TextField(30);

	SalesNoteDialog(QuoteBasePanel owner) {
		super(owner, "Generar albarán de venta", true, false);
		this.owner = owner;
		// Assigned after the base constructor and before setupFields, which needs both number and
		// newCheck.
		number = new NumberField(6, false);
		newCheck = new CheckBox("Nuevo albarán");
		setupFields();
		buildPanel();
	}

	@Override
	protected void setupFields() {
		super.setupFields();
		// The terminal's warehouse is the default for serial checks and is passed again to the
		// series lookup.
		Integer oi = owner.session.getTerminal().getWarehouse();
		setDefault(warehouse, oi);
		FieldMap map = new FieldMap();
		map.put("ANYO", year);
		map.put("SERIE", series);
		map.put("NUMERO", number);
		map.put("FECHA", new DefaultChainedValueHolder(date));
		linkRecord("ANYO,SERIE,NUMERO", map, "VENALBARANES", "Albarán");
		linkAutoNumber("NUMERO", map, "VENALBARANES");
		map = new FieldMap();
		map.put("CODIGO", series);
		map.put("NOMBRE", seriesName);
		// The series record's ALMACEN column is mapped onto the shared warehouse holder.
		map.put("ALMACEN", new DefaultChainedValueHolder(warehouse, oi));
		linkLookup("CODIGO", map, "VENSERIES", "Serie");
		setDefault(year, Integer.valueOf(owner.appSession.getYear(new XDate())));
		setDefault(date, XDate.CURRENT);
		owner.appSession.bindYearToDate(this, year, date);
		requireField(series, "Serie");
		trackValue((ObjectHolder) series);
	}

	@Override
	protected JComponent createHeader() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new FormBorder());
		panel.addEntry("Año:", year);
		panel.addGap();
		panel.addEntry("Fecha:", date);
		panel.addGap();
		panel.addCodeEntry("Serie:", series, seriesName);
		panel.addGap();
		panel.addEntry("Nº:", number);
		panel.addGap();
		panel.addEntry("", newCheck);
		return panel;
	}

	@Override
	public JComponent getFocusField() {
		return year;
	}

	@Override
	@SneakyThrows
	public void generate() {
		// Parameters are appended in the order year, series, number, date, line keys, after
		// whatever buildMenuArray has placed in the array.
		try (PreparedStatement st = owner.prepareMenuStatement("VENALBARANES")) {
			XArray keys = owner.buildMenuArray(st);
			keys.add(year.getObject());
			keys.add(series.getObject());
			keys.add(number.getObject());
			keys.add(date.getObject());
			keys.add(collectLineKeys());
			ResultSet rs = st.executeQuery();
			rs.next();
			// The note is opened by the key in the result row, not by the header fields.
			FieldMap map = new FieldMap("ANYO", "SERIE", "NUMERO");
			map.put("ANYO", rs.getObject("ANYO"));
			map.put("SERIE", rs.getObject("SERIE"));
			map.put("NUMERO", rs.getObject("NUMERO"));
			getMainWindow().openRecord("VENALBARANES", map);
		}
	}

}
