/*
 * Asks for the date, warehouse, article, prefix, number of serials and units. accept packs these,
 * with the order's key from the parent's header, into one array for FRM_FABRICENT's ARTSERIES
 * call. It then reloads the parent's lines and footer grid.
 */
package app.sales;

import java.sql.PreparedStatement;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Generación automática de series: FRM_FABRICENT's ARTSERIES request adds to the order one
 * finished line of the article for each serial it numbers (the prefix given, then a dash and the
 * number), for an article whose type of serial numbers them.
 */
class SerialGenerationDialog extends BaseDialog {

	final ManufacturingWindow parent;
	final DateField date = new DateField();
	final NumberField warehouse = new NumberField(3);
	final TextField warehouseName = new TextField(30);
	final TextField article = new TextField(15);
	final TextField articleName = new TextField(45);
	final TextField prefix = new TextField(9, true);
	final NumberField count = new NumberField(5);
	final DecimalField units;

	SerialGenerationDialog(ManufacturingWindow parent) {
		super(parent, "Fabricación - Generación de series");
		this.parent = parent;
		// Created in the constructor because it takes the parent's dataSource.
		units = new ScaledNumberField(6, parent.dataSource, false);
		bindLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
		bindLookup(article, articleName, "ARTICULOS", "Artículo");
		requireField(date, "Fecha");
		requireField(warehouse, "Almacén");
		requireField(article, "Artículo");
		requireField(count, "Número de series");
		requireField(units, "Unidades");
		setDefault(date, XDate.CURRENT);
		setDefault(warehouse, parent.headerPanel.warehouseFinished);
		setDefault(units, Numbers.ONE);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Fecha:", date);
		panel.addRow("Almacén:", warehouse, warehouseName);
		panel.addRow("Artículo:", article, articleName);
		panel.addRow("Prefijo:", prefix);
		panel.addRow("Número de series:", count);
		panel.addRow("Unidades:", units);
		getContentPane().add(panel);
	}

	@Override
	public void accept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
			java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {
		FieldMap order = parent.headerPanel.getFieldMap();
		// The element order is the layout the procedure reads: the order's year, series and
		// number, then warehouse, date, article, pattern, count and units.
		XArray series = new XArray();
		series.add(order.get("ANYO"));
		series.add(order.get("SERIE"));
		series.add(order.get("NUMERO"));
		series.add(warehouse.getObject());
		series.add(date.getObject());
		series.add(article.getObject());
		// The pattern always ends in '*'. With no prefix it is just '*'; with the prefix AB it is
		// 'AB-*'.
		series.add(prefix.getObject() == null ? "*" : prefix.getObject() + "-*");
		series.add(count.getObject());
		series.add(units.getObject());
		try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_FABRICENT ('ARTSERIES',?)")) {
			st.setObject(1, series);
			st.executeUpdate();
		}
		// Reloaded after the call so that the lines the procedure added are shown.
		parent.linesPanel.reload();
		parent.footerPanel.getGrid().refreshRows();
	}
}
